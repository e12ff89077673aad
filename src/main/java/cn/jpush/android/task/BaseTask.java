package cn.jpush.android.task;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;

import cn.jpush.android.util.JsonBuilder;
import cn.jpush.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** A report task for one action; run() uploads its reports. The net/phone flags are taken but not used. */
public abstract class BaseTask implements Runnable {
  protected final Context context;
  protected String action;

  protected BaseTask(Context context, String action, boolean enableNet, boolean enablePhone) {
    this.context = context;
    this.action = action;
  }

  @Override
  public void run() {
    uploadReports();
  }

  public abstract void uploadReports();

  /** The installed packages, one {"pkg": name} each. */
  protected JSONArray getSchemeInfo() {
    JSONArray list = new JSONArray();
    for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
      list.put(entry(info.packageName));
    }
    return list;
  }

  /** The running processes, one {"pkg": name} each. */
  protected JSONArray getExitList() {
    JSONArray list = new JSONArray();
    List<ActivityManager.RunningAppProcessInfo> processes =
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
    if (processes != null) {
      for (ActivityManager.RunningAppProcessInfo process : processes) {
        list.put(entry(process.processName));
      }
    }
    return list;
  }

  /** The device's system info as JSON text. */
  protected String getOnceInfo() {
    try {
      return JsonBuilder.collectSystemInfo().toString();
    } catch (JSONException e) {
      return "";
    }
  }

  protected void finish() {
    Logger.debug();
  }

  private static JSONObject entry(String name) {
    JSONObject entry = new JSONObject();
    try {
      entry.put("pkg", name);
    } catch (JSONException e) {
    }
    return entry;
  }
}
