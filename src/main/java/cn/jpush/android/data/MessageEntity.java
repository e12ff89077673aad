/*
 * Data of one push message plus the state of its download, typed by one of the four type constants
 * that subclasses and PushService.processPush set; it is Serializable so it can travel as an
 * Intent extra.
 */
package cn.jpush.android.data;

import java.io.Serializable;

/** One received push message. */
public class MessageEntity implements Serializable {
  public static final int TYPE_MESSAGE = 0;
  public static final int TYPE_APP = 1;
  public static final int TYPE_MEDIA = 2;
  public static final int TYPE_FILE = 3;

  public String messageId;
  public int type;
  public String title;
  public String content;
  /** Where its file, app or media is downloaded from. */
  public String url;
  public String md5;
  public String filePath;
  /**
   * Set by DownloadServiceListener: downloadEnded is set after either outcome, and downloadFailed
   * or downloadSucceeded tells which one it was.
   */
  public boolean downloadFailed;
  public boolean downloadEnded;
  public boolean downloadSucceeded;

  public boolean isApp() {
    return type == TYPE_APP;
  }

  public boolean isMedia() {
    return type == TYPE_MEDIA;
  }

  public boolean isFile() {
    return type == TYPE_FILE;
  }
}
