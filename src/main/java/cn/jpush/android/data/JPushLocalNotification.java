package cn.jpush.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/** A notification the app asks to show at a given time (kept by NotificationScheduler). */
public class JPushLocalNotification {
  private final long notificationId;
  private final long broadcastTime;
  private final JSONObject content;

  /** broadcastTime is in epoch milliseconds. */
  public JPushLocalNotification(long notificationId, long broadcastTime, JSONObject content) {
    this.notificationId = notificationId;
    this.broadcastTime = broadcastTime;
    this.content = content;
  }

  public long getNotificationId() {
    return notificationId;
  }

  public long getBroadcastTime() {
    return broadcastTime;
  }

  /** The text stored and later broadcast. */
  public String toJSON() {
    try {
      return new JSONObject().put("id", notificationId).put("broadcastTime", broadcastTime).put("content", content).toString();
    } catch (JSONException e) {
      return null;
    }
  }
}
