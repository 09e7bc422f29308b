/*
 * Carries a server error code and message as strings. getMessage joins them as "code:msg", for
 * example "404:not found". toJson gives the same pair as an errCode/errMsg object.
 */
package com.zalrevio.plugin.downloader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An answer that carries errCode and errMsg instead of a result.
 */
public class MResponseException extends Exception {
    private String errCode;
    private String errMsg;

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    @Override
    public String getMessage() {
        // If a setter was never called, that part prints as "null", as in "null:null".
        return errCode + ":" + errMsg;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // org.json's put with a null value removes the key, so a field that was never set is
            // absent from the JSON.
            json.put("errCode", errCode);
            json.put("errMsg", errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
