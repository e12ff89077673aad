/*
 * Runs the push connection as an Android service. onCreate copies the manifest settings into
 * AppConfig, ServiceInterface and its own fields, reschedules stored local notifications, and
 * starts a single-thread executor plus a HandlerThread, waiting until that thread's
 * PushMessageHandler exists. A start command with an action runs PushReporter on the executor; one
 * without an action runs ResumeTask when no worker is alive. resumeConnection starts a
 * PushConnectThread after the previous one ends, and a closed connection schedules
 * resumeConnection on the handler after RECONNECT_DELAY unless stopped is set. The static fields
 * carry login and server-time state across worker threads and are shared with other classes of the
 * package.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import cn.jpush.android.AppConfig;
import cn.jpush.android.data.AppEntity;
import cn.jpush.android.data.MediaEntity;
import cn.jpush.android.data.MessageEntity;
import cn.jpush.android.util.JsonBuilder;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PrefsUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the connection to the push server on its worker thread (PushConnectThread) and handles what arrives.
 * Settings, from the host app's manifest meta-data: PUSH_APPKEY, PUSH_HOST, PUSH_PORT, PUSH_REPORT_HOST, PUSH_REPORT_PORT,
 * PUSH_COLLECT. Started with an action, it runs the reports of that action instead.
 */
public class PushService extends Service {
  private static final String TAG = "PushService";
  static final long RECONNECT_DELAY = 5000L;

  static int reconnectAttempts;
  static boolean registrationLoaded;
  static long userId;
  static String password;
  static boolean trackActivity;
  static long serverTime;
  static long serverTimeReceivedAt;
  static boolean reportAllowed;
  static long reportIndexBase;
  static long reportIndexTime;
  static String lastExitListKey;
  static String lastSchemeInfo;
  static String lastOnceInfo;

  /**
   * Handle from PushProtocol; 0 means no open connection, and Close's return value is stored back
   * into it.
   */
  volatile int connection;
  byte[] recvBuffer;
  /**
   * The one thread that owns the connection; only it schedules a reconnect when the connection
   * closes.
   */
  volatile Thread workerThread;
  volatile boolean resuming;
  InetAddress[] resolvedAddresses;
  boolean addressesResolved;
  InetAddress resolvedAddress;
  PushMessageHandler handler;
  private HandlerThread handlerThread;
  private ExecutorService executor;
  private String host;
  private int port;
  private volatile boolean connected;
  private volatile boolean stopped;
  /**
   * A single Runnable instance, so removeCallbacks can cancel a pending reconnect.
   */
  final Runnable reconnect = new Runnable() {
    @Override
    public void run() {
      resumeConnection();
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    AppConfig.appContext = getApplicationContext();
    Bundle meta = null;
    try {
      meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
    } catch (PackageManager.NameNotFoundException e) {
    }
    // A missing meta-data Bundle becomes an empty one, so the lookups below return their defaults:
    // empty app key, false, null host and port 0.
    if (meta == null) {
      meta = new Bundle();
    }
    AppConfig.appKey = meta.getString("PUSH_APPKEY", "");
    AppConfig.collectEnabled = meta.getBoolean("PUSH_COLLECT");
    host = meta.getString("PUSH_HOST");
    port = meta.getInt("PUSH_PORT");
    ServiceInterface.udpHost = ServiceInterface.secondaryUdpHost = meta.getString("PUSH_REPORT_HOST");
    ServiceInterface.udpPort = ServiceInterface.secondaryUdpPort = meta.getInt("PUSH_REPORT_PORT");
    // Reports stay off unless PUSH_REPORT_PORT is set to a non-zero port.
    reportAllowed = ServiceInterface.udpPort != 0;
    recvBuffer = new byte[8192];
    // local notifications stored before a restart: send the due ones, schedule the upcoming
    NotificationScheduler.getInstance(this).submitReschedule(this);
    executor = Executors.newSingleThreadExecutor();
    handlerThread = new HandlerThread(TAG);
    handlerThread.start();
    // PushMessageHandler binds to the Looper of the thread that creates it
    final CountDownLatch created = new CountDownLatch(1);
    new Handler(handlerThread.getLooper()).post(new Runnable() {
      @Override
      public void run() {
        handler = new PushMessageHandler(PushService.this);
        created.countDown();
      }
    });
    try {
      created.await();
    } catch (InterruptedException e) {
      // Restores the interrupt flag and returns without waiting any longer.
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Clears stopped so that resumeConnection may start a worker again.
    stopped = false;
    // A stored stop time of 0 marks the service as running.
    PrefsUtil.putLong(this, PrefsUtil.KEY_STOPPED_AT, 0L);
    String action = intent == null ? null : intent.getAction();
    if (action != null) {
      executor.execute(new PushReporter(this, this, action, true, true));
    } else if (workerThread == null || !workerThread.isAlive()) {
      executor.execute(new ResumeTask(this));
    }
    // With START_STICKY, a system restart of the service delivers a null intent, which takes the
    // connect path.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    // shutdown comes first, while the handler thread still runs, so the pending reconnect is
    // removed and the worker interrupted before the threads stop.
    shutdown();
    handlerThread.quitSafely();
    executor.shutdown();
    super.onDestroy();
  }

  /** A new connection starts without the server time of the last one. */
  static void prepareConnection() {
    serverTime = 0L;
    serverTimeReceivedAt = 0L;
  }

  static boolean loadRegistration(Context context) {
    userId = PrefsUtil.getLong(context, PrefsUtil.KEY_USER_ID, 0L);
    password = PrefsUtil.getString(context, PrefsUtil.KEY_PASSWORD);
    return userId != 0L && password != null;
  }

  static String getNetworkTag() {
    ConnectivityManager manager = (ConnectivityManager) AppConfig.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    // The type name in lower case, so WIFI gives wifi; none when there is no manager or no active
    // network.
    return info == null ? "none" : info.getTypeName().toLowerCase(Locale.US);
  }

  static String dumpBytes(byte[] buf, int len) {
    StringBuilder hex = new StringBuilder();
    for (int i = 0; i < Math.min(len, buf.length); i++) {
      // & 255 turns the signed byte into 0..255, so -1 prints as ff; reading stops at the buffer's
      // end even when len is larger.
      hex.append(String.format("%02x", buf[i] & 255));
    }
    return hex.toString();
  }

  /** Mode on: the time of each login and push is recorded. */
  static void switchMode(PushService service, boolean on) {
    trackActivity = on;
  }

  static void restartConnection(PushService service) {
    service.executor.execute(new ResumeTask(service));
  }

  /** True while the tag/alias request of this sequence has no answer. */
  static boolean isPendingSequence(PushService service, int sequence) {
    return ServiceInterface.getTagAliasResult(sequence) != null;
  }

  void setConnected(boolean connected) {
    this.connected = connected;
  }

  /** Resolves the push host, then opens the connection; 0 when it is open. */
  int connect() {
    try {
      // Waits at most 10 s for the lookup; a timeout or failure is only logged, and
      // addressesResolved decides what follows.
      new DnsLookupTask(this, host, 0).execute().get(10, TimeUnit.SECONDS);
    } catch (Exception e) {
      Logger.warn(TAG, "lookup of " + host + " failed: " + e);
    }
    // addressesResolved is checked first, so resolvedAddresses is not read when the lookup never
    // set it; only the first address is used.
    if (!addressesResolved || resolvedAddresses.length == 0) {
      return -1;
    }
    int result = PushProtocol.Connect(connection, resolvedAddresses[0].getHostAddress(), port);
    Logger.info(TAG, "connect " + host + ":" + port + " = " + result + " " + PushProtocol.GetEsg(connection));
    return result;
  }

  /** Registers the device and keeps its user id and password; userId stays 0 when it fails. */
  void register() {
    // Cleared first so that any failure leaves userId at 0.
    userId = 0L;
    byte[] resp = new byte[128];
    int code = PushProtocol.Register(connection, resp, AppConfig.appKey, getPackageName());
    if (code != 0) {
      Logger.warn(TAG, "registration failed: " + code + " " + PushProtocol.GetEsg(connection));
      return;
    }
    ByteBuffer reply = ByteBuffer.wrap(resp);
    // Reply layout, big-endian: user id as an 8-byte long at offset 22, password length as an
    // unsigned short at 30, password bytes from 32; a length of 16 takes bytes 32 to 47.
    password = new String(resp, 32, reply.getShort(30) & 0xffff, StandardCharsets.UTF_8);
    userId = reply.getLong(22);
    PrefsUtil.putLong(this, PrefsUtil.KEY_USER_ID, userId);
    PrefsUtil.putString(this, PrefsUtil.KEY_PASSWORD, password);
    PrefsUtil.putString(this, PrefsUtil.KEY_APP_KEY, AppConfig.appKey);
    registrationLoaded = true;
    AppConfig.registered = true;
  }

  /** The server refused the saved registration: forget it, so that the next connection registers anew. */
  void onLoginRejected() {
    userId = 0L;
    password = null;
    registrationLoaded = false;
    AppConfig.registered = false;
    // Only the user id is cleared in the preferences; with it at 0, loadRegistration returns false
    // even though a password remains stored.
    PrefsUtil.putLong(this, PrefsUtil.KEY_USER_ID, 0L);
  }

  void scheduleReconnect(long delayMs) {
    // Removing first keeps at most one reconnect pending, and a new call moves it to the later
    // time.
    handler.removeCallbacks(reconnect);
    handler.postDelayed(reconnect, delayMs);
  }

  void resetRetryState(int attempts) {
    reconnectAttempts = attempts;
  }

  void recordActivity() {
    PrefsUtil.putLong(this, PrefsUtil.KEY_LAST_ACTIVITY, System.currentTimeMillis());
  }

  /** Reports are indexed by the server time of this login. */
  void afterLogin() {
    // Copies the values that prepareConnection zeroed before this connection, as they stand after
    // the login.
    reportIndexBase = serverTime;
    reportIndexTime = serverTimeReceivedAt;
  }

  void scheduleHeartbeat(int ms) {
    // Posts message 1002 to PushMessageHandler after ms milliseconds.
    handler.sendEmptyMessageDelayed(1002, ms);
  }

  void notifyStatus(int status, String message) {
    // Status 1 means connected; any other value marks the connection as down.
    setConnected(status == 1);
    Logger.info(TAG, "status " + status + " " + message);
  }

  /** Turns a received packet (header, JSON body) into a message and handles it on the service's thread. */
  void processPush(int length) {
    if (JsonBuilder.readCommand(recvBuffer) != PushProtocol.CMD_PUSH) {
      Logger.warn(TAG, "not a message: " + dumpBytes(recvBuffer, length));
      return;
    }
    try {
      // The JSON body follows the fixed header: the first HEADER bytes are skipped and length
      // minus HEADER bytes are decoded.
      JSONObject json = new JSONObject(new String(recvBuffer, PushProtocol.HEADER, length - PushProtocol.HEADER, StandardCharsets.UTF_8));
      int type = json.optInt("type");
      // Type 1 gives an AppEntity and 2 a MediaEntity; anything else, file type 3 included, gives
      // a plain MessageEntity, and missing string fields become empty.
      MessageEntity entity = type == MessageEntity.TYPE_APP ? new AppEntity()
          : type == MessageEntity.TYPE_MEDIA ? new MediaEntity() : new MessageEntity();
      entity.type = type;
      entity.messageId = json.optString("msg_id");
      entity.title = json.optString("title");
      entity.content = json.optString("content");
      entity.url = json.optString("url");
      entity.md5 = json.optString("md5");
      if (entity instanceof AppEntity) {
        ((AppEntity) entity).appPackageName = json.optString("package");
        ((AppEntity) entity).appVersion = json.optInt("version");
      }
      // The message is handled on the handler thread, not on the worker that received the packet.
      handler.post(new PushTask(this, entity));
    } catch (JSONException e) {
      Logger.warn(TAG, "bad message: " + e);
    }
  }

  /** The current worker closed its connection: unless stopped, connect again later. */
  void onConnectionClosed() {
    setConnected(false);
    // A worker that ends after a newer one has taken over no longer matches workerThread, so it
    // schedules nothing.
    if (!stopped && Thread.currentThread() == workerThread) {
      scheduleReconnect(RECONNECT_DELAY);
    }
  }

  void shutdown() {
    // Set before closing, so the ending worker does not schedule a reconnect.
    stopped = true;
    resetConnection(false, true, true);
  }

  void onStopped(int code, String message) {
    PrefsUtil.putLong(this, PrefsUtil.KEY_STOPPED_AT, System.currentTimeMillis());
    Logger.info(TAG, "stopped " + code + " " + message);
  }

  /** Interrupts the worker's wait; it then ends and the connection is made anew. */
  void wakeWorker() {
    workerThread.interrupt();
  }

  void resetConnection(boolean forgetRegistration, boolean closeConnection, boolean cancelReconnect) {
    if (forgetRegistration) {
      onLoginRejected();
    }
    if (cancelReconnect) {
      handler.removeCallbacks(reconnect);
    }
    if (closeConnection) {
      Thread worker = workerThread;
      if (worker != null) {
        // The interrupt ends the worker's wait before its connection handle is closed.
        worker.interrupt();
      }
      if (connection != 0) {
        connection = PushProtocol.Close(connection);
      }
      setConnected(false);
    }
  }

  /** Starts a new worker once the last one has ended. */
  synchronized void resumeConnection() {
    // synchronized, so two reconnects cannot both start a worker.
    Thread last = workerThread;
    try {
      if (last != null) {
        // Waits up to 5 s for the previous worker; if it is still alive afterwards, or this thread
        // is interrupted, no new worker starts.
        last.join(5000L);
      }
    } catch (InterruptedException e) {
      return;
    }
    if (stopped || last != null && last.isAlive()) {
      return;
    }
    workerThread = new PushConnectThread(this);
    workerThread.start();
  }
}
