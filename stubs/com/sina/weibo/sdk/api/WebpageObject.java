/*
 * Stand-in for the Weibo SDK's WebpageObject (see com.sina.weibo.sdk.openapi.IWBAPI).
 */
package com.sina.weibo.sdk.api;

public class WebpageObject {
    public String identify;
    public String actionUrl;
    public String title;
    public String description;
}
