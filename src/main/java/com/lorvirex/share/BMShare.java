/*
 * Wraps a title-less Dialog whose only content is one padded line of text.
 */
package com.lorvirex.share;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

import com.lorvirex.common.util.Util;

/**
 * The share panel: shown while the share image is fetched, dismissed before the chooser opens.
 */
public class BMShare {
    private final Dialog dialog;

    public BMShare(Activity activity) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView text = new TextView(activity);
        // 16 dp to pixels: at density 2.0, 16*2+0.5 = 32.5 truncates to 32.
        int padding = Util.dip2px(activity, 16);
        text.setPadding(padding, padding, padding, padding);
        text.setText("正在准备分享...");
        dialog.setContentView(text);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        // Calling dismiss while the dialog is not showing does nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
