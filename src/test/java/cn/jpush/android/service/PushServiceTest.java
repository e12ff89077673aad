/*
 * End-to-end Robolectric tests of PushService against a push server run in a separate JVM on a
 * loopback port. That process prints its port first and then one log line per event, which a
 * daemon thread appends to a shared buffer the tests search. Services start with manifest
 * meta-data injected into the package manager, are destroyed after each test, and the static
 * registration fields are reset before each test. await, ended and settings are reused by other
 * tests in this package.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.AppConfig;
import cn.jpush.android.data.MessageEntity;
import cn.jpush.android.util.PrefsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
  private static Process server;
  private static int port;
  /**
   * A StringBuffer, because the reader thread appends while test threads read it.
   */
  private static final StringBuffer log = new StringBuffer();
  private static final List<ServiceController<PushService>> started = new ArrayList<>();

  /** The stand-in push server (stubs/server/PushServer.java) on a free loopback port. */
  @BeforeClass
  public static void startServer() throws IOException {
    // Launches the server source file with the current JDK's java; the port it actually listens on
    // comes back on its first output line.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/PushServer.java", "0")
        .redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
    // Blocks until the first line arrives; "LISTEN 40123" gives port 40123.
    port = Integer.parseInt(out.readLine().replace("LISTEN ", ""));
    Thread reader = new Thread(() -> {
      try {
        for (String line; (line = out.readLine()) != null; ) {
          log.append(line).append('\n');
        }
      } catch (IOException e) {
      }
    });
    // Daemon, so the endless read loop does not keep the JVM alive after the tests.
    reader.setDaemon(true);
    reader.start();
  }

  @AfterClass
  public static void stopServer() {
    server.destroy();
  }

  @After
  public void destroyServices() {
    // Services started in one test are destroyed before the next, so none linger.
    started.forEach(ServiceController::destroy);
    started.clear();
  }

  @Before
  public void clearRegistration() {
    // These statics hold the registration across services; resetting them makes each test start
    // unregistered.
    PushService.userId = 0L;
    PushService.password = null;
    PushService.registrationLoaded = false;
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls every 20 ms and fails with "timed out" once 15 s have passed.
    for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
    }
  }

  static boolean ended(PushService service) {
    // Dereferences workerThread, so callers check it for null first, as startAt does.
    return service.workerThread.getState() == Thread.State.TERMINATED;
  }

  /** The host app's manifest meta-data. */
  static void settings(Bundle meta) {
    Application app = RuntimeEnvironment.getApplication();
    // Writes into Robolectric's mutable package info, so the service reads this bundle as its
    // manifest meta-data.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
  }

  private static PushService start(Bundle meta) {
    settings(meta);
    // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1 after onCreate.
    ServiceController<PushService> controller = Robolectric.buildService(PushService.class, new Intent()).create().startCommand(0, 1);
    started.add(controller);
    return controller.get();
  }

  private static PushService startAt(String appKey, int port) throws InterruptedException {
    Bundle meta = new Bundle();
    meta.putString("PUSH_APPKEY", appKey);
    meta.putString("PUSH_HOST", "127.0.0.1");
    meta.putInt("PUSH_PORT", port);
    PushService service = start(meta);
    // Returns only after the first worker has run to completion.
    await(() -> service.workerThread != null && ended(service));
    return service;
  }

  private static int count(String text) {
    // split takes a regex and, with limit -1, keeps trailing empty parts, so "CONNECT\nCONNECT\n"
    // splits into three parts and counts 2.
    return log.toString().split(text, -1).length - 1;
  }

  @Test
  public void registersKeepsRegistrationAndResumes() throws Exception {
    PushService service = startAt("key1", port);
    long uid = PushService.userId;
    assertNotEquals(0L, uid);
    // The server's log line shows the register request with this package and the uid it handed
    // out.
    await(() -> log.indexOf("REGISTER appKey=key1 package=" + service.getPackageName() + " -> status=0 uid=" + uid) >= 0);
    // the login stops at the hidden digest name; its connection is closed and a reconnect scheduled
    assertEquals(0, service.connection);
    assertTrue(service.handler.hasCallbacks(service.reconnect));
    // Zeroing the field and reloading shows the uid was persisted.
    PushService.userId = 0L;
    assertTrue(PushService.loadRegistration(service));
    assertEquals(uid, PushService.userId);

    Thread first = service.workerThread;
    int connects = count("CONNECT");
    // A resume starts a new worker that connects once more but does not register again, as the
    // REGISTER count of 1 shows.
    new ResumeTask(service).run();
    await(() -> service.workerThread != first && ended(service) && count("CONNECT") == connects + 1);
    assertEquals(1, count("REGISTER appKey=key1"));
    // a registration made for another app key is made anew
    AppConfig.appKey = "key2";
    new ResumeTask(service).run();
    // Once the app key changes, the stored app key becomes key2 and a different uid is issued.
    await(() -> "key2".equals(PrefsUtil.getString(service, PrefsUtil.KEY_APP_KEY)));
    assertNotEquals(uid, PushService.userId);
  }

  @Test
  public void refusedConnectionOrRegistrationClosesAndReconnects() throws Exception {
    int closedPort;
    // Binding a free port and closing it leaves a port nothing listens on, so the connect is
    // refused.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = socket.getLocalPort();
    }
    PushService refused = startAt("key1", closedPort);
    assertEquals(0, refused.connection);
    assertTrue(refused.handler.hasCallbacks(refused.reconnect));

    // With an empty app key the server logs the register attempt, and no user id is kept in memory
    // or preferences.
    PushService rejected = startAt("", port);
    await(() -> log.indexOf("REGISTER appKey= ") >= 0);
    assertEquals(0L, PushService.userId);
    assertEquals(0L, PrefsUtil.getLong(rejected, PrefsUtil.KEY_USER_ID, 0L));
    assertEquals(0, rejected.connection);
    assertTrue(rejected.handler.hasCallbacks(rejected.reconnect));
  }

  @Test
  public void dnsLookupFillsTheServiceFields() throws Exception {
    PushService service = Robolectric.buildService(PushService.class).create().get();
    // With a third argument of 0 the lookup fills resolvedAddresses and sets addressesResolved;
    // with 1 it fills resolvedAddress and clears both.
    new DnsLookupTask(service, "localhost", 0).execute().get(10, TimeUnit.SECONDS);
    assertTrue(service.addressesResolved);
    assertTrue(service.resolvedAddresses[0].isLoopbackAddress());
    new DnsLookupTask(service, "127.0.0.1", 1).execute().get(10, TimeUnit.SECONDS);
    assertTrue(service.resolvedAddress.isLoopbackAddress());
    assertNull(service.resolvedAddresses);
    assertFalse(service.addressesResolved);
  }

  private static void push(PushService service, String json) {
    byte[] body = json.getBytes();
    // Frame layout: a short of the total length, the short 3, 16 zero bytes, then the JSON; a
    // 30-byte body makes a 50-byte frame starting with 50.
    byte[] frame = ByteBuffer.allocate(20 + body.length).putShort((short) (20 + body.length)).putShort((short) 3)
        .put(new byte[16]).put(body).array();
    // The frame is copied into the service's receive buffer and processPush is given its length,
    // as if it had just been read.
    System.arraycopy(frame, 0, service.recvBuffer, 0, frame.length);
    service.processPush(frame.length);
  }

  @Test
  public void pushedMessageIsShownOrDownloaded() {
    PushService service = Robolectric.buildService(PushService.class).create().get();
    push(service, "{\"msg_id\":\"m1\",\"type\":0,\"title\":\"Hello\",\"content\":\"World\"}");
    push(service, "{\"msg_id\":\"m2\",\"type\":3,\"url\":\"http://127.0.0.1/f.txt\"}");
    // Idling runs the work processPush posted to the handler.
    shadowOf(service.handler.getLooper()).idle();

    NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    // The type 0 message is shown as a notification with its title.
    Notification shown = shadowOf(manager).getAllNotifications().get(0);
    assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    // The type 3 message with a url is handed to DownloadService, its MessageEntity in the entity
    // extra marked as a file.
    assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
    MessageEntity entity = (MessageEntity) started.getSerializableExtra("entity");
    assertEquals("m2", entity.messageId);
    assertTrue(entity.isFile());
  }
}
