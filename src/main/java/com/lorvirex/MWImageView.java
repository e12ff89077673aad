/*
 * Shows a marketing window's image when that window's key is active. bindEvent stores the key, and
 * display checks activity, installs a click handler, loads the image URL through the shared Volley
 * ImageLoader and records an impression. Activity is checked again on each click, so a window
 * closed after display no longer forwards clicks.
 */
package com.lorvirex;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lorvirex.common.http.HttpFactory;
import com.lorvirex.common.util.DebugLog;
import com.android.volley.toolbox.ImageLoader;

public class MWImageView extends ImageView {

    private String mWindowKey;
    private ImageLoader imageLoader;

    public MWImageView(Context context) {
        super(context);
        imageLoader = HttpFactory.create(context).getImageLoader();
    }

    public MWImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageLoader = HttpFactory.create(context).getImageLoader();
    }

    /**
     * An empty key and a closed window both give false, with a debug log saying which.
     */
    private boolean isActive(Context context) {
        boolean isActive = false;
        if (TextUtils.isEmpty(mWindowKey)) {
            DebugLog.debug("MWImageView:mWindowKey is null");
        } else if (MarketingHelper.currentMarketing(context).isActive(mWindowKey)) {
            isActive = true;
        } else {
            DebugLog.debug("MWImageView:the market event with key: " + mWindowKey + " has been closed ");
        }
        return isActive;
    }

    private void display(Context context) {
        if (isActive(context)) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isActive(v.getContext())) {
                        MarketingHelper.currentMarketing(v.getContext()).click(v.getContext(), mWindowKey);
                    }
                }
            });
            String url = MarketingHelper.currentMarketing(context).getImageURL(mWindowKey);
            // The two zeros set no default or error image resource.
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(this, 0, 0);
            imageLoader.get(url, listener);

            TrackAgent.currentEvent().onImpression(mWindowKey);
        }
    }

    public void bindEvent(String windowKey) {
        mWindowKey = windowKey;
        display(getContext());
    }

    @Deprecated
    public void bindEvent(Context context, String windowKey) {
        mWindowKey = windowKey;
        display(context);
    }
}
