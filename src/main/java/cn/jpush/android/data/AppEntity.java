package cn.jpush.android.data;

/** A message that offers an app to download. */
public class AppEntity extends MessageEntity {
  public String downloadPath;
  public boolean installed;
  public String appPackageName;
  public int appVersion;

  public AppEntity() {
    type = TYPE_APP;
  }
}
