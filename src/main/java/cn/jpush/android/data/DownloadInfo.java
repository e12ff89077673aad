package cn.jpush.android.data;

/** One file to download: where from, its MD5, the name to keep it under and where to keep it. */
public class DownloadInfo {
  /** Where the file goes: the app's storage dir, the external cache dir, or a dir of its own under the storage dir. */
  public static final int INTERNAL = 0, EXTERNAL = 1, CUSTOM_DIR = 2;

  private final String url;
  private final String md5;
  private final int storage;
  public String fileName;
  /** Attempts left; -1 = computed from the file's size once it is known. */
  public int retryCount = -1;

  public DownloadInfo(String url, String md5, String fileName, int storage) {
    this.url = url;
    this.md5 = md5;
    this.fileName = fileName;
    this.storage = storage;
  }

  public String getUrl() {
    return url;
  }

  public String getMd5() {
    return md5;
  }

  public boolean isInternal() {
    return storage == INTERNAL;
  }

  public boolean isExternal() {
    return storage == EXTERNAL;
  }

  public boolean isCustomDir() {
    return storage == CUSTOM_DIR;
  }
}
