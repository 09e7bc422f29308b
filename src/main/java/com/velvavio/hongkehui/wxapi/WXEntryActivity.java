/*
 * Receives callbacks from the WeChat SDK and turns each response into local broadcasts that other
 * parts of the app listen for. onCreate builds an IWXAPI from the app id that MWeixin supplies and
 * hands it the launch Intent, which makes the SDK call onReq or onResp on this activity. Both
 * callbacks finish the activity first, so it closes whatever the outcome. Responses are split into
 * auth, mini-program launch and all other types. Each group reports through the
 * "weixin.success.action" or "weixin.fail.action" broadcasts, and the last group also sends a
 * "webview.weixin.share" result code.
 */
package com.velvavio.hongkehui.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.zalrevio.plugin.mweixin.MWeixin;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

    private static final String TAG = "WXEntryActivity";

    /**
     * Built in onCreate and only used there, to dispatch the launch Intent.
     */
    private IWXAPI mIWXAPI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The third argument of createWXAPI asks the SDK to check the app signature.
        mIWXAPI = WXAPIFactory.createWXAPI(this, MWeixin.getAppid(this),true);

        if(mIWXAPI != null) {
            // handleIntent calls back onReq or onResp on this handler.
            mIWXAPI.handleIntent(getIntent(), this);
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests are not handled; the activity closes at once for every request type.
        finish();
        switch (req.getType()) {
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        // Finishing first closes the activity on every path, including response codes that send
        // nothing.
        finish();
        // Only the final share branch reads errCode; it stays -1 for any share error code not
        // matched below.
        int errCode = -1;
        // Results go out through LocalBroadcastManager, so only receivers registered in this
        // process see them.
        if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    Intent intentWeChatAuthFail = new Intent("weixin.fail.action");
                    // A denied auth sends code -1 and a cancel sends code 999; other auth error
                    // codes match no case and send no broadcast.
                    intentWeChatAuthFail.putExtra("code",-1);
                    intentWeChatAuthFail.putExtra("msg", "授权失败");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentWeChatAuthFail);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Intent intentCancelWeChatAuth = new Intent("weixin.fail.action");
                    intentCancelWeChatAuth.putExtra("code",999);
                    intentCancelWeChatAuth.putExtra("msg", "取消授权");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentCancelWeChatAuth);
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    try {
                        SendAuth.Resp wxRes = (SendAuth.Resp) resp;
                        // The auth result travels as a JSON string holding code and state from the
                        // response, with lang and country always set to empty strings.
                        JSONObject codeJson = new JSONObject();
                        codeJson.put("code", wxRes.code);
                        codeJson.put("state", wxRes.state);
                        codeJson.put("lang", "");
                        codeJson.put("country", "");
                        String msgValue = codeJson.toString();
                        Intent intent = new Intent("weixin.success.action");
                        // The type extra lets receivers tell this success apart from pay and
                        // mini-program successes on the same action.
                        intent.putExtra("type", ConstantsAPI.COMMAND_SENDAUTH);
                        intent.putExtra("msg", msgValue);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        } else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            Log.i(TAG, "onResp: COMMAND_LAUNCH_WX_MINIPROGRAM");
            // Mini-program responses are reported as success whatever errCode holds, with extMsg
            // passed as msg.
            WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) resp;
            String extraData = launchMiniProResp.extMsg;
            Intent miniProgramIntent = new Intent("weixin.success.action");
            miniProgramIntent.putExtra("type", ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM);
            miniProgramIntent.putExtra("msg", extraData);
            LocalBroadcastManager.getInstance(this).sendBroadcast(miniProgramIntent);
        } else {
            // Any other response type, such as a share, lands here.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_BAN:
                case BaseResp.ErrCode.ERR_SENT_FAILED:
                    Intent intentFail = new Intent("weixin.fail.action");
                    intentFail.putExtra("code",-1);
                    intentFail.putExtra("msg", "分享失败");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentFail);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    errCode = 999;
                    Intent intentCancel = new Intent("weixin.fail.action");
                    intentCancel.putExtra("code",999);
                    intentCancel.putExtra("msg", "取消分享");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentCancel);
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    if (MWeixin.isToast) {
                        Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
                    }
                    // This success broadcast carries no type or msg extras.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("weixin.success.action"));
                    errCode = 0;
                    break;
            }

            // Sent for every response in this branch. For example, ERR_SENT_FAILED sends the fail
            // broadcast with code -1 and then this result with -1, a cancel gives 999 and a
            // success gives 0.
            Intent result = new Intent("webview.weixin.share");
            result.putExtra("code", errCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }
}
