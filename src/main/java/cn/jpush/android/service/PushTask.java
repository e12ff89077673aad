/*
 * Runnable that, when run, passes one received message and the service's application context to
 * ServiceInterface.processMessage.
 */
package cn.jpush.android.service;

import cn.jpush.android.data.MessageEntity;

final class PushTask implements Runnable {
  final PushService service;
  final MessageEntity data;

  PushTask(PushService pushService, MessageEntity receivedData) {
    this.service = pushService;
    this.data = receivedData;
  }

  @Override
  public final void run() {
    ServiceInterface.processMessage(this.service.getApplicationContext(), this.data);
  }
}
