package cn.jpush.android.data;

/** A message that brings a media file. */
public class MediaEntity extends MessageEntity {
  public String mediaPath;

  public MediaEntity() {
    type = TYPE_MEDIA;
  }
}
