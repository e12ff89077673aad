/*
 * Robolectric tests that post numbered messages straight to PushService's handler and check how
 * each changes the service: activity tracking, the worker thread, the queued reconnect, stopping,
 * and pending tag/alias requests. send idles the handler's looper after posting, so each message
 * is fully handled before the next assertion. await and ended come from PushServiceTest.
 */
package cn.jpush.android.service;

import static cn.jpush.android.service.PushServiceTest.await;
import static cn.jpush.android.service.PushServiceTest.ended;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;

import cn.jpush.android.api.ErrorCode;
import cn.jpush.android.api.TagAliasResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushMessageHandlerTest {
  /**
   * Created but given no start command, so no worker runs until the test sets or triggers one.
   */
  private final PushService service = Robolectric.buildService(PushService.class).create().get();

  private void send(int what, Object obj) {
    service.handler.sendMessage(Message.obtain(service.handler, what, obj));
    shadowOf(service.handler.getLooper()).idle();
  }

  @Test
  public void controlMessagesDriveTheService() throws Exception {
    send(1004, null);
    assertTrue(PushService.trackActivity);
    send(1005, null);
    assertFalse(PushService.trackActivity);

    // A thread that sleeps 10 s is set as the worker; the 2 s join only sees it dead if message
    // 1002 interrupted the sleep.
    Thread sleeper = new Thread(() -> {
      try {
        Thread.sleep(10000);
      } catch (InterruptedException e) {
      }
    });
    sleeper.start();
    service.workerThread = sleeper;
    send(1002, null);
    sleeper.join(2000);
    assertFalse(sleeper.isAlive());

    // With no tag/alias result stored under 5, message 1008 leaves the worker as it was; once a
    // result is added, the same message replaces the worker.
    send(1008, 5);
    assertTrue(service.workerThread == sleeper);
    ServiceInterface.addTagAliasResult(service, 5, new TagAliasResult(null, "a", null));
    send(1008, 5);
    await(() -> service.workerThread != sleeper && ended(service));
    Thread restarted = service.workerThread;
    // After the replaced worker ends, the reconnect runnable is queued on the handler.
    assertTrue(service.handler.hasCallbacks(service.reconnect));
    send(1007, null);
    await(() -> service.workerThread != restarted);

    // 1003 makes the service stop itself without marking push as stopped; 1001 then marks it
    // stopped and removes the queued reconnect.
    send(1003, null);
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertFalse(ServiceInterface.isPushStopped(service));
    send(1001, null);
    assertTrue(ServiceInterface.isPushStopped(service));
    assertFalse(service.handler.hasCallbacks(service.reconnect));
  }

  @Test
  public void tagAliasRequestTimesOut() {
    List<Object> results = new ArrayList<>();
    ServiceInterface.addTagAliasResult(service, 9, new TagAliasResult(
        (code, alias, tags) -> results.addAll(Arrays.asList(code, alias, tags)), "alias", Collections.singleton("tag")));
    // Idling to one ms short of TAG_ALIAS_TIMEOUT fires nothing; the last ms triggers the timeout,
    // which calls the callback with ErrorCode.TIMEOUT, the alias and tags, and removes the entry
    // stored under 9.
    shadowOf(service.handler.getLooper()).idleFor(Duration.ofMillis(ServiceInterface.TAG_ALIAS_TIMEOUT - 1));
    assertTrue(results.isEmpty());
    shadowOf(service.handler.getLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(Arrays.asList(ErrorCode.TIMEOUT, "alias", Set.of("tag")), results);
    assertNull(ServiceInterface.getTagAliasResult(9));
  }
}
