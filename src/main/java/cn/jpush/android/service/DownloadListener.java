package cn.jpush.android.service;

/** What FileDownloader tells of a download. */
public interface DownloadListener {
  /** The download ended without the file: 1 cancelled, 2 gave up, 3 not found. */
  void onComplete(int code);

  void onProgress(long done, long total);

  /** The file is at path; alreadyOnDisk when a complete file was found before downloading. */
  void onDownloadFinished(String path, boolean alreadyOnDisk);
}
