package cn.jpush.android.util;

import android.content.Context;

import cn.jpush.android.AppConfig;
import cn.jpush.android.service.ServiceInterface;

import org.json.JSONObject;

/** Sends a report over the report channel; its "type" names the UDP target. */
public final class ReportSender {
  private ReportSender() {
  }

  public static void send(Context context, JSONObject report) {
    AppConfig.appContext = context.getApplicationContext();
    ServiceInterface.sendReport(report.optString("type"), report.toString().getBytes());
  }
}
