/*
 * At onCreate the dialog builds its row of items. For each of the six fixed ITEMS, a centred
 * TextView with its icon drawn above the name is added to the share_items container of
 * dialog_share. A tap first dismisses the dialog and then, if a listener is set, hands it the
 * tapped item.
 */
package com.zalrevio.library_webview.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrevio.library_webview.R;
import com.zalrevio.library_webview.bean.ShareItem;
import com.zalrevio.library_webview.bean.WebConfig;

/**
 * Lists the six share items; a tap hands the item to the listener and closes the dialog.
 */
public class ShareDialog extends Dialog {

    public interface OnItemClickListener {
        void onItemClick(ShareItem item);
    }

    /**
     * These are static and shared by every dialog. Their order here is their order on screen, and
     * their shareType values are the ones ShareItem lists.
     */
    private static final ShareItem[] ITEMS = {
            new ShareItem(1, "微信好友", R.drawable.share_wechat),
            new ShareItem(2, "朋友圈", R.drawable.share_moments),
            new ShareItem(3, "QQ", R.drawable.share_qq),
            new ShareItem(4, "QQ空间", R.drawable.share_qzone),
            new ShareItem(5, "微博", R.drawable.share_weibo),
            new ShareItem(6, "复制链接", R.drawable.share_link),
    };

    /**
     * This may stay null, in which case a tap only closes the dialog.
     */
    private OnItemClickListener onItemClickListener;

    public ShareDialog(Context context, WebConfig.Share share) {
        super(context);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        ViewGroup items = (ViewGroup) findViewById(R.id.share_items);
        // item must be final so the anonymous click listener below can capture it.
        for (final ShareItem item : ITEMS) {
            TextView view = new TextView(getContext());
            view.setText(item.getName());
            view.setGravity(Gravity.CENTER);
            view.setCompoundDrawablesWithIntrinsicBounds(0, item.getIcon(), 0, 0);
            // These values are raw pixels, not dp, so the spacing looks smaller on denser screens.
            view.setPadding(24, 24, 24, 24);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(item);
                    }
                }
            });
            items.addView(view);
        }
    }
}
