package com.zalrevio.library_webview.bean;

/**
 * A share's outcome for the page: code 0 success, 999 cancel, -1 failure; shareType as in
 * ShareItem.
 */
public class ShareResult {
    private int code;
    private int shareType;

    public void setCode(int code) {
        this.code = code;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }
}
