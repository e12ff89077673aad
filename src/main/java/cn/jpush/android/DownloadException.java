package cn.jpush.android;

/** A download that cannot go on (bad answer or length from the server). */
public class DownloadException extends Exception {
  public DownloadException(String message) {
    super(message);
  }
}
