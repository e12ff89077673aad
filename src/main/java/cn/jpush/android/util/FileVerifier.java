package cn.jpush.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Checks a downloaded file against the MD5 its message gave. */
public final class FileVerifier {
  private FileVerifier() {
  }

  /**
   * True if the file's MD5 equals md5 (hex, any case). A message without an MD5 (null or "") has nothing to check,
   * so its file passes: the downloader has already compared the length.
   */
  public static boolean verify(String md5, File file) {
    if (md5 == null || md5.isEmpty()) {
      return true;
    }
    try (InputStream in = new FileInputStream(file)) {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1;) {
        digest.update(buffer, 0, n);
      }
      return String.format("%032x", new BigInteger(1, digest.digest())).equalsIgnoreCase(md5);
    } catch (IOException | NoSuchAlgorithmException e) {
      return false;
    }
  }
}
