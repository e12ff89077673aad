package cn.jpush.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.jpush.android.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Builds report JSON and reads the push server's binary reply header (big-endian: length u16 at 0, command u16 at 2). */
public final class JsonBuilder {
  private JsonBuilder() {
  }

  /** True when the saved registration was made for another app key. */
  public static boolean needsRegistration(Context context) {
    return !AppConfig.appKey.equals(PrefsUtil.getString(context, PrefsUtil.KEY_APP_KEY));
  }

  public static String describeRegistration(Context context) {
    return "uid " + PrefsUtil.getLong(context, PrefsUtil.KEY_USER_ID, 0L) + ", app key " + PrefsUtil.getString(context, PrefsUtil.KEY_APP_KEY);
  }

  public static String getStatsPrefix(Context context) {
    return context.getPackageName();
  }

  /** Login stats are kept per day. */
  public static String getStatsSuffix() {
    return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
  }

  public static int readLength(byte[] packet) {
    return ((packet[0] & 255) << 8) | (packet[1] & 255);
  }

  public static int readCommand(byte[] packet) {
    return ((packet[2] & 255) << 8) | (packet[3] & 255);
  }

  /** Data of a download failure report. */
  public static String build(Context context, String title) {
    try {
      return new JSONObject().put("title", title).put("package", context.getPackageName()).toString();
    } catch (JSONException e) {
      return "";
    }
  }

  /** A report of the given type, or null when there is nothing to report. */
  public static JSONObject buildReport(String type, JSONArray items) {
    if (items == null || items.length() == 0) {
      return null;
    }
    try {
      return new JSONObject().put("type", type).put("items", items).put("time", System.currentTimeMillis() / 1000L);
    } catch (JSONException e) {
      return null;
    }
  }

  public static JSONObject collectAppInfo(Context context) throws JSONException {
    JSONObject info = new JSONObject().put("package", context.getPackageName());
    try {
      PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      info.put("version_name", pkg.versionName).put("version_code", pkg.versionCode);
    } catch (PackageManager.NameNotFoundException e) {
    }
    return info;
  }

  public static JSONObject collectSystemInfo() throws JSONException {
    return new JSONObject().put("os", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT).put("model", Build.MODEL)
        .put("manufacturer", Build.MANUFACTURER);
  }
}
