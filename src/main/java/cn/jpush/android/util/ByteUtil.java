package cn.jpush.android.util;

public final class ByteUtil {
  private ByteUtil() {
  }

  /** The low n bytes of value, big-endian. */
  public static byte[] toBytes(int value, int n) {
    byte[] bytes = new byte[n];
    for (int i = n - 1; i >= 0; i--, value >>>= 8) {
      bytes[i] = (byte) value;
    }
    return bytes;
  }
}
