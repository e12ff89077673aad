/*
 * Turns FileDownloader's callbacks for the entity that DownloadService is currently handling into
 * entity flags, reports and notification changes. On a final failure it marks the entity as failed
 * and reports 1011 and then 1022 with JSON data. On success it stores the path according to the
 * entity's type, reports 1001, 1003, 1004 or 1013, and either hands the notification to the
 * service's completion handler or lets handleDownloadSuccess show the result. silent suppresses
 * progress notifications.
 */
package cn.jpush.android.service;

import cn.jpush.android.data.AppChecker;
import cn.jpush.android.data.AppEntity;
import cn.jpush.android.data.MediaEntity;
import cn.jpush.android.util.JsonBuilder;
import cn.jpush.android.util.Logger;

final class DownloadServiceListener implements DownloadListener {
  final DownloadService service;
  final boolean silent;
  final int taskId;

  DownloadServiceListener(DownloadService service, boolean silent, int taskId) {
    this.service = service;
    this.silent = silent;
    this.taskId = taskId;
  }

  @Override
  public final void onComplete(int code) {
    // The progress notification is removed in every case, a cancel included.
    this.service.notificationManager.cancel(this.taskId);
    if (FileDownloader.isFinalResult(code)) {
      this.service.entity.downloadFailed = true;
      // Only final results are reported: first 1011, then 1022 with data built from the service
      // and the title.
      ServiceInterface.reportAction(this.service.entity.messageId, 1011, this.service);
      String title = "";
      // Only app entities carry a title
      try {
        // For a non-app entity the cast fails, the exception is swallowed and the title stays
        // empty.
        title = ((AppEntity)this.service.entity).title;
      }
      catch (Exception e) {
      }
      ServiceInterface.reportActionWithData(this.service.entity.messageId, 1022, JsonBuilder.build(this.service, title), this.service);
    }
    this.service.entity.downloadEnded = true;
    // Removes the entity from downloadingEntities and toasts final failures.
    this.service.handleDownloadError(this.taskId, this.service.entity, code);
  }

  @Override
  public final void onProgress(long downloadedLength, long totalLength) {
    new StringBuilder(DownloadServiceListener.strings[2]).append((int)((float)downloadedLength / totalLength * 100.0f)).append(
        DownloadServiceListener.strings[1]).append(downloadedLength).append(DownloadServiceListener.strings[0]).append(totalLength).toString();
    Logger.trace();
    // silent is true for media downloads, which show no progress notification.
    if (!this.silent) {
      this.service.showProgress(this.service.entity, this.taskId, downloadedLength, totalLength);
    }
  }

  @Override
  public final void onDownloadFinished(String path, boolean alreadyOnDisk) {
    this.service.entity.downloadSucceeded = true;
    // The entity leaves the running list before the report, so it no longer counts as downloading.
    DownloadService.downloadingEntities.remove(this.service.entity);
    int newStatus = 1001;
    if (this.service.entity.isApp()) {
      ((AppEntity)this.service.entity).downloadPath = path;
      ((AppEntity)this.service.entity).installed = false;
      // installed is cleared first and set only if the package is on the device with at least the
      // offered version code; for example, offered version 5 with version 7 installed gives status
      // 1003.
      if (AppChecker.isInstalled(((AppEntity)this.service.entity).appPackageName, ((AppEntity)this.service.entity).appVersion, this.service)) {
        newStatus = 1003;
        ((AppEntity)this.service.entity).installed = true;
      }
    } else if (service.entity.isMedia()) {
      ((MediaEntity)this.service.entity).mediaPath = path;
      newStatus = 1004;
    } else if (this.service.entity.isFile()) {
      this.service.entity.filePath = path;
    }
    // alreadyOnDisk replaces the status in the report only: a media file found complete on disk
    // reports 1013, yet mediaPath is still set.
    int notifyCode = newStatus;
    if (alreadyOnDisk) {
      notifyCode = 1013;
    }
    ServiceInterface.reportAction(this.service.entity.messageId, notifyCode, this.service);

    // A file's notification stays and handleDownloadSuccess turns it into a result; for other
    // types, taskId goes to completionHandler after 500 ms.
    if (!this.service.entity.isFile()) {
      service.completionHandler.sendEmptyMessageDelayed(this.taskId, 500);
    }

    this.service.entity.downloadEnded = true;
    this.service.handleDownloadSuccess(this.service.entity);
  }

  /**
   * Three strings built once by the static block below and read by onProgress.
   */
  private static final String[] strings;
  static {
    String[] decoded = new String[3];

    //Decrypt strings
    String str = "";
    int flag = -1;
    String[] target = decoded;
    int index = 0;
    while (true) {
      // Each character is XOR-ed with a repeating five-character key
      char[] chars = str.toCharArray();
      int length = chars.length;
      int pos = 0;
      if (length > 0) do {
        chars[pos] = (char) (chars[pos] ^ "`41O<".charAt(pos % 5));
        ++pos;
      } while (length > pos);

      str = new String(chars);
      str = str.intern();

      if (flag == 1) break;

      if (flag != 0) {
        target[index] = str;
        str = "";
        target = decoded;
        index = 1;
        flag = 0;
      } else {
        target[index] = str;
        str = "";
        flag = 1;
        target = decoded;
        index = 2;
      }
    }

    target[index] = str;

    strings = decoded;
  }
}
