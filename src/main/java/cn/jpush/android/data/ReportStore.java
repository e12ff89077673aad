/*
 * Appends each unsent report to a JSON array kept in shared preferences under the target's name.
 */
package cn.jpush.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/** Keeps the reports that could not be sent, per target. */
public final class ReportStore {
  private ReportStore() {
  }

  /**
   * synchronized makes the read, append and write one step within the process, so two saves cannot
   * drop each other's entry; unparsable stored text is replaced by a new array that holds only the
   * new report.
   */
  public static synchronized void save(Context context, String target, String content) {
    SharedPreferences prefs = context.getSharedPreferences("push_reports", Context.MODE_PRIVATE);
    JSONArray kept;
    try {
      kept = new JSONArray(prefs.getString(target, "[]"));
    } catch (JSONException e) {
      kept = new JSONArray();
    }
    prefs.edit().putString(target, kept.put(content).toString()).commit();
  }
}
