/*
 * Queued by submitReschedule on a single-thread executor; it first broadcasts stored notifications
 * already due, then schedules checks for those due within five minutes.
 */
package cn.jpush.android.service;

import android.content.Context;

final class RescheduleTask implements Runnable {
  final NotificationScheduler scheduler;
  final Context context;

  RescheduleTask(NotificationScheduler sched, Context ctx) {
    this.scheduler = sched;
    this.context = ctx;
  }

  @Override
  public final void run() {
    NotificationScheduler.sendDueNotifications(scheduler, context);
  	scheduler.rescheduleNotifications(context);
	}
}
