/*
 * Robolectric tests of campaign content built on SdkTestBase's initActive, app and await. An
 * MWImageView bound to a window key loads its image, records events and opens MWActivity;
 * MWActivity builds a bar and web views that differ by key and exposes a JavaScript interface.
 * Recorded events are read back as the JSON batch from EventsProxy.
 */
package com.lorvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorvirex.analytics.domain.trackEvent.EventsProxy;
import com.lorvirex.common.base.MWActivity;
import com.lorvirex.common.util.SPHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CampaignTest extends SdkTestBase {

    @Test
    public void imageOfActiveCampaignIsShownCountedAndOpensTheScreen() throws Exception {
        initActive();
        MWImageView view = new MWImageView(app);
        view.bindEvent("w1");
        // The image loads asynchronously, so the test polls for the drawable.
        await(() -> view.getDrawable() != null);
        String batch = EventsProxy.create().getJsonString();
        // Splitting on the event text counts its occurrences: one "a":"ac" event gives two parts,
        // so 1.
        assertEquals(1, batch.split("\"a\":\"ac\"").length - 1);
        assertTrue(batch.contains("\"ak\":\"w1\""));
        // A click opens MWActivity with the window key in WEB_VIEW_WINDOWKEY and records an
        // "a":"c" event.
        view.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MWActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("w1", started.getStringExtra("WEB_VIEW_WINDOWKEY"));
        assertTrue(EventsProxy.create().getJsonString().contains("\"a\":\"c\""));

        // Neither of these keys yields an image or a click listener.
        for (String key : new String[]{"nope", "old"}) {
            MWImageView other = new MWImageView(app);
            other.bindEvent(key);
            assertNull(other.getDrawable());
            assertFalse(other.hasOnClickListeners());
        }
    }

    @Test
    public void campaignScreenShowsStyledBarPagesJsAndShare() throws Exception {
        initActive();
        // The profile is sent first so the page's getProfile can return it later.
        EventManager.create().sendUserProfileMsg("{\"n\":1}");
        ActivityController<MWActivity> c = Robolectric.buildActivity(MWActivity.class,
                new Intent(app, MWActivity.class).putExtra("WEB_VIEW_WINDOWKEY", "w1")).setup();
        MWActivity activity = c.get();
        ViewGroup bar = (ViewGroup) activity.findViewById(1000001);
        // w1's bar has its own background and back-text colours and two children; w2's bar further
        // down has another colour and one child.
        assertEquals(0xFFFF0000, ((ColorDrawable) bar.getBackground()).getColor());
        TextView back = (TextView) bar.getChildAt(0);
        assertEquals(0xFF00FF00, back.getCurrentTextColor());
        assertEquals(2, bar.getChildCount());
        // The walk is depth-first in child order, so the page's web view comes first and the
        // second one loads the float page.
        List<WebView> webs = webViews(activity.getWindow().getDecorView(), new ArrayList<>());
        assertEquals("http://stats.sdk.example/page/w1", shadowOf(webs.get(0)).getLastLoadedUrl());
        assertEquals("http://stats.sdk.example/page/float", shadowOf(webs.get(1)).getLastLoadedUrl());

        WebViewActivity.JavaScriptInterface js =
                (WebViewActivity.JavaScriptInterface) shadowOf(webs.get(0)).getJavascriptInterface("JSInterface");
        assertEquals("{\"n\":1}", js.getProfile());
        // getAppId answers with the app key under both ak and fq and the user's MD5 as uid.
        assertEquals("{\"ak\":\"key-1\",\"fq\":\"key-1\",\"uid\":\"" + SPHelper.create().getUserMd5() + "\"}", js.getAppId());
        // share shows a dialog, then starts a chooser wrapping a send intent whose text ends with
        // the page address; the dialog is closed once the chooser starts.
        js.share();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The chooser is started asynchronously, so the test polls for it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Deal http://stats.sdk.example/page/w1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // After pausing, the batch holds "sh" and "pv" events tagged with t w1.
        c.pause();
        String batch = EventsProxy.create().getJsonString();
        assertTrue(batch, batch.contains("\"a\":\"sh\"") && batch.contains("\"a\":\"pv\"") && batch.contains("\"t\":\"w1\""));
        c.resume();
        // The bar's first child is the back view; clicking it finishes the activity.
        bar.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());

        MWActivity plain = Robolectric.buildActivity(MWActivity.class,
                new Intent(app, MWActivity.class).putExtra("WEB_VIEW_WINDOWKEY", "w2")).setup().get();
        ViewGroup plainBar = (ViewGroup) plain.findViewById(1000001);
        assertEquals(0xFF123456, ((ColorDrawable) plainBar.getBackground()).getColor());
        assertEquals(1, plainBar.getChildCount());
        assertEquals(1, webViews(plain.getWindow().getDecorView(), new ArrayList<>()).size());
    }

    private static List<WebView> webViews(View v, List<WebView> found) {
        // Collects every WebView in the tree into found and returns the same list.
        if (v instanceof WebView) found.add((WebView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) webViews(((ViewGroup) v).getChildAt(i), found);
        return found;
    }
}
