/*
 * Checks one stored local notification when its scheduled delay ends, posted through
 * NotificationScheduler's handler. It loads the row for the id into the shared static cache record
 * and, based on cancel state and pending count, does one of three things: clears a cancelled
 * entry, decrements its pending count, or broadcasts it if due and zeroes the count. It shares
 * dbHelper and cache with NotificationScheduler.
 */
package cn.jpush.android.service;

import android.database.Cursor;

import cn.jpush.android.data.LocalNotificationDBHelper;
import cn.jpush.android.util.Logger;

final class DelayedCheckTask implements Runnable {
  final NotificationScheduler scheduler;
  final long notificationId;

  DelayedCheckTask(NotificationScheduler scheduler, long notificationId) {
    this.scheduler = scheduler;
    this.notificationId = notificationId;
  }

  @Override
  public final void run() {
	// Same class lock as NotificationScheduler's static synchronized methods, so the shared
	// dbHelper and cache are never used by two threads at once.
	synchronized (NotificationScheduler.class) {
	if ((NotificationScheduler.dbHelper == null) && (scheduler.context != null)) {
		NotificationScheduler.dbHelper = new LocalNotificationDBHelper(scheduler.context);
		}
	Cursor cursor = null;
	try {
		NotificationScheduler.dbHelper.open();
		cursor = NotificationScheduler.dbHelper.queryById(notificationId, 0);
		LocalNotificationDBHelper.fillRecord(cursor, NotificationScheduler.cache);
		// Cancelled entry: its pending count is stored as 0 and the cancel flag stays 1.
		if (1 == NotificationScheduler.cache.getCancelState()) {
  		Logger.trace();
  		NotificationScheduler.dbHelper.update(NotificationScheduler.cache.getId(), 0, 1, 0, NotificationScheduler.cache.getContent(), NotificationScheduler.cache.getBroadcastTime(), NotificationScheduler.cache.getAddTime());
		} else if (NotificationScheduler.cache.getPendingCount() > 1) {
  		Logger.trace();
  		// More than one pending: the count is decremented, e.g. 3 is stored as 2, and nothing is
  		// sent.
  		NotificationScheduler.dbHelper.update(NotificationScheduler.cache.getId(), NotificationScheduler.cache.getPendingCount() - 1, 0, 0, NotificationScheduler.cache.getContent(), NotificationScheduler.cache.getBroadcastTime(), NotificationScheduler.cache.getAddTime());
	} else if (NotificationScheduler.cache.getPendingCount() == 1) {
  		Logger.trace();
  		// Not yet due: the row is left unchanged and nothing is sent.
  		if (NotificationScheduler.cache.getBroadcastTime() > System.currentTimeMillis()) {
    		Logger.trace();
    	} else {
  		scheduler.sendNotificationBroadcast(scheduler.context, NotificationScheduler.cache.getContent(), scheduler.packageName, "");
  		// The pending count is zeroed after sending, so this path does not send it again.
  		NotificationScheduler.dbHelper.update(NotificationScheduler.cache.getId(), 0, 0, 0, NotificationScheduler.cache.getContent(), NotificationScheduler.cache.getBroadcastTime(), NotificationScheduler.cache.getAddTime());
    	}
            		} else {
      			Logger.trace();
      			}
	} catch (Exception e) {
		e.printStackTrace();
		// The finally block still runs, closing the cursor and helper.
		return;
	} finally {
  	if (cursor != null)
    cursor.close();
		NotificationScheduler.dbHelper.close();
	}
	}
	}
}
