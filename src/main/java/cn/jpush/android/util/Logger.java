/*
 * Thin static wrapper over android.util.Log, where each public method passes a priority, a tag and
 * optional text to one private log method. That method fills in the missing parts before it
 * prints.
 */
package cn.jpush.android.util;

import android.util.Log;

/** Log wrapper of the push part. The no-argument forms log the caller's place, as their callers pass no text. */
public final class Logger {
  private static final String TAG = "PushSDK";

  private Logger() {
  }

  public static void trace() { log(Log.VERBOSE, TAG, null); }

  public static void verbose() { log(Log.VERBOSE, TAG, null); }

  public static void debug() { log(Log.DEBUG, TAG, null); }

  public static void info() { log(Log.INFO, TAG, null); }

  public static void warn() { log(Log.WARN, TAG, null); }

  public static void error() { log(Log.ERROR, TAG, null); }

  public static void protocolError() { log(Log.ERROR, TAG, "protocol error"); }

  public static void ioError() { log(Log.ERROR, TAG, "I/O error"); }

  public static void downloadError() { log(Log.ERROR, TAG, "download error"); }

  public static void info(String tag, String msg) { log(Log.INFO, tag, msg); }

  public static void warn(String tag, String msg) { log(Log.WARN, tag, msg); }

  public static void error(String tag, String msg) { log(Log.ERROR, tag, msg); }

  private static void log(int priority, String tag, String msg) {
    if (msg == null) {
      // Frame 0 is log, frame 1 is the public wrapper and frame 2 is that wrapper's caller. The
      // right place is found only while every public method calls log directly, so adding a layer
      // in between would report the wrong frame.
      StackTraceElement caller = new Throwable().getStackTrace()[2];
      msg = caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber();
    }
    // A null or empty tag from the two-argument forms falls back to PushSDK.
    Log.println(priority, tag == null || tag.isEmpty() ? TAG : tag, msg);
  }
}
