package cn.jpush.android.api;

/** Result codes given to TagAliasCallback. */
public final class ErrorCode {
  public static final int TIMEOUT = 6;

  private ErrorCode() {
  }
}
