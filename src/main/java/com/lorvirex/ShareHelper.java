/*
 * share posts its work to the UI thread, fills ShareData from the campaign, shows the BMShare
 * panel and asks EventManager for the image. offer runs from either the success or the error
 * callback. It posts again to the UI thread, closes the panel, starts the chooser and records a
 * SocialEvent.
 */
package com.lorvirex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorvirex.analytics.domain.response.Marketing;
import com.lorvirex.analytics.domain.trackEvent.SocialEvent;
import com.lorvirex.common.util.DebugLog;
import com.lorvirex.common.util.Util;
import com.lorvirex.share.BMShare;
import com.lorvirex.share.domain.ShareData;
import com.lorvirex.share.listener.DataListener;

/**
 * The campaign screen's share: ShareData from the campaign (title t, text dc, link tu or the given
 * url, image su), its image through EventManager.getShareData while BMShare shows, then Android's
 * share chooser (text only if the image could not be had) and a SocialEvent.
 */
public class ShareHelper {

    /**
     * Any thread (the page's JS calls come on the JavaBridge thread).
     */
    public static void share(final Activity activity, final String windowKey, final String url) {
        // The panel must be created and shown on the UI thread, so the work is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Marketing m = MarketingHelper.currentMarketing(activity).find(windowKey);
                final ShareData data = new ShareData();
                // With an unknown window key, only the url argument can fill the ShareData.
                if (m != null) {
                    data.setTitle(m.getT());
                    data.setText(m.getDc());
                    data.setUrl(m.getTu());
                    data.setImageUrl(m.getSu());
                }
                // A non-null url from the page replaces the campaign's link tu.
                if (url != null) {
                    data.setUrl(url);
                }
                final BMShare panel = new BMShare(activity);
                panel.show();
                // On error, offer gets data built here, without an image. On success, it gets
                // whatever ShareData the listener passes back.
                EventManager.create().getShareData(new DataListener() {
                    @Override
                    public void onSuccess(ShareData shareData) {
                        offer(activity, panel, windowKey, shareData, true);
                    }

                    @Override
                    public void onError(String msg) {
                        DebugLog.e(msg);
                        offer(activity, panel, windowKey, data, false);
                    }
                }, data);
            }
        });
    }

    private static void offer(final Activity activity, final BMShare panel, final String windowKey,
                              final ShareData data, final boolean withImage) {
        // The callbacks may arrive off the UI thread, so offer posts again before touching the
        // panel or starting an activity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                panel.dismiss();
                // The panel is dismissed before this check, so it is closed even when a finishing
                // activity gets no chooser and no event.
                if (activity.isFinishing()) {
                    return;
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, data.getTitle());
                // For example, text "Sale" with a link gives "Sale " followed by the link. Null
                // text gives the link alone.
                send.putExtra(Intent.EXTRA_TEXT, (data.getText() == null ? "" : data.getText() + " ") + data.getUrl());
                // If inserting the image throws, the intent keeps type text/plain and still opens,
                // without the image.
                if (withImage) {
                    try {
                        // A content uri from the media store: a file uri may not leave the app.
                        String image = MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                                data.getImagePath(), data.getTitle(), data.getText());
                        send.putExtra(Intent.EXTRA_STREAM, Uri.parse(image));
                        send.setType("image/*");
                    } catch (Exception e) {
                        DebugLog.e(e.getMessage(), e);
                    }
                }
                // The event is saved as soon as the chooser starts, whether or not the user picks
                // an app.
                activity.startActivity(Intent.createChooser(send, data.getTitle()));
                SocialEvent event = new SocialEvent();
                event.setAk(windowKey);
                event.setP(data.getUrl());
                event.setTs(String.valueOf(Util.getCurrentTimeSecond()));
                event.save();
            }
        });
    }
}
