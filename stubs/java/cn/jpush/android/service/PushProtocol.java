/* Stand-in for the native push connection library: the same static calls in Java over TCP (stubs/server/PushServer.java). */
package cn.jpush.android.service;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Frames (big-endian): a 20-byte header (u16 total length, u16 command, u64 user id, 8 bytes zero) and a body.
 * Strings in a body are u16 length + UTF-8. Replies start their body with a u16 status, 0 = ok.
 */
final class PushProtocol {
  static final int CMD_REGISTER = 1;
  static final int CMD_LOGIN = 2;
  static final int CMD_PUSH = 3;
  static final int HEADER = 20;
  private static final AtomicInteger nextHandle = new AtomicInteger(1);
  private static final Map<Integer, Socket> sockets = new ConcurrentHashMap<Integer, Socket>();
  private static final Map<Integer, String> errors = new ConcurrentHashMap<Integer, String>();

  private PushProtocol() {
  }

  static int InitConn() {
    int conn = nextHandle.getAndIncrement();
    sockets.put(conn, new Socket());
    return conn;
  }

  static int Close(int conn) {
    Socket socket = sockets.remove(conn);
    errors.remove(conn);
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
    }
    return 0;
  }

  static int Connect(int conn, String host, int port) {
    try {
      sockets.get(conn).connect(new InetSocketAddress(host, port), 10000);
      return 0;
    } catch (Exception e) {
      return fail(conn, e);
    }
  }

  /** Registers the app's device; the reply body: status, u64 user id, password. */
  static int Register(int conn, byte[] resp, String appKey, String packageName) {
    return exchange(conn, CMD_REGISTER, 0L, resp, appKey, packageName, null);
  }

  /** Logs in; the reply body: status, u32 session, u16 flags, u16 L, L bytes of text, u32 server time. */
  static int LogPushWithBack(int conn, byte[] resp, long userId, String pwdHash, String appKey, int version) {
    return exchange(conn, CMD_LOGIN, userId, resp, appKey, pwdHash, version);
  }

  /** Reads one frame into buf: its length, -994 when nothing came within timeout seconds, -1 when the connection is lost. */
  static int RecvPush(int conn, byte[] buf, int timeout) {
    try {
      Socket socket = sockets.get(conn);
      socket.setSoTimeout(timeout * 1000);
      return readFrame(socket.getInputStream(), buf);
    } catch (SocketTimeoutException e) {
      return -994;
    } catch (Exception e) {
      return fail(conn, e);
    }
  }

  static String GetEsg(int conn) {
    String error = errors.get(conn);
    return error == null ? "" : error;
  }

  private static int exchange(int conn, int command, long userId, byte[] resp, String first, String second, Integer version) {
    try {
      Socket socket = sockets.get(conn);
      byte[] a = first.getBytes(StandardCharsets.UTF_8);
      byte[] b = second.getBytes(StandardCharsets.UTF_8);
      int length = HEADER + (version == null ? 0 : 4) + 4 + a.length + b.length;
      ByteBuffer out = ByteBuffer.allocate(length).putShort((short) length).putShort((short) command).putLong(userId).putLong(0L);
      if (version != null) {
        out.putInt(version);
      }
      out.putShort((short) a.length).put(a).putShort((short) b.length).put(b);
      socket.getOutputStream().write(out.array());
      socket.setSoTimeout(10000);
      readFrame(socket.getInputStream(), resp);
      if ((((resp[2] & 255) << 8) | (resp[3] & 255)) != command) {
        errors.put(conn, "unexpected reply");
        return -1;
      }
      return ((resp[HEADER] & 255) << 8) | (resp[HEADER + 1] & 255);
    } catch (Exception e) {
      return fail(conn, e);
    }
  }

  private static int readFrame(InputStream in, byte[] buf) throws IOException {
    DataInputStream data = new DataInputStream(in);
    byte[] frame = new byte[HEADER];
    data.readFully(frame);
    int length = ((frame[0] & 255) << 8) | (frame[1] & 255);
    byte[] all = new byte[Math.max(length, HEADER)];
    System.arraycopy(frame, 0, all, 0, HEADER);
    data.readFully(all, HEADER, all.length - HEADER);
    int n = Math.min(all.length, buf.length);
    System.arraycopy(all, 0, buf, 0, n);
    return n;
  }

  private static int fail(int conn, Exception e) {
    errors.put(conn, String.valueOf(e));
    return -1;
  }
}
