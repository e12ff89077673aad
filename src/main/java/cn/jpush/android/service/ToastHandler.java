package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class ToastHandler extends Handler {
  final DownloadService service;
  private Context context;

  public ToastHandler(DownloadService service, Context context) {
    super(context.getMainLooper());
    this.service = service;
    this.context = context;
  }

  @Override
  public final void handleMessage(Message message) {
    super.handleMessage(message);
    Toast.makeText(this.context, ToastHandler.strings, Toast.LENGTH_LONG).show();
  }

  private static final String strings;
  static {
    // Each character is XOR-ed with a repeating five-character key
    char[] chars = "".toCharArray();
    int n = chars.length;
    int i = 0;
    if (n > 0) do {
      chars[i] = (char)(chars[i] ^ "P\\\u0006*N".charAt(i % 5));
      ++i;
    } while (n > i);
    strings = new String(chars).intern();
  }
}
