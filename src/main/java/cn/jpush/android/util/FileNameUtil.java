package cn.jpush.android.util;

import android.net.Uri;

/** File names taken from URLs. */
public final class FileNameUtil {
  private FileNameUtil() {
  }

  /** The last segment of the url's path ("" if it has none). */
  public static String getFileName(String url) {
    String path = Uri.parse(url).getPath();
    return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
  }
}
