/*
 * Reads and writes single long and string values in one private SharedPreferences file,
 * push_prefs. Callers name values through the key constants here, so changing a constant's text
 * makes earlier saved values unreachable.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The push part's saved values. */
public final class PrefsUtil {
  public static final String KEY_USER_ID = "user_id";
  public static final String KEY_PASSWORD = "password";
  public static final String KEY_APP_KEY = "registered_app_key";
  public static final String KEY_STOPPED_AT = "stopped_at";
  public static final String KEY_LAST_ACTIVITY = "last_activity";

  private PrefsUtil() {
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("push_prefs", Context.MODE_PRIVATE);
  }

  public static void putLong(Context context, String key, long value) {
    // commit writes synchronously, so the value is stored when this returns, at the cost of
    // blocking the calling thread.
    prefs(context).edit().putLong(key, value).commit();
  }

  public static long getLong(Context context, String key, long defValue) {
    return prefs(context).getLong(key, defValue);
  }

  public static void putString(Context context, String key, String value) {
    prefs(context).edit().putString(key, value).commit();
  }

  public static String getString(Context context, String key) {
    // Returns null, not an empty string, when the key was never saved.
    return prefs(context).getString(key, null);
  }
}
