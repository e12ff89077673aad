package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.data.LocalNotificationDBHelper;
import cn.jpush.android.data.LocalNotificationRecord;
import cn.jpush.android.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NotificationScheduler {
  private static NotificationScheduler instance;
  static LocalNotificationDBHelper dbHelper;
  static LocalNotificationRecord cache;
	private static ExecutorService executor;
	private Handler handler = null;
	Context context = null;
	String packageName = "";

  private NotificationScheduler(Context context) {
    Logger.trace();
		this.handler = new Handler(Looper.getMainLooper());
		this.context = context;
		this.packageName = this.context.getPackageName();
	}

  public static NotificationScheduler getInstance(Context context) {
    Logger.trace();
  	if (instance == null)
  		instance = new NotificationScheduler(context);
  	return instance;
   }

  private void scheduleCheck(long notificationId, long delay) {
    Logger.trace();
	  if (notificationId < 0L) {
	    Logger.warn();
	    return;
	  }
  	if (this.handler != null) {
    	Runnable task = new DelayedCheckTask(this, notificationId);
    	if (delay <= 0L) {
      	Logger.trace();
    		this.handler.post(task);
    	} else {
    		new StringBuilder(strings[7]).append(delay).toString();
      	Logger.trace();
    		this.handler.postDelayed(task, delay);
    		return;
    	}
    	return;
    }
  }

	final void sendNotificationBroadcast(Context context, String content, String targetPackage, String extra) {
    Logger.trace();
  	Intent intent = new Intent(strings[13]);
		intent.putExtra(strings[10], extra);
		intent.putExtra(strings[8], targetPackage);
		intent.putExtra(strings[12], content);
		intent.putExtra(strings[11], 1);
		intent.addCategory(targetPackage);
    context.sendOrderedBroadcast(intent, targetPackage + strings[9]);
    Logger.trace();
	}

	// Broadcasts every stored notification whose time has come and marks it as sent
	static synchronized void sendDueNotifications(NotificationScheduler scheduler, Context context) {
    Logger.trace();
    Cursor cursor = null;
    try {
      if (dbHelper == null) {
        dbHelper = new LocalNotificationDBHelper(context);
      }
      dbHelper.open();
      long now = System.currentTimeMillis();
      cursor = dbHelper.queryDue(1, now);
      if (cursor.moveToFirst()) {
        do {
          LocalNotificationDBHelper.fillRecord(cursor, cache);
          scheduler.sendNotificationBroadcast(context, cache.getContent(), scheduler.packageName, "");
          dbHelper.update(cache.getId(), 0, 0, 0, cache.getContent(), cache.getBroadcastTime(), cache.getAddTime());
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      Logger.error(strings[1], new StringBuilder(strings[2]).append(e.getMessage()).toString());
      e.printStackTrace();
    } finally {
      if (cursor != null)
        cursor.close();
      dbHelper.close();
    }
	}

	public static synchronized boolean removeFromCache(Context context, long notificationId) {
    Logger.info(strings[1], strings[4]);
  	if (dbHelper == null) {
			dbHelper = new LocalNotificationDBHelper(context);
			}
  	Cursor cursor = null;
  	try {
      dbHelper.open();
			cursor = dbHelper.queryById(notificationId, 0);
			LocalNotificationDBHelper.fillRecord(cursor, cache);
      if (cache.getPendingCount() > 0) {
        new StringBuilder(strings[5]).append(cache.getPendingCount()).toString();
        Logger.trace();
	      dbHelper.update(notificationId, 0, 1, 0, cache.getContent(), cache.getBroadcastTime(), cache.getAddTime());
      	}
    	} catch (Exception e) {
      	return true;
    	} finally {
      	if (cursor != null)
        cursor.close();
      dbHelper.close();
    	}
  	return true;
	}

	public static synchronized void checkDatabase(Context context) {
    Logger.info(strings[1], strings[0]);
  	if (dbHelper == null) {
  		dbHelper = new LocalNotificationDBHelper(context);
		}
  	dbHelper.open();
  	if (dbHelper.deleteAll()) {
    	Logger.trace();
  	}
  	dbHelper.close();
	}

	public final boolean addNotification(Context context, JPushLocalNotification notification) {
    Logger.info(strings[1], strings[3]);
    long now = System.currentTimeMillis();
    long delay = notification.getBroadcastTime() - now;
    if (ServiceInterface.isPushStopped(context)) {
      Logger.trace();
      	}
  	synchronized (NotificationScheduler.class) {
  	if (dbHelper == null) {
  		dbHelper = new LocalNotificationDBHelper(context);
		}
  	Cursor cursor = null;
  	try {
  		dbHelper.open();
			cursor = dbHelper.queryById(notification.getNotificationId(), 0);
			LocalNotificationDBHelper.fillRecord(cursor, cache);
  		if (cache.getId() != notification.getNotificationId()) {
  			dbHelper.insert(notification.getNotificationId(), 1, 0, 0, notification.toJSON(), notification.getBroadcastTime(), now);
  		} else {
  			dbHelper.update(notification.getNotificationId(), 1, 0, 0, notification.toJSON(), notification.getBroadcastTime(), now);
  		}
  	} catch (Exception e) {
  	} finally {
  		if (cursor != null) {
  			cursor.close();
			}
  		dbHelper.close();
		}
  	}
  	// Only notifications due within five minutes are scheduled right away
  	if (delay < 300000L)
    	scheduleCheck(notification.getNotificationId(), delay);
  	return true;
	}

	public final void rescheduleNotifications(Context context) {
    Logger.trace();
    synchronized (NotificationScheduler.class) {
    try {
    	if (dbHelper == null) {
    		dbHelper = new LocalNotificationDBHelper(context);
		  }
    	Cursor cursor = null;
    	try {
	      dbHelper.open();
        long now = System.currentTimeMillis();
	      cursor = dbHelper.queryUpcoming(now, 300000L);
        if (cursor.moveToFirst())
        do { LocalNotificationDBHelper.fillRecord(cursor, cache);
        
	        long delay = cache.getBroadcastTime() - now;
	
	        scheduleCheck(cache.getId(), delay);
      		} while (cursor.moveToNext());
      	} catch (Exception e) {
        return;
      	} finally {
        if (cursor != null) {
        	cursor.close();
      	}
        dbHelper.close();
    }
    return;
    	} catch (Exception e) {
    new StringBuilder(strings[6]).append(e.toString()).toString();
    Logger.trace();
    e.printStackTrace();
    return;
    }
    }
	}

	public final void submitReschedule(Context context) {
    Logger.trace();
  	executor.execute(new RescheduleTask(this, context));
  	}

  static final String[] strings;

  static {
    String[] decoded = new String[14];
    String[] target;
    {
      String str = "";
      int flag = -1;
      target = decoded;
      int index = 0;

      while (true) {
        // Each character is XOR-ed with a repeating five-character key
        char[] chars = str.toCharArray();
        int length = chars.length;
        int pos = 0;
        if (length > 0) do {
          chars[pos] = (char) (chars[pos] ^ "P\u001e'\u000f+".charAt(pos % 5));
          ++pos;
        } while (length > pos);

        str = new String(chars);
        str = str.intern();

        if (flag == 12) break;

        switch (flag) {
          case 0:
            target[index] = str;
            str = "";
            flag = 1;
            target = decoded;
            index = 2;
            break;

          case 1:
            target[index] = str;
            str = "";
            flag = 2;
            target = decoded;
            index = 3;
            break;

          case 2:
            target[index] = str;
            str = "";
            flag = 3;
            target = decoded;
            index = 4;
            break;

          case 3:
            target[index] = str;
            str = "";
            flag = 4;
            target = decoded;
            index = 5;
            break;

          case 4:
            target[index] = str;
            str = "";
            flag = 5;
            target = decoded;
            index = 6;
            break;

          case 5:
            target[index] = str;
            str = "";
            flag = 6;
            target = decoded;
            index = 7;
            break;

          case 6:
            target[index] = str;
            str = "";
            flag = 7;
            target = decoded;
            index = 8;
            break;

            case 7:
              target[index] = str;
              str = "";
              flag = 8;
              target = decoded;
              index = 9;
              break;

            case 8:
              target[index] = str;
              str = "";
              flag = 9;
              target = decoded;
              index = 10;
              break;

            case 9:
              target[index] = str;
              str = "";
              flag = 10;
              target = decoded;
              index = 11;
              break;

            case 10:
              target[index] = str;
              str = "";
              flag = 11;
              target = decoded;
              index = 12;
              break;

              case 11:
                target[index] = str;
                str = "";
                flag = 12;
                target = decoded;
                index = 13;
                break;

              default:
                target[index] = str;
                str = "";
                flag = 0;
                target = decoded;
                index = 1;
                break;
        	}
        }

          target[index] = str;

          strings = decoded;

        	instance = null;
        	executor = Executors.newSingleThreadExecutor();
        	dbHelper = null;
        	cache = new LocalNotificationRecord();
  	}
  }
}
