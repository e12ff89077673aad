/*
 * Sets the service's resuming flag to true, runs a connection reset and then resumeConnection, and
 * clears the flag once both calls return.
 */
package cn.jpush.android.service;

import cn.jpush.android.util.Logger;

final class ResumeTask implements Runnable {
  final PushService service;

  ResumeTask(PushService service) {
    this.service = service;
  }

  @Override
  public final void run() {
    this.service.resuming = true;
    this.service.resetConnection(false, true, true);
    Logger.trace();
    this.service.resumeConnection();
    this.service.resuming = false;
  }
}
