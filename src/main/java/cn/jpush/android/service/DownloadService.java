package cn.jpush.android.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.DownloadInfo;
import cn.jpush.android.data.MessageEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Downloads the file of an app, media or file message (Intent extra "entity", a MessageEntity) on its worker thread
 * through FileDownloader. Progress and results are notifications with the id taskId (from the message id).
 */
public class DownloadService extends IntentService {
  static final Collection<MessageEntity> downloadingEntities = Collections.synchronizedList(new ArrayList<MessageEntity>());
  static final Collection<DownloadInfo> pendingTasks = Collections.synchronizedList(new ArrayList<DownloadInfo>());
  /** Lengths of partly downloaded files by URL, kept for the process's life so that a later download resumes. */
  private static final Bundle resumeState = new Bundle();
  NotificationManager notificationManager;
  volatile MessageEntity entity;
  Handler completionHandler;
  private Handler toastHandler;

  public DownloadService() {
    super(DownloadService.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    completionHandler = new ServiceHandler(this);
    toastHandler = new ToastHandler(this, this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    entity = (MessageEntity) intent.getSerializableExtra("entity");
    int storage = entity.isApp() ? DownloadInfo.INTERNAL : entity.isMedia() ? DownloadInfo.CUSTOM_DIR : DownloadInfo.EXTERNAL;
    DownloadInfo info = new DownloadInfo(entity.url, entity.md5, entity.messageId, storage);
    downloadingEntities.add(entity);
    pendingTasks.add(info);
    // Media comes along with its message, so only app and file downloads show their progress
    new FileDownloader(this, info, resumeState, new DownloadServiceListener(this, entity.isMedia(), taskId(entity)), 0);
    pendingTasks.remove(info);
  }

  private static int taskId(MessageEntity entity) {
    return entity.messageId.hashCode();
  }

  void showProgress(MessageEntity entity, int taskId, long done, long total) {
    NotificationHelper.showNotification(this, taskId, entity.title, null, total > 0 ? (int) (done * 100 / total) : -1);
  }

  /** A file's progress notification turns into one that shows where the file is (completionHandler removes the others). */
  void handleDownloadSuccess(MessageEntity entity) {
    if (entity.isFile()) {
      NotificationHelper.showNotification(this, taskId(entity), entity.title, entity.filePath, null);
    }
  }

  /** code: 1 cancelled, 2 failed, 3 not found; a failure for good is toasted. */
  void handleDownloadError(int taskId, MessageEntity entity, int code) {
    downloadingEntities.remove(entity);
    if (FileDownloader.isFinalResult(code)) {
      toastHandler.sendEmptyMessage(taskId);
    }
  }
}
