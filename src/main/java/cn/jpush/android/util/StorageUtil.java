package cn.jpush.android.util;

import android.content.Context;

import java.io.File;

/** Directories downloads are kept in. */
public final class StorageUtil {
  private StorageUtil() {
  }

  /** The app's own files dir. */
  public static String getStorageDir(Context context) {
    return context.getFilesDir().getPath();
  }

  /** The app's external cache dir, or null when there is no external storage. */
  public static String getCacheDir(Context context) {
    File dir = context.getExternalCacheDir();
    return dir == null ? null : dir.getPath();
  }

  /** A sub-directory of the storage dir. */
  public static String getStorageDir(Context context, String sub) {
    return new File(getStorageDir(context), sub).getPath();
  }
}
