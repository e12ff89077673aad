/*
 * Robolectric tests of EventManager, which does event upload, profile posting and share-image
 * download on its own looper. Tests save events, ask it to send, then check what the test server
 * received (posted), what was kept locally after a failed post (stored), and, by reflection, what
 * its handler has queued. SdkTestBase supplies config, trackCode, initActive and the request
 * records.
 */
package com.lorvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.MessageQueue;

import com.lorvirex.analytics.domain.trackEvent.ClickEvent;
import com.lorvirex.analytics.domain.trackEvent.CustomEvent;
import com.lorvirex.analytics.domain.trackEvent.EventsProxy;
import com.lorvirex.common.util.SPHelper;
import com.lorvirex.share.domain.ShareData;
import com.lorvirex.share.listener.DataListener;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest extends SdkTestBase {
    /**
     * Concurrent, because listeners write from the manager's thread while the test thread reads.
     */
    final Map<String, String> results = new ConcurrentHashMap<>();

    @Test
    public void savedEventsGoOutAsOneBatchAndAFailedPostIsStored() throws Exception {
        initActive();
        new ClickEvent().save();
        CustomEvent custom = new CustomEvent();
        custom.setPs(Collections.singletonMap("k", "v"));
        custom.save();
        EventManager.create().sendUploadMsg();
        // Both saved events go out in one POST carrying the app key, and the in-memory batch is
        // empty afterwards.
        await(() -> posted("/tracking/v2").size() == 1);
        String batch = posted("/tracking/v2").get(0);
        assertTrue(batch, batch.contains("\"ak\":\"key-1\"") && batch.contains("\"a\":\"c\"") && batch.contains("\"ps\":{\"k\":\"v\"}"));
        assertEquals("", EventsProxy.create().getJsonString());

        // trackCode 500 makes the server fail the upload, after which the batch is found as one
        // stored row.
        trackCode = 500;
        new ClickEvent().save();
        EventManager.create().sendUploadMsg();
        await(() -> stored().size() == 1);
        assertTrue(stored().get(0).contains("\"a\":\"c\""));
    }

    @Test
    public void policyOneTimerUploadsAndOnlyOneChainRuns() throws Exception {
        // A config whose st block sets p, d and c to 1; with it, the manager is expected to run a
        // timed upload.
        config = "{\"status\":\"1\",\"data\":{\"e\":\"1\",\"st\":{\"p\":1,\"d\":1,\"c\":1}}}";
        initActive();
        // Repeated send and upload calls must not start more than one timer chain.
        for (int i = 0; i < 3; i++) {
            EventManager.create().sendUploadMsg();
            EventManager.create().uploadMsgDB();
        }
        Handler handler = (Handler) field(EventManager.create(), "handler");
        // Waits until messages 1 and 3 have been handled so only timer messages remain.
        await(() -> !handler.hasMessages(1) && !handler.hasMessages(3));
        int most = 0;
        // Samples the queue five times, 50 ms apart; a peak of exactly one what-2 message means
        // one chain.
        for (int i = 0; i < 5; i++, Thread.sleep(50)) most = Math.max(most, ticks(handler.getLooper().getQueue()));
        assertEquals(1, most);
        new ClickEvent().save();
        // Up to 100 rounds of 50 ms real sleep plus 200 ms of looper time, until a tick uploads
        // the new event.
        for (int i = 0; posted("/tracking/v2").isEmpty(); i++, Thread.sleep(50)) {
            assertTrue("no tick", i < 100);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); // the SystemClock of every looper
        }
    }

    private static int ticks(MessageQueue queue) throws Exception {
        // MessageQueue guards its list with its own lock, so holding it keeps the walk over
        // mMessages and next consistent.
        synchronized (queue) {
            int n = 0;
            for (Message m = (Message) field(queue, "mMessages"); m != null; m = (Message) field(m, "next")) {
                // Messages without a target are sync barriers and are not counted.
                if (m.what == 2 && m.getTarget() != null) n++;
            }
            return n;
        }
    }

    @Test
    public void profileIsPostedWithUidAndKept() throws Exception {
        initActive();
        EventManager.create().sendUserProfileMsg("{\"age\":30}");
        await(() -> posted("/profile").size() == 1);
        // The profile is posted unchanged, with the user's MD5 (32 characters) as the uid header,
        // and kept in SPHelper.
        assertEquals("{\"age\":30}", posted("/profile").get(0));
        assertEquals(SPHelper.create().getUserMd5(), posts.get(0).getHeader("uid"));
        assertEquals(32, SPHelper.create().getUserMd5().length());
        assertEquals("{\"age\":30}", SPHelper.create().getUserProfile());
    }

    @Test
    public void shareDataDownloadsToBmshareAndEachCallReportsToItsOwnListener() throws Exception {
        initActive();
        CountDownLatch hold = new CountDownLatch(1);
        // Blocking the manager's looper with a latch queues all three requests before any runs, so
        // each must still report to its own listener.
        new Handler(EventManager.create().getLooper()).post(() -> {
            try { hold.await(); } catch (InterruptedException ignored) { }
        });
        EventManager.create().getShareData(listener("ok"), share("http://stats.sdk.example/img/share.png?v=2"));
        EventManager.create().getShareData(listener("none"), share(null));
        EventManager.create().getShareData(listener("404"), share("http://stats.sdk.example/missing.png"));
        hold.countDown();
        await(() -> results.size() == 3);
        // The image lands under bmshare named from the URL path, with the query dropped:
        // share.png?v=2 becomes share.png.
        String path = Environment.getExternalStorageDirectory() + "/bmshare/share.png";
        assertEquals("success " + path, results.get("ok"));
        assertEquals(69, new File(path).length());
        // A null URL and a 404 both end in onError.
        assertTrue(results.get("none").startsWith("error"));
        assertTrue(results.get("404").startsWith("error"));
    }

    private ShareData share(String imageUrl) {
        ShareData data = new ShareData();
        data.setImageUrl(imageUrl);
        return data;
    }

    private DataListener listener(final String name) {
        return new DataListener() {
            @Override
            public void onSuccess(ShareData shareData) {
                results.put(name, "success " + shareData.getImagePath());
            }

            @Override
            public void onError(String msg) {
                results.put(name, "error " + msg);
            }
        };
    }
}
