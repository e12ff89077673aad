/*
 * Prepares each Robolectric test: it gives the application an MW_APPKEY in its metadata, resets
 * the SDK's static state, then starts a MockWebServer on loopback and makes it the JVM's HTTP
 * proxy, so SDK requests to any host arrive at one dispatcher. The dispatcher reads the mutable
 * config, marketing and trackCode fields on every request, so a subclass can change them before it
 * triggers the SDK. Subclasses then check results through posted, stored and await. After each
 * test the EventManager handler is drained before the proxy properties are cleared and the server
 * stops.
 */
package com.lorvirex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lorvirex.analytics.domain.trackEvent.EventsProxy;
import com.lorvirex.common.db.MessageUtils;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Points the SDK's host at a MockWebServer proxy that serves config, campaigns and images and records posts. */
public abstract class SdkTestBase {
    static final String ST = "{\"p\":1,\"d\":30,\"c\":1}";
    /**
     * Bytes returned as the body of every /img/ request, whatever file name is asked for.
     */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
    /**
     * Volatile because the dispatcher reads it on MockWebServer's thread while a test thread may
     * replace it.
     */
    volatile String config = "{\"status\":\"1\",\"data\":{\"e\":\"1\",\"sy\":{\"nv\":\"#123456\"},\"st\":" + ST + "}}";
    /**
     * w1 has a percent-encoded iu and old has a plain one, while w2 has no iu at all; initActive
     * waits until w1 can be found.
     */
    volatile String marketing = "{\"status\":\"1\",\"data\":["
            + "{\"k\":\"w1\",\"t\":\"Spring\",\"dc\":\"Deal\",\"iu\":\"http%3A%2F%2Fstats.sdk.example%2Fimg%2Fc.png\","
            + "\"tu\":\"http://stats.sdk.example/page/w1\",\"fu\":\"http://stats.sdk.example/page/float\","
            + "\"su\":\"http://stats.sdk.example/img/share.png\",\"ss\":\"1\",\"st\":\"0\",\"et\":\"4102444800\","
            + "\"sy\":{\"nv\":\"#FF0000\",\"fc\":\"#00FF00\",\"fcp\":\"bad\"}},"
            + "{\"k\":\"w2\",\"tu\":\"http://stats.sdk.example/page/w2\",\"st\":\"0\",\"et\":\"4102444800\"},"
            + "{\"k\":\"old\",\"iu\":\"http://stats.sdk.example/img/c.png\",\"st\":\"0\",\"et\":\"1\"}]}";
    /**
     * Only the response to POST /tracking/v2 uses this code; every other recorded POST gets 200.
     */
    volatile int trackCode = 200;
    /**
     * Copy-on-write because the dispatcher thread appends while a test thread iterates in
     * posted().
     */
    final List<RecordedRequest> posts = new CopyOnWriteArrayList<>();
    MockWebServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString("MW_APPKEY", "key-1");
        // The metadata has to be in place before the MWConfiguration on the next line is built
        // from this application.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        new MWConfiguration(app);
        MagicWindowSDK.isFirst = true;
        EventsProxy.create().clearEvents();
        if (!EventManager.create().isAlive()) { // its looper was reset by Robolectric between tests
            Field instance = EventManager.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            // The Object argument is ignored for a static field, so null clears the shared
            // instance.
            instance.set(null, null);
        }
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                String path = path(r);
                if (path.equals("/config")) return new MockResponse().setBody(config);
                if (path.equals("/marketing")) return new MockResponse().setBody(marketing);
                if (path.startsWith("/img/")) return new MockResponse().setBody(new Buffer().write(PNG));
                // Config, marketing and image paths match before this method check, so a POST to
                // one of them is answered but not recorded.
                if (!r.getMethod().equals("POST")) return new MockResponse().setResponseCode(404);
                posts.add(r);
                return new MockResponse().setResponseCode(path.equals("/tracking/v2") ? trackCode : 200).setBody("{}");
            }
        });
        // Port 0 asks for any free port, and getPort() reports it for the proxy property.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // These properties apply to plain http URLs. Proxied request lines therefore carry
        // absolute URIs, which is why path() parses them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    /** Leaves EventManager idle (no ticks) before Robolectric resets the loopers. */
    @After
    public void stopServer() throws Exception {
        Handler handler = (Handler) field(EventManager.create(), "handler");
        // Removes pending ticks first. The marker posted next runs only after any message that is
        // already executing, so its countdown shows the handler is idle. If it doesn't run within
        // 5 s, the await just returns.
        handler.removeCallbacksAndMessages(null);
        CountDownLatch idle = new CountDownLatch(1);
        handler.post(idle::countDown);
        idle.await(5, TimeUnit.SECONDS);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /** The path of a proxied (absolute-form) request line. */
    static String path(RecordedRequest r) {
        return URI.create(r.getRequestLine().split(" ")[1]).getPath();
    }

    List<String> posted(String path) {
        List<String> bodies = new CopyOnWriteArrayList<>();
        // clone() reads a copy, so the recorded body stays unread and posted() can be called
        // repeatedly.
        for (RecordedRequest r : posts) if (path(r).equals(path)) bodies.add(r.getBody().clone().readUtf8());
        return bodies;
    }

    List<String> stored() {
        return MessageUtils.getEventMsgLimit(app, -1L).getDataList();
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, and throws
        // NoSuchFieldException when the name is absent there.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Runs the main looper (Volley's delivery; images are batched 100 ms) until cond holds, for at most 10 s. */
    static void await(BooleanSupplier cond) throws InterruptedException {
        // Each round advances the main looper by 50 ms of virtual time, then checks the real-time
        // deadline, then sleeps 20 ms of real time so server threads can progress. The assertion
        // fails once 10 s of wall-clock time pass without cond holding.
        for (long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** initSDK until the fetched config is kept and active, as a host app calling it on each start. */
    void initActive() throws InterruptedException {
        MagicWindowSDK.initSDK(new MWConfiguration(app));
        await(() -> ServiceConfigHelper.currentServiceConfig().isMWActive(app)
                && MarketingHelper.currentMarketing(app).find("w1") != null);
        MagicWindowSDK.initSDK(new MWConfiguration(app));
    }
}
