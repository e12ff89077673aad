package cn.jpush.android;

import android.content.Context;

/** Process-wide settings of the push part, set by PushService when it starts. */
public class AppConfig {
  public static Context appContext;
  /** The host app's key, from its manifest meta-data. */
  public static String appKey = "";
  public static boolean registered;
  public static boolean collectEnabled;
}
