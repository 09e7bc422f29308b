/*
 * Stand-in for the QQ Connect SDK's QZone share params (see com.tencent.tauth.Tencent).
 */
package com.tencent.connect.share;

public class QzoneShare {
    public static final String SHARE_TO_QZONE_KEY_TYPE = "share_type";
    public static final int SHARE_TO_QZONE_TYPE_IMAGE_TEXT = 1;
    public static final String SHARE_TO_QQ_TARGET_URL = "share_url";
    public static final String SHARE_TO_QQ_TITLE = "share_title";
    public static final String SHARE_TO_QQ_SUMMARY = "share_summary";
    public static final String SHARE_TO_QQ_IMAGE_URL = "share_image";
}
