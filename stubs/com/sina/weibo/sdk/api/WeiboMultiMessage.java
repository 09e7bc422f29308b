/*
 * Stand-in for the Weibo SDK's WeiboMultiMessage (see com.sina.weibo.sdk.openapi.IWBAPI).
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public WebpageObject mediaObject;
}
