/*
 * Plain holder of one local notification row; its fields are package-private so that
 * LocalNotificationDBHelper.fillRecord can set them directly, and the getters give others
 * read-only access.
 */
package cn.jpush.android.data;

/** One row of the local notification table; filled by LocalNotificationDBHelper.fillRecord. */
public class LocalNotificationRecord {
  /**
   * -1 means no row has been read.
   */
  long id = -1;
  int pendingCount;
  int cancelState;
  String content;
  long broadcastTime;
  long addTime;

  public long getId() {
    return id;
  }

  public int getPendingCount() {
    return pendingCount;
  }

  public int getCancelState() {
    return cancelState;
  }

  public String getContent() {
    return content;
  }

  public long getBroadcastTime() {
    return broadcastTime;
  }

  public long getAddTime() {
    return addTime;
  }
}
