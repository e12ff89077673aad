/*
 * Robolectric tests of the local-notification scheduler: they add notifications, let the main
 * looper run, then read back the stored rows through LocalNotificationDBHelper and count the
 * broadcasts recorded by the shadow application. The scheduler is a singleton with a static db
 * helper, so each test first resets both by reflection. Due times are checked against the real
 * clock, while posted delays run on the looper's virtual clock, so the tests sleep for real before
 * idling the looper.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.data.LocalNotificationDBHelper;
import cn.jpush.android.data.LocalNotificationRecord;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationSchedulerTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private NotificationScheduler scheduler;

  @Before
  public void setUp() throws Exception {
    // Nulling the private static instance makes getInstance build a fresh scheduler bound to this
    // test's application, so state from an earlier test does not carry over.
    Field instance = NotificationScheduler.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    // The static helper is cleared along with the instance so the new scheduler starts without a
    // helper left from a previous test.
    NotificationScheduler.dbHelper = null;
    scheduler = NotificationScheduler.getInstance(app);
  }

  @Test
  public void addedNotificationIsBroadcastAtItsTimeAndMarkedSent() throws Exception {
    // Looper time is Robolectric's, the due check reads the real clock: keep the wait short and real
    long at = System.currentTimeMillis() + 1500;
    scheduler.addNotification(app, new JPushLocalNotification(7, at, new JSONObject()));
    // A pending count of 1 is how the stored row shows it is waiting to be sent.
    assertEquals(1, row(7).getPendingCount());
    // One second of looper time passes, but by the real clock the due time is still about 1.5 s
    // away, so nothing is broadcast yet.
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    assertEquals(0, sent());
    // Sleeps until 100 ms past the due time; Math.max clamps to zero when that moment has already
    // passed.
    Thread.sleep(Math.max(0, at + 100 - System.currentTimeMillis()));
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    assertEquals(1, sent());
    assertEquals(0, row(7).getPendingCount());
  }

  @Test
  public void cancelDueUpcomingAndClear() throws Exception {
    long now = System.currentTimeMillis();
    // cancelled before its time: never sent
    scheduler.addNotification(app, new JPushLocalNotification(1, now + 1000, new JSONObject()));
    // Cancelling sets the row's cancel state to 1 instead of deleting it, as the next assertion
    // reads.
    NotificationScheduler.removeFromCache(app, 1);
    assertEquals(1, row(1).getCancelState());
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertEquals(0, sent());
    // 10 min away: stored but not scheduled
    scheduler.addNotification(app, new JPushLocalNotification(4, now + 600000, new JSONObject()));
    // one overdue, one within five minutes, as left by an earlier run
    LocalNotificationDBHelper db = new LocalNotificationDBHelper(app);
    db.open();
    // The sixth argument is the due time: now - 1000 for id 2 is already past, now + 3000 for id 3
    // falls inside the five-minute window.
    db.insert(2, 1, 0, 0, "{}", now - 1000, now - 5000);
    db.insert(3, 1, 0, 0, "{}", now + 3000, now - 5000);
    db.close();
    // submitReschedule hands its work to the scheduler's private executor; the empty task
    // submitted to that executor below is waited on before the results are checked.
    scheduler.submitReschedule(app);
    Field executor = NotificationScheduler.class.getDeclaredField("executor");
    executor.setAccessible(true);
    ((ExecutorService) executor.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
    // Only the overdue row 2 is broadcast during the reschedule; row 3 stays pending until its
    // time.
    assertEquals(1, sent());
    assertEquals(0, row(2).getPendingCount());
    assertEquals(1, row(3).getPendingCount());
    // Real sleep to 100 ms past row 3's due time, after which idling the looper fires it.
    Thread.sleep(Math.max(0, now + 3100 - System.currentTimeMillis()));
    ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    assertEquals(2, sent());
    assertEquals(0, row(3).getPendingCount());
    assertEquals(1, row(4).getPendingCount());
    NotificationScheduler.checkDatabase(app);
    // Row 4, still pending and ten minutes out, is gone after checkDatabase; the test expects id
    // -1 for a missing row.
    assertEquals(-1, row(4).getId());
    // the scheduler's cached row (last id 3) must not hide that 3 is gone: added again, it is stored anew
    scheduler.addNotification(app, new JPushLocalNotification(3, now + 600000, new JSONObject()));
    assertEquals(1, row(3).getPendingCount());
  }

  private int sent() {
    int n = 0;
    // Only broadcasts carrying the app's package name as a category are counted, which separates
    // the scheduler's notifications from any other recorded broadcast.
    for (Intent i : shadowOf(app).getBroadcastIntents()) {
      n += i.hasCategory(app.getPackageName()) ? 1 : 0;
    }
    return n;
  }

  private LocalNotificationRecord row(long id) {
    // Each call opens its own helper so it reads the database as it is now; queryById gets 0 as
    // its second argument.
    LocalNotificationDBHelper db = new LocalNotificationDBHelper(app);
    db.open();
    LocalNotificationRecord r = new LocalNotificationRecord();
    try (Cursor c = db.queryById(id, 0)) {
      LocalNotificationDBHelper.fillRecord(c, r);
    }
    db.close();
    return r;
  }
}
