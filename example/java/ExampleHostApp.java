/*
 * Drives the SDK the way a host app would, inside one Robolectric test: it writes the manifest
 * meta-data, initialises the SDK, shows a campaign banner, follows its click into the campaign
 * screen, sends a click event and finally starts and stops PushService, printing each result.
 * Asynchronous steps are awaited with waitFor, which polls a condition, and with idle, which
 * advances the main looper's clock and also really sleeps, so both posted work and background
 * threads get time. The steps depend on order: meta-data before init, an active campaign before
 * binding the view, a recorded click intent before building the campaign activity.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import cn.jpush.android.service.PushService;

import com.lorvirex.MWConfiguration;
import com.lorvirex.MWImageView;
import com.lorvirex.MagicWindowSDK;
import com.lorvirex.MarketingHelper;
import com.lorvirex.common.base.MWActivity;
import com.lorvirex.analytics.domain.trackEvent.ClickEvent;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The example host app, run by example/run under Robolectric: it does the host's part only (its manifest
 * settings, the SDK's configuration and init, one MWImageView, starting PushService) and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host app's manifest <meta-data>: its keys and where the push server is.
        Bundle meta = new Bundle();
        meta.putString("MW_APPKEY", "demo-key");
        meta.putString("PUSH_APPKEY", "demo-key");
        meta.putString("PUSH_HOST", "localhost");
        // Integer.getInteger reads the system property example.pushPort; it must be set, because
        // unboxing a missing value for putInt throws a NullPointerException.
        meta.putInt("PUSH_PORT", Integer.getInteger("example.pushPort"));
        // The Bundle replaces the application's meta-data in Robolectric's package manager, before
        // initSDK and PushService.onCreate read it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;

        MagicWindowSDK.initSDK(new MWConfiguration(app));
        System.out.println("example: SDK " + MagicWindowSDK.getMagicWindowSDKVersion() + " initialised");

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String key = "home_banner";
        // Binding waits until the campaign is active, or the test fails after about 10 s.
        waitFor(() -> MarketingHelper.currentMarketing(host).isActive(key));
        MWImageView banner = new MWImageView(host);
        host.setContentView(banner);
        banner.bindEvent(key);
        waitFor(() -> banner.getDrawable() != null);
        System.out.println("example: banner image shown for campaign " + key);

        banner.performClick();
        // Robolectric records the activity the click tried to start instead of starting it, so the
        // test builds that activity itself with the same intent.
        Intent screen = shadowOf(host).getNextStartedActivity();
        System.out.println("example: click opened " + screen.getComponent().getClassName()
                + " with WEB_VIEW_WINDOWKEY=" + screen.getStringExtra("WEB_VIEW_WINDOWKEY"));
        MWActivity campaign = Robolectric.buildActivity(MWActivity.class, screen).setup().get();
        WebView page = findWebView(campaign.getWindow().getDecorView());
        System.out.println("example: campaign screen shows " + shadowOf(page).getLastLoadedUrl());
        campaign.onBackPressed();
        System.out.println("example: back closes the screen: " + campaign.isFinishing());
        new ClickEvent().save();
        com.lorvirex.EventManager.create().sendUploadMsg();
        // Gives the upload 3 s of both looper time and real time.
        idle(3000);

        // The command carries no action, so PushService takes its connect path rather than running
        // reports.
        ServiceController<PushService> push = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        System.out.println("example: PushService started");
        idle(4000);
        // destroy runs onDestroy, which shuts the connection and the service's threads.
        push.destroy();
        System.out.println("example: PushService stopped");
    }

    /**
     * Depth-first search in child order; returns the first WebView met, or null when the tree has
     * none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Polls up to 100 times with 100 ms of idle in between, about 10 s, then checks once more and
     * fails the test if the condition is still false.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle(100);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("example: timed out");
        }
    }

    /**
     * Runs in 100 ms steps, so millis is rounded up: 250 gives three steps, 300 ms in all; each
     * step both advances the main looper's clock and sleeps for real so other threads can
     * progress.
     */
    private static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
