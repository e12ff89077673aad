/* Stand-in push server for the push SDK (PushProtocol's TCP frames): registers devices, answers logins, sends queued messages. */

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Usage: java stubs/server/PushServer.java PORT (0 = any free port; the port is printed). Listens on 127.0.0.1.
 * Each line typed on standard input is a message, JSON: msg_id, type (0 notification, 1 app, 2 media, 3 file), title,
 * content, url, md5, and for an app package and version. It is queued and sent
 * to every logged-in device, or to the next one that logs in. Frames: 20-byte header (u16 length, u16 command 1 register /
 * 2 login / 3 message, u64 user id, 8 zero bytes) + body; strings are u16 length + UTF-8; replies begin with a u16 status.
 */
public class PushServer {
  static final Map<Long, String> devices = new ConcurrentHashMap<>();
  static final List<OutputStream> online = new CopyOnWriteArrayList<>();
  static final Queue<String> queue = new ArrayDeque<>();
  static final SecureRandom random = new SecureRandom();
  static long nextUid = 1000;

  public static void main(String[] args) throws IOException {
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    System.out.println("LISTEN " + server.getLocalPort());
    Thread input = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) {
          if (!line.isBlank()) {
            queue(line.trim());
          }
        }
      } catch (IOException e) {
        System.out.println("STDIN " + e);
      }
    });
    input.setDaemon(true);
    input.start();
    while (true) {
      Socket socket = server.accept();
      new Thread(() -> serve(socket)).start();
    }
  }

  static synchronized void queue(String message) {
    queue.add(message);
    if (!online.isEmpty()) {
      flush();
    }
  }

  static synchronized void flush() {
    for (String message; (message = queue.poll()) != null; ) {
      byte[] body = message.getBytes(StandardCharsets.UTF_8);
      for (OutputStream out : online) {
        try {
          out.write(frame(3, 0, body));
          out.flush();
          System.out.println("SENT " + message);
        } catch (IOException e) {
          online.remove(out);
        }
      }
    }
  }

  static void serve(Socket socket) {
    System.out.println("CONNECT " + socket.getRemoteSocketAddress());
    OutputStream out = null;
    try (socket) {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      out = socket.getOutputStream();
      while (true) {
        byte[] header = new byte[20];
        in.readFully(header);
        ByteBuffer h = ByteBuffer.wrap(header);
        int length = h.getShort(0) & 0xffff;
        int command = h.getShort(2) & 0xffff;
        long uid = h.getLong(4);
        byte[] rest = new byte[Math.max(0, length - 20)];
        in.readFully(rest);
        ByteBuffer body = ByteBuffer.wrap(rest);
        if (command == 1) {
          String appKey = string(body);
          String pkg = string(body);
          int status = appKey.isEmpty() ? 1 : 0;
          long newUid = 0;
          String password = "";
          if (status == 0) {
            synchronized (PushServer.class) {
              newUid = nextUid++;
            }
            password = HexFormat.of().formatHex(random.generateSeed(8));
            devices.put(newUid, password);
          }
          System.out.println("REGISTER appKey=" + appKey + " package=" + pkg + " -> status=" + status + " uid=" + newUid);
          byte[] pwd = password.getBytes(StandardCharsets.UTF_8);
          out.write(frame(1, 0, ByteBuffer.allocate(12 + pwd.length).putShort((short) status).putLong(newUid)
              .putShort((short) pwd.length).put(pwd).array()));
        } else if (command == 2) {
          int version = body.getInt();
          String appKey = string(body);
          String hash = string(body);
          String password = devices.get(uid);
          int status = password != null && hashMatches(password, hash) ? 0 : 2;
          System.out.println("LOGIN uid=" + uid + " appKey=" + appKey + " version=" + version + " -> status=" + status);
          byte[] extra = ("uid " + uid).getBytes(StandardCharsets.UTF_8);
          out.write(frame(2, uid, ByteBuffer.allocate(14 + extra.length).putShort((short) status).putInt(random.nextInt())
              .putShort((short) 0).putShort((short) extra.length).put(extra)
              .putInt((int) (System.currentTimeMillis() / 1000L)).array()));
          if (status == 0) {
            online.add(out);
            flush();
          }
        } else {
          System.out.println("UNKNOWN command=" + command + " length=" + length);
        }
        out.flush();
      }
    } catch (IOException e) {
      System.out.println("CLOSED " + socket.getRemoteSocketAddress() + " " + e);
    } finally {
      online.remove(out);
    }
  }

  static String string(ByteBuffer body) {
    byte[] bytes = new byte[body.getShort() & 0xffff];
    body.get(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /** The client sends a hex digest of the password; its length tells the algorithm. */
  static boolean hashMatches(String password, String hash) {
    String algorithm = hash.length() == 32 ? "MD5" : hash.length() == 40 ? "SHA-1" : "SHA-256";
    try {
      byte[] digest = MessageDigest.getInstance(algorithm).digest(password.getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(digest).equalsIgnoreCase(hash);
    } catch (Exception e) {
      return false;
    }
  }

  static byte[] frame(int command, long uid, byte[] body) {
    return ByteBuffer.allocate(20 + body.length).putShort((short) (20 + body.length)).putShort((short) command).putLong(uid)
        .putLong(0L).put(body).array();
  }
}
