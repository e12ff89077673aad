package cn.jpush.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Message;

import cn.jpush.android.api.TagAliasResult;
import cn.jpush.android.data.MessageEntity;
import cn.jpush.android.util.PrefsUtil;
import cn.jpush.android.util.ReportSender;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Entry points shared by the push service parts: message handling, reports, pending tag/alias requests. */
public final class ServiceInterface {
  static final int TAG_ALIAS_TIMEOUT = 20000;
  private static final String CHANNEL_ID = "push";

  /** Report channel (UDP), set by PushService from the host app's settings. */
  static String udpHost;
  static int udpPort;
  static String secondaryUdpHost;
  static int secondaryUdpPort;

  private static final Map<Integer, TagAliasResult> tagAliasResults = new ConcurrentHashMap<Integer, TagAliasResult>();
  private static final ExecutorService reportExecutor = Executors.newSingleThreadExecutor();

  private ServiceInterface() {
  }

  /** Downloads an app, media or file message through DownloadService; shows any other message as a notification. */
  static void processMessage(Context context, MessageEntity entity) {
    if (entity.isApp() || entity.isMedia() || entity.isFile()) {
      context.startService(new Intent(context, DownloadService.class).putExtra("entity", entity));
      return;
    }
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= 26) {
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
      builder = new Notification.Builder(context, CHANNEL_ID);
    } else {
      builder = new Notification.Builder(context);
    }
    builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(entity.title).setContentText(entity.content)
        .setAutoCancel(true);
    manager.notify(String.valueOf(entity.messageId).hashCode(), builder.build());
  }

  static void reportAction(String messageId, int code, Context context) {
    reportActionWithData(messageId, code, null, context);
  }

  static void reportActionWithData(String messageId, int code, String data, Context context) {
    try {
      JSONObject report = new JSONObject().put("type", "msg_status").put("msg_id", messageId).put("code", code)
          .put("time", System.currentTimeMillis() / 1000L);
      if (data != null) {
        report.put("data", data);
      }
      ReportSender.send(context, report);
    } catch (JSONException e) {
    }
  }

  /** True after the push service was stopped (message 1001) and until it is started again. */
  static boolean isPushStopped(Context context) {
    return PrefsUtil.getLong(context, PrefsUtil.KEY_STOPPED_AT, 0L) != 0L;
  }

  /** Sends one report to the report host off the caller's thread. */
  public static void sendReport(String target, byte[] payload) {
    reportExecutor.execute(new UdpSendTask(target, payload));
  }

  /** Keeps a tag/alias request until it is answered or times out (message 1006 to the service). */
  static void addTagAliasResult(PushService service, int sequence, TagAliasResult result) {
    tagAliasResults.put(sequence, result);
    service.handler.sendMessageDelayed(Message.obtain(service.handler, 1006, sequence), TAG_ALIAS_TIMEOUT);
  }

  static TagAliasResult getTagAliasResult(int sequence) {
    return tagAliasResults.get(sequence);
  }

  static void removeTagAliasResult(int sequence) {
    tagAliasResults.remove(sequence);
  }
}
