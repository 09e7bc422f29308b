/*
 * Stand-in for the QQ Connect SDK's request codes (see com.tencent.tauth.Tencent).
 */
package com.tencent.connect.common;

public class Constants {
    public static final int REQUEST_LOGIN = 10101;
    public static final int REQUEST_APPBAR = 10102;
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;
}
