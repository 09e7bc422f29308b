/*
 * Gson fills the fields by name, so JSON keys must match the field names exactly. The class has an
 * implicit no-argument constructor, so keys missing from the JSON keep the initial values written
 * here, such as the colour strings. writeToParcel and CREATOR carry the whole object, including
 * the nested NavBar, Refresh and Share, as one JSON string. A newly added field therefore travels
 * in an Intent without extra parcel code. vaild is the only check, and it looks only at url.
 */
package com.zalrevio.library_webview.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalrevio.core.utils.GsonInit;

/**
 * How WebActivity shows a page, read by Gson from the page's JSON. It travels in a parcel as
 * that same JSON.
 */
public class WebConfig implements Parcelable {
    private String url;
    private boolean clearCookie;
    private boolean forceLandSpace;
    private boolean showFloatReturn;
    private String floatReturnColor = "#333333";
    private boolean progressHide;
    private String progressColor = "#1E90FF";
    private boolean showRefresh;
    /**
     * This defaults to true, unlike the other flags, which default to false when the JSON omits
     * them.
     */
    private boolean showLoadFailView = true;
    private boolean addImageLongPress;
    /** The JS method of the Cordova page that a web-initiated close calls with its params. */
    private String bindCallMethod;
    /**
     * navBar, refresh and share stay null when the JSON has no object for them, so callers of
     * their getters must check for null.
     */
    private NavBar navBar;
    private Refresh refresh;
    private Share share;

    public static class NavBar {
        private String barTitle;
        private float barFontSize = 17;
        private String barTitleColor = "#333333";
        private String barButtonColor = "#333333";
        /** "#RRGGBB", or the address of an image to use as background. */
        private String barColor = "#FFFFFF";
        /** 1 puts the page in front of the bar. */
        private int barPosition;

        public String getBarTitle() {
            return barTitle;
        }

        public float getBarFontSize() {
            return barFontSize;
        }

        public String getBarTitleColor() {
            return barTitleColor;
        }

        public String getBarButtonColor() {
            return barButtonColor;
        }

        public String getBarColor() {
            return barColor;
        }

        public int getBarPosition() {
            return barPosition;
        }
    }

    public static class Refresh {
        private String url;
        /** 2 opens url in the browser; otherwise it loads in place. */
        private int target;
        private String title;
        private float fontSize = 15;
        private String titleColor = "#333333";
        private String iconPath;

        public String getUrl() {
            return url;
        }

        public int getTarget() {
            return target;
        }

        public String getTitle() {
            return title;
        }

        public float getFontSize() {
            return fontSize;
        }

        public String getTitleColor() {
            return titleColor;
        }

        public String getIconPath() {
            return iconPath;
        }
    }

    public static class Share {
        private String webpageUrl;
        private String title;
        private String description;
        /** The address of the thumbnail image. */
        private String thumbData;

        public String getWebpageUrl() {
            return webpageUrl;
        }

        /**
         * This is the only setter in the config, so the share address is the one value a caller
         * can change after parsing.
         */
        public void setWebpageUrl(String webpageUrl) {
            this.webpageUrl = webpageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getThumbData() {
            return thumbData;
        }
    }

    /**
     * Why this config cannot open, or "" when it can.
     */
    public String vaild() {
        // Only url is checked, so a missing or empty url gives the message and every other
        // combination passes.
        if (TextUtils.isEmpty(url)) {
            return "url不能为空";
        }
        return "";
    }

    public String getUrl() {
        return url;
    }

    public boolean isClearCookie() {
        return clearCookie;
    }

    public boolean isForceLandSpace() {
        return forceLandSpace;
    }

    public boolean isShowFloatReturn() {
        return showFloatReturn;
    }

    public String getFloatReturnColor() {
        return floatReturnColor;
    }

    public boolean isProgressHide() {
        return progressHide;
    }

    public String getProgressColor() {
        return progressColor;
    }

    public boolean isShowRefresh() {
        return showRefresh;
    }

    public boolean isShowLoadFailView() {
        return showLoadFailView;
    }

    public boolean isAddImageLongPress() {
        return addImageLongPress;
    }

    public String getBindCallMethod() {
        return bindCallMethod;
    }

    public NavBar getNavBar() {
        return navBar;
    }

    public Refresh getRefresh() {
        return refresh;
    }

    public Share getShare() {
        return share;
    }

    @Override
    public int describeContents() {
        // Nothing here holds file descriptors, so the answer is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags are ignored; the parcel holds just this one string.
        dest.writeString(GsonInit.toJson(this));
    }

    public static final Creator<WebConfig> CREATOR = new Creator<WebConfig>() {
        @Override
        public WebConfig createFromParcel(Parcel in) {
            // Gson builds a new object from the string, so the receiver gets an equal copy in
            // content, not the sender's instance.
            return GsonInit.fromJson(in.readString(), WebConfig.class);
        }

        @Override
        public WebConfig[] newArray(int size) {
            return new WebConfig[size];
        }
    };
}
