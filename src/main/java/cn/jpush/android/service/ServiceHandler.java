/*
 * Handler whose messages each cancel one notification, using the message's what field as the
 * notification id and the download service as context.
 */
package cn.jpush.android.service;

import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.NotificationHelper;

final class ServiceHandler extends Handler {
  final DownloadService service;

  ServiceHandler(DownloadService service) {
    this.service = service;
  }

  @Override
  public final void handleMessage(Message msg) {
    super.handleMessage(msg);
    NotificationHelper.cancelNotification(this.service, msg.what);
  }
}
