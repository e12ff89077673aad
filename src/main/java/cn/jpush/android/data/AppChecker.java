package cn.jpush.android.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Tells whether an app is already installed. */
public final class AppChecker {
  private AppChecker() {
  }

  /** True if the package is installed with at least this version code. */
  public static boolean isInstalled(String packageName, int versionCode, Context context) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
      return info.versionCode >= versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
