/*
 * Runs DownloadService under Robolectric against a MockWebServer on loopback, checking how failed
 * downloads are flagged, reported over UDP, notified and shown, plus the MD5 rule of FileVerifier.
 * Each test queues the replies first, then builds the service from an intent and runs
 * handleIntent; the server's request count shows how many downloads reached it.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.data.MessageEntity;
import cn.jpush.android.util.FileVerifier;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final MockWebServer server = new MockWebServer();

  @Before
  public void setUp() throws Exception {
    // Port 0 picks a free port; entity() builds its urls from it.
    server.start(InetAddress.getByName("127.0.0.1"), 0);
  }

  @After
  public void tearDown() throws Exception {
    server.shutdown();
  }

  @Test
  public void missingFileEndsWithFailureReports() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(404));
    // Reports are caught on a local UDP socket on a free port; the 10 s timeout makes a missing
    // report fail the test instead of hanging it.
    try (DatagramSocket reports = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
      reports.setSoTimeout(10000);
      ServiceInterface.udpHost = "127.0.0.1";
      ServiceInterface.udpPort = reports.getLocalPort();
      // processMessage starts the service, and the intent it started is fetched and run through
      // handleIntent on this thread.
      ServiceInterface.processMessage(app, entity("m404"));
      Intent started = shadowOf(app).getNextStartedService();
      DownloadService service = Robolectric.buildIntentService(DownloadService.class, started).create().handleIntent().get();
      assertEquals("/m404.bin", server.takeRequest(5, TimeUnit.SECONDS).getPath());
      assertTrue(service.entity.downloadFailed && service.entity.downloadEnded);
      // Two datagrams are read and joined, so the two codes may arrive in either order.
      String sent = receive(reports) + receive(reports);
      assertTrue(sent, sent.contains("\"code\":1011") && sent.contains("\"code\":1022"));
      // Idling the main looper runs the posted toast so it can be counted.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(1, ShadowToast.shownToastCount());
    }
  }

  @Test
  public void progressWhileRunningRefusedRequestAndMd5Rule() throws Exception {
    // progress every 2 s on the main looper while the worker thread waits for the answer, removed at the end
    server.enqueue(new MockResponse().setResponseCode(404).setHeadersDelay(3, TimeUnit.SECONDS));
    Intent slow = intent(entity("slow"));
    DownloadService service = Robolectric.buildIntentService(DownloadService.class, slow).create().get();
    // onHandleIntent runs on its own thread so the main looper can be advanced while the request
    // waits on the 3 s header delay.
    new Thread(() -> service.onHandleIntent(slow)).start();
    // One 10 s deadline covers both polling loops.
    long end = System.nanoTime() + 10_000_000_000L;
    while (server.getRequestCount() == 0 && System.nanoTime() < end) {
      Thread.sleep(20);
    }
    // 2 s of main-looper time is one progress period, so exactly one notification is up while the
    // reply is still delayed.
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(1, shadowOf(nm).size());
    while ((service.entity == null || !service.entity.downloadEnded) && System.nanoTime() < end) {
      Thread.sleep(20);
    }
    assertTrue(service.entity.downloadFailed);
    assertEquals(0, shadowOf(nm).size());
    // an answer other than 200/404 fails at once
    server.enqueue(new MockResponse().setResponseCode(403));
    DownloadService refused = Robolectric.buildIntentService(DownloadService.class, intent(entity("m403"))).create().handleIntent().get();
    assertTrue(refused.entity.downloadFailed);
    // Two requests: the delayed one and the 403.
    assertEquals(2, server.getRequestCount());
    // no MD5 = nothing to check; otherwise the file's MD5 must match
    File f = new File(app.getCacheDir(), "md5.bin");
    Files.write(f.toPath(), "abc".getBytes());
    assertTrue(FileVerifier.verify(null, f) && FileVerifier.verify("", f));
    // The expected digest is given in upper-case hex.
    assertTrue(FileVerifier.verify("900150983CD24FB0D6963F7D28E17F72", f));
    assertFalse(FileVerifier.verify("00000000000000000000000000000000", f));
  }

  @Test
  public void answerWithoutReadableSizeFailsTheDownload() throws Exception {
    // the size header's name is a hidden string, so no answer's size can be read: new file, then one already on disk
    server.enqueue(new MockResponse().setChunkedBody("abc", 1));
    // Sent in 1-byte chunks, the reply carries no Content-Length.
    DownloadService fresh = Robolectric.buildIntentService(DownloadService.class, intent(entity("chunked"))).create().handleIntent().get();
    assertTrue(fresh.entity.downloadFailed && fresh.entity.downloadEnded);
    // The file is named after the entity's id, so the second run has a copy already in the
    // external cache.
    Files.write(new File(app.getExternalCacheDir(), "ondisk").toPath(), "abc".getBytes());
    server.enqueue(new MockResponse().setBody("abc"));
    DownloadService onDisk = Robolectric.buildIntentService(DownloadService.class, intent(entity("ondisk"))).create().handleIntent().get();
    assertTrue(onDisk.entity.downloadFailed && onDisk.entity.downloadEnded);
    // Both runs reached the server before failing.
    assertEquals(2, server.getRequestCount());
  }

  /**
   * Id, title and url path share one value, so a request path such as /m404.bin shows which entity
   * was fetched.
   */
  private MessageEntity entity(String id) {
    MessageEntity e = new MessageEntity();
    e.type = MessageEntity.TYPE_FILE;
    e.messageId = id;
    e.title = id;
    e.url = server.url("/" + id + ".bin").toString();
    return e;
  }

  private Intent intent(MessageEntity e) {
    return new Intent(app, DownloadService.class).putExtra("entity", e);
  }

  private static String receive(DatagramSocket socket) throws Exception {
    DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
    socket.receive(p);
    // The first two bytes of each datagram are skipped and the rest is read as text in the
    // platform charset.
    return new String(p.getData(), 2, p.getLength() - 2);
  }
}
