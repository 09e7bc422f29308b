package com.zalrevio.library_webview.bean;

/**
 * One entry of the share dialog. shareType: 1 WeChat friend, 2 WeChat moments, 3 QQ, 4 QZone,
 * 5 Weibo, 6 copy link.
 */
public class ShareItem {
    private final int shareType;
    private final String name;
    private final int icon;

    public ShareItem(int shareType, String name, int icon) {
        this.shareType = shareType;
        this.name = name;
        this.icon = icon;
    }

    public int getShareType() {
        return shareType;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }
}
