/*
 * Builds and posts a notification for a given id, either an ongoing progress one or a finished one
 * that goes away when tapped, and first creates the low-importance channel on API 26 and later.
 * Posting again with the same id replaces the earlier notification, which is how progress updates
 * and the final result share one entry.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** Shows and removes the push part's notifications (download progress and results). */
public final class NotificationHelper {
  private static final String CHANNEL_ID = "push_download";

  private NotificationHelper() {
  }

  /** Shows notification id with a progress bar (percent 0..100, -1 = unknown) or, if percent is null, without one. */
  public static void showNotification(Context context, int id, String title, String text, Integer percent) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification.Builder builder;
    // From API 26 a notification needs a channel; re-creating an existing channel leaves it in
    // place, so doing this on every call is harmless.
    if (Build.VERSION.SDK_INT >= 26) {
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
          context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_LOW));
      builder = new Notification.Builder(context, CHANNEL_ID);
    } else {
      builder = new Notification.Builder(context);
    }
    // setOnlyAlertOnce keeps repeated progress updates under one id from alerting each time.
    builder.setContentTitle(title).setContentText(text).setOnlyAlertOnce(true);
    if (percent != null) {
      // A negative percent gives an indeterminate bar at 0, while 40 gives a bar at 40 of 100;
      // ongoing keeps it from being swiped away.
      builder.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setProgress(100, Math.max(percent, 0), percent < 0);
    } else {
      builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true);
    }
    manager.notify(id, builder.build());
  }

  public static void cancelNotification(Context context, int id) {
    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
  }
}
