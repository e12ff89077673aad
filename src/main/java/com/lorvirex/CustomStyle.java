package com.lorvirex;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;

import com.lorvirex.analytics.domain.response.Marketing;
import com.lorvirex.analytics.domain.response.Style;
import com.lorvirex.common.util.SPHelper;

/**
 * Title bar colours of a campaign screen: each from the campaign's Style (nv bar, fc menu text,
 * fcp pressed menu text), else from the service config's Style, else a default.
 */
public class CustomStyle {

    private static int color(String key, int field, int defaultColor) {
        Marketing m = MarketingHelper.currentMarketing(MWConfiguration.getContext()).find(key);
        for (Style style : new Style[]{m == null ? null : m.getSy(), SPHelper.create().getServiceConfig().getSy()}) {
            String value = style == null ? null : field == 0 ? style.getNv() : field == 1 ? style.getFc() : style.getFcp();
            if (!TextUtils.isEmpty(value)) {
                try {
                    return Color.parseColor(value);
                } catch (IllegalArgumentException e) {
                    // not a colour: try the next source
                }
            }
        }
        return defaultColor;
    }

    public static int getWebViewTopBar(String key) {
        return color(key, 0, 0xFFF8F8F8);
    }

    public static int getWebViewLeftMenuNormal(String key) {
        return color(key, 1, 0xFF333333);
    }

    public static int getWebViewLeftMenuPressed(String key) {
        return color(key, 2, 0xFF999999);
    }

    public static int getWebViewRightMenuNormal(String key) {
        return color(key, 1, 0xFF333333);
    }

    public static int getWebViewRightMenuPressed(String key) {
        return color(key, 2, 0xFF999999);
    }

    public static ColorStateList textColor(int normal, int pressed) {
        return new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{pressed, normal});
    }
}
