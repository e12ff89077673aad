/*
 * Robolectric tests of SDK start-up. Init stores the config, resends rows kept in the message
 * table and deletes only those the server accepted. An inactive config blocks all sending and
 * leaves isFirst true so a later init runs again. The crash handler saves the pending batch plus a
 * crash event, depending on config, and always hands the exception to the previous default
 * handler.
 */
package com.lorvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorvirex.analytics.domain.trackEvent.ClickEvent;
import com.lorvirex.analytics.domain.trackEvent.EventsProxy;
import com.lorvirex.common.db.MessageUtils;
import com.lorvirex.common.util.CrashHandler;
import com.lorvirex.common.util.SPHelper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagicWindowSDKTest extends SdkTestBase {

    @Test
    public void initKeepsConfigAndResendsStoredRowsDeletingOnlySentOnes() throws Exception {
        assertEquals("3.0", MagicWindowSDK.getMagicWindowSDKVersion());
        // Two stored rows; the wrapped dispatcher below fails the one containing "fail".
        MessageUtils.insertMsg(app, "{\"row\":\"ok\"}");
        MessageUtils.insertMsg(app, "{\"row\":\"fail\"}");
        server.setDispatcher(failRow(server.getDispatcher()));
        initActive();
        assertFalse(MagicWindowSDK.isFirst);
        // The send delay of 30 is taken from the config served at init.
        assertEquals(30, SPHelper.create().getSendDelay());
        // Both rows are posted, but only the accepted one is deleted, leaving the failed row
        // stored.
        await(() -> posted("/tracking/v2").size() == 2 && stored().size() == 1);
        assertEquals("{\"row\":\"fail\"}", stored().get(0));
    }

    private Dispatcher failRow(Dispatcher inner) {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                MockResponse res = inner.dispatch(r);
                // The body is cloned so reading it here leaves the recorded request intact; only a
                // body containing "fail" gets status 500.
                return r.getBody().clone().readUtf8().contains("fail") ? res.setResponseCode(500) : res;
            }
        };
    }

    @Test
    public void whileInactiveNothingIsSentAndInitRepeats() throws Exception {
        config = "{\"status\":\"1\",\"data\":{\"e\":\"0\"}}";
        assertFalse(ServiceConfigHelper.currentServiceConfig().isMWActive(app));
        MagicWindowSDK.initSDK(new MWConfiguration(app));
        // Waits until init has saved the fetched config under config in the mw_sdk preferences.
        await(() -> app.getSharedPreferences("mw_sdk", 0).contains("config"));
        new ClickEvent().save();
        EventManager.create().sendUploadMsg();
        EventManager.create().sendUserProfileMsg("{}");
        // A 300 ms pause gives any send time to happen; none does, and the event stays in the
        // batch.
        Thread.sleep(300);
        assertTrue(posts.isEmpty());
        assertFalse(EventsProxy.create().getJsonString().isEmpty());
        assertTrue(MagicWindowSDK.isFirst);
        config = "{\"status\":\"1\",\"data\":{\"e\":\"1\"}}";
        initActive();
        assertFalse(MagicWindowSDK.isFirst);
    }

    @Test
    public void crashSavesBatchWhenSwitchedOnAndHandsOn() throws Exception {
        final List<Throwable> previous = new ArrayList<>();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler just records what it receives, and the finally block
        // restores the real one.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        trackCode = 500; // a resend of init keeps the stored row
        try {
            initActive();
            // Forcing isFirst back to true makes the second init install CrashHandler as the
            // default handler.
            MagicWindowSDK.isFirst = true;
            initActive();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            assertSame(CrashHandler.getInstance(), handler);
            new ClickEvent().save();
            // The crash is passed on once and leaves one stored row holding the click, an "a":"st"
            // event and the message.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            assertEquals(1, previous.size());
            assertEquals(1, stored().size());
            String batch = stored().get(0);
            assertTrue(batch, batch.contains("\"a\":\"c\"") && batch.contains("\"a\":\"st\"") && batch.contains("boom"));

            // With c set to 0 the next crash is still passed on but stores nothing new.
            SPHelper.create().setServiceConfig("{\"e\":\"1\",\"st\":{\"c\":0}}");
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("two"));
            assertEquals(2, previous.size());
            assertEquals(1, stored().size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
