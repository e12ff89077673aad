package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Tells the listener of a running download's progress every 2 s (message 0), until FileDownloader removes it. */
final class DownloadHandler extends Handler {
  private final FileDownloader downloader;
  private final DownloadListener listener;

  DownloadHandler(FileDownloader downloader, Looper looper, DownloadListener listener) {
    super(looper);
    this.downloader = downloader;
    this.listener = listener;
  }

  @Override
  public void handleMessage(Message msg) {
    if (msg.what == 0) {
      listener.onProgress(downloader.downloadedBytes, downloader.totalBytes);
      sendEmptyMessageDelayed(0, 2000);
    }
  }
}
