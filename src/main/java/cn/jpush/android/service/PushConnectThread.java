/*
 * Runs one connection session for a PushService on its own thread: it closes any handle left open,
 * opens and connects a new one through PushProtocol, reuses saved credentials or registers, logs
 * in, then receives pushes until the receive loop ends. Login state lives in static PushService
 * fields (user id, password, registration flag, server time) that run and heartbeat both read and
 * write, while the connection handle lives on the service instance. heartbeat sends the user id
 * with a hex digest of the password, parses the server's reply, persists the server time and adds
 * the attempt to per-key counts in ConnectionStatsDb. Each normal exit and each caught exception
 * closes the handle if open and calls onConnectionClosed.
 */
package cn.jpush.android.service;

import android.database.Cursor;

import cn.jpush.android.AppConfig;
import cn.jpush.android.data.ConnectionStat;
import cn.jpush.android.data.ConnectionStatsDb;
import cn.jpush.android.util.JsonBuilder;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PrefsUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PushConnectThread extends Thread {
    /**
     * Text table filled once by the static initializer below and read by fixed index, among them
     * the digest algorithm name, the per-byte hex format, the version string and its separator,
     * and two preference keys.
     */
    private static final String[] strings;
    final PushService service;
    /**
     * Volatile so that a write from another thread is seen by the receive loop's check between
     * waits.
     */
    private volatile boolean stopped = false;
    /**
     * Starts true and is set false once the receive loop has exited.
     */
    boolean running = true;

    public PushConnectThread(PushService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        new StringBuilder(PushConnectThread.strings[40]).append(getId()).toString();
        Logger.debug();
        // Runs before any handle is touched, so it happens once per session whatever the outcome.
        PushService.prepareConnection();

        try {
            // A nonzero handle is a connection from an earlier session; Close's return value
            // replaces it, and a failure while closing is only logged so the new session still
            // starts.
            if (this.service.connection != 0) {
                Logger.warn();
                this.service.connection = PushProtocol.Close(this.service.connection);
            }
        } catch (Exception e) {
            Logger.verbose();
        }

        try {
            // The counter is reset and the service marked disconnected before the new handle
            // exists, so nothing reading that status sees the old session as live while this one
            // connects.
            PushService.reconnectAttempts = 0;
            this.service.setConnected(false);
            this.service.connection = PushProtocol.InitConn();

            // connect returns 0 on success; any other value skips login, closes the new handle and
            // reports the session as closed.
            int result = this.service.connect();
            if (result == 0) {
                String.format(PushConnectThread.strings[34], result);
                Logger.verbose();

                // The saved registration is read again only until one load succeeds; the static
                // flag then stays true for later sessions.
                if (!PushService.registrationLoaded) {
                    PushService.registrationLoaded = PushService.loadRegistration(this.service.getApplicationContext());
                }

                // Saved credentials are reused only when all four checks pass; otherwise
                // register() runs, and the user id test below decides whether a login follows.
                if (PushService.registrationLoaded && PushService.userId != 0L && PushService.password != null
                        && !JsonBuilder.needsRegistration(this.service.getApplicationContext())) {
                    AppConfig.registered = true;
                } else {
                    this.service.register();
                }

                // A user id still at 0 means there is nothing to log in with, so the session logs
                // and closes without entering the receive loop.
                if (PushService.userId != 0L) {
                    result = this.heartbeat();
                    // heartbeat treats 0 and 9999 as success, the same test it uses for its own
                    // failure count; a positive code goes to onLoginRejected and a negative one,
                    // including -1 when no handle is open, to scheduleReconnect(0). Both then fall
                    // through to close the handle.
                    if (result != 0 && result != 9999) {
                        Logger.info(PushConnectThread.strings[24], PushConnectThread.strings[36] + PushProtocol.GetEsg(this.service.connection));
                        if (result > 0) {
                            this.service.onLoginRejected();
                        } else if (result < 0) {
                            this.service.scheduleReconnect(0L);
                        }
                    } else {
                        Logger.info(PushConnectThread.strings[24], PushConnectThread.strings[33] + JsonBuilder.describeRegistration(this.service.getApplicationContext()));
                        // On success the retry state is reset and activity recorded before
                        // afterLogin, whose exceptions are swallowed so they cannot keep the
                        // receive loop from starting.
                        this.service.resetRetryState(0);
                        if (PushService.trackActivity) {
                            this.service.recordActivity();
                        }

                        try {
                            this.service.afterLogin();
                        } catch (Exception e) {
                        }

                        // The two success codes differ only here: 9999 also asks the service to
                        // schedule a heartbeat.
                        if (result == 9999) {
                            this.service.scheduleHeartbeat(6000);
                        }

                        this.service.notifyStatus(1, PushConnectThread.strings[35]);

                        while (!this.stopped) {
                            // Each receive passes 86400 as its wait and fills the service's shared
                            // recvBuffer; a positive result is handed to processPush before the
                            // next receive reuses the same buffer.
                            result = PushProtocol.RecvPush(this.service.connection, this.service.recvBuffer, 86400);
                            String.format(PushConnectThread.strings[39], result);
                            Logger.verbose();
                            // Zero and every negative result other than -994 end the loop, which
                            // then closes the handle and calls onConnectionClosed.
                            if (result <= 0) {
                                // -994 means nothing arrived yet; keep waiting
                                if (result != -994) {
                                    break;
                                }
                            } else {
                                if (PushService.trackActivity) {
                                    this.service.recordActivity();
                                }

                                this.service.processPush(result);
                            }

                            try {
                                // The 100 ms pause follows every result, including -994, so
                                // repeated -994 results cost at most about ten receive calls a
                                // second. An interrupt ends the loop, and catching
                                // InterruptedException clears the thread's interrupt status.
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                Logger.trace();
                                break;
                            }
                        }

                        this.running = false;
                        new StringBuilder(PushConnectThread.strings[32]).append(this.getId()).toString();
                        Logger.info();
                    }
                } else {
                    Logger.info(PushConnectThread.strings[24], PushConnectThread.strings[38] + this.getId());
                }

                // Every exit from the login path, whether rejected, failed, or after receiving,
                // reaches this close before onConnectionClosed.
                if (this.service.connection != 0) {
                    Logger.warn();
                    this.service.connection = PushProtocol.Close(this.service.connection);
                }

                this.service.onConnectionClosed();
            } else {
                new StringBuilder(PushConnectThread.strings[37]).append(getId()).toString();
                Logger.verbose();
                if (this.service.connection != 0) {
                    Logger.warn();
                    this.service.connection = PushProtocol.Close(this.service.connection);
                }

                this.service.onConnectionClosed();
            }
        } catch (Exception e) {
            // Any Exception from connecting, registering or logging in lands here, including
            // NoSuchAlgorithmException and a version string that does not parse in heartbeat.
            Logger.trace();
            // a failed login closes its connection too, so that the service connects again
            if (this.service.connection != 0) {
                this.service.connection = PushProtocol.Close(this.service.connection);
            }
            this.service.onConnectionClosed();
        }

    }

    /**
     * Logs in on the service's open handle and returns the server's result code, or -1 with no
     * open handle; on status 0 it also stores the server time, and whenever a handle is open it
     * updates the connection statistics whatever the code.
     */
    private int heartbeat() throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(PushConnectThread.strings[12]);
        // getBytes with no argument uses the platform default charset, so the digest of a
        // non-ASCII password depends on it.
        byte[] hash = digest.digest(PushService.password.getBytes());
        StringBuilder hex = new StringBuilder(hash.length * 2);

        // Each digest byte is formatted with the table's format entry; the builder is sized for
        // two characters per byte.
        for (byte value : hash) {
            hex.append(String.format(PushConnectThread.strings[22], value));
        }

        String passwordHash = hex.toString();
        String.format(PushConnectThread.strings[30], PushService.userId, passwordHash);
        Logger.verbose();
        // The version entry is split on the separator entry into three integers packed into one
        // int, e.g. parts 1, 2 and 3 give 65536 + 512 + 3 = 66051. Fewer than three parts or a
        // non-number throws, and run's catch closes the session.
        String[] versionParts = PushConnectThread.strings[18].split(PushConnectThread.strings[1]);
        int version = (Integer.parseInt(versionParts[0]) << 16) + (Integer.parseInt(versionParts[1]) << 8) + Integer.parseInt(versionParts[2]);
        int code = -1;

        if (this.service.connection != 0) {
            Logger.verbose();
            String statsPrefix = JsonBuilder.getStatsPrefix(this.service.getApplicationContext());
            // Fixed 128-byte reply buffer; every offset read below must fit inside it, which the
            // extra-length check keeps for the variable part.
            byte[] response = new byte[128];
            // The timing covers only the LogPushWithBack call, not the hashing before it or the
            // parsing after it.
            long startTime = System.currentTimeMillis();
            code = PushProtocol.LogPushWithBack(this.service.connection, response, PushService.userId, passwordHash, AppConfig.appKey, version);
            // Prefix, result code, network tag and suffix are joined with nothing between them, so
            // each distinct code on each network tag gets its own stats row.
            String statsKey = statsPrefix + "" + code + "" + PushService.getNetworkTag() + "" + JsonBuilder.getStatsSuffix();
            long endTime = System.currentTimeMillis();
            long elapsed = endTime - startTime;
            new StringBuilder(PushConnectThread.strings[6])
                    .append(statsKey)
                    .append(PushConnectThread.strings[21])
                    .append(endTime)
                    .append(PushConnectThread.strings[0])
                    .append(startTime)
                    .append(PushConnectThread.strings[20])
                    .append(elapsed)
                    .toString();
            Logger.verbose();
            int failed = 0;
            // Any code other than 0 and 9999 counts as a failure: the reply is not parsed, and the
            // attempt adds 1 to the fail count and nothing to any latency bucket.
            if (code != 0 && code != 9999) {
                failed = 1;
                Logger.warn(PushConnectThread.strings[24], PushConnectThread.strings[15] + code);
                new StringBuilder(PushConnectThread.strings[16]).append(statsKey).toString();
                Logger.verbose();
            } else {
                int command = JsonBuilder.readCommand(response);
                int length = JsonBuilder.readLength(response);
                new StringBuilder(PushConnectThread.strings[29])
                        .append(code)
                        .append(PushConnectThread.strings[8])
                        .append(command)
                        .append(PushConnectThread.strings[5])
                        .append(length)
                        .toString();
                Logger.debug();
                new StringBuilder(PushConnectThread.strings[23])
                        .append(PushService.dumpBytes(response, length))
                        .toString();
                Logger.debug();
                // A reply shorter than 34 bytes is only logged; parsing still reads fixed offsets,
                // so bytes past the received length are read as they sit in the buffer, which
                // starts zeroed.
                if (length < 34) {
                    Logger.warn(PushConnectThread.strings[24], PushConnectThread.strings[11] + length + PushConnectThread.strings[19]);
                }

                // Response body: status (2 bytes at 20), id (4), flags (2), extra length (2), extra, server time (4)
                int status = 0;

                // Fields are big-endian: each step shifts left 8 and adds the next byte masked
                // with 255 to drop Java's sign extension, e.g. bytes 0x01 0x02 give 258, while an
                // unmasked 0xFF would add -1.
                for (int i = 0; i < 2; ++i) {
                    status = (status << 8) + (response[i + 20] & 255);
                }

                // Only status 0 is parsed further; any other status leaves the stored server time
                // unchanged, yet the attempt still counts as a success in the stats because that
                // depends on the code alone.
                if (status == 0) {
                    long sessionId = 0L;

                    // Accumulated in a long so a set top bit stays positive: FF FF FF FF gives
                    // 4294967295 rather than -1.
                    for (int i = 0; i < 4; ++i) {
                        sessionId = (sessionId << 8) + (response[i + 22] & 255);
                    }

                    new StringBuilder(PushConnectThread.strings[9]).append(sessionId).toString();
                    Logger.debug();
                    int serverFlags = 0;

                    for (int i = 0; i < 2; ++i) {
                        serverFlags = (serverFlags << 8) + (response[i + 26] & 255);
                    }

                    new StringBuilder(PushConnectThread.strings[3]).append(serverFlags).toString();
                    Logger.debug();
                    int extraLength = 0;

                    for (int i = 0; i < 2; ++i) {
                        extraLength = (extraLength << 8) + (response[i + 28] & 255);
                    }

                    // extraLength + 34 covers the 30 bytes before the extra, the extra itself and
                    // the 4 server-time bytes, so the extra may be at most 94 bytes; 94 gives 128
                    // and is accepted, 95 is skipped and nothing after the flags is read.
                    if (extraLength + 34 > response.length) {
                        Logger.warn();
                    } else {
                        byte[] extraBytes = new byte[extraLength];

                        for (int i = 0; i < extraBytes.length; ++i) {
                            extraBytes[i] = response[i + 30];
                        }

                        // The extra bytes become text in the platform default charset and are only
                        // logged.
                        String extra = new String(extraBytes);
                        new StringBuilder(PushConnectThread.strings[2]).append(extra).toString();
                        Logger.debug();
                        int offset = extraLength + 30;
                        long serverTime = 0L;

                        for (int i = 0; i < 4; ++i) {
                            serverTime = (serverTime << 8) + (response[offset + i] & 255);
                        }

                        // After the 4 server-time bytes the offset should equal the received
                        // length; e.g. a 10-byte extra gives offset 44, so a length of 44 matches,
                        // and any mismatch is only logged.
                        offset += 4;
                        if (offset == length) {
                            Logger.debug();
                        } else {
                            new StringBuilder(PushConnectThread.strings[13])
                                    .append(offset)
                                    .append(PushConnectThread.strings[17])
                                    .append(length)
                                    .toString();
                            Logger.debug();
                        }

                        // The server time and the local receipt time in whole epoch seconds are
                        // kept as a pair, both in static fields and in preferences.
                        PushService.serverTime = serverTime;
                        PushService.serverTimeReceivedAt = System.currentTimeMillis() / 1000L;
                        new StringBuilder(PushConnectThread.strings[26]).append(serverTime).toString();
                        Logger.debug();
                        new StringBuilder(PushConnectThread.strings[4])
                                .append(PushService.serverTime)
                                .append(PushConnectThread.strings[27])
                                .append(PushService.serverTimeReceivedAt)
                                .toString();
                        Logger.verbose();
                        PrefsUtil.putLong(this.service.getApplicationContext(), PushConnectThread.strings[7], PushService.serverTime);
                        PrefsUtil.putLong(this.service.getApplicationContext(), PushConnectThread.strings[31], PushService.serverTimeReceivedAt);
                    }
                }
            }

            Logger.debug();
            int fast = 0;
            int medium = 0;
            int slow = 0;
            // Only successes fill a latency bucket, exactly one each: up to 1000 ms is fast, over
            // 1000 up to 3000 medium, over 3000 slow; e.g. 2500 ms adds to medium.
            if (failed == 0) {
                if (elapsed <= 1000L) {
                    fast = 1;
                }

                if (elapsed > 1000L && elapsed <= 3000L) {
                    medium = 1;
                }

                if (elapsed > 3000L) {
                    slow = 1;
                }
            }

            ConnectionStatsDb statsDb = new ConnectionStatsDb(this.service.getApplicationContext());
            if (statsDb != null) {
                statsDb.open();

                // An existing row gets the fail flag and one attempt added, plus the bucket flags,
                // and keeps its extra count; any exception while reading or updating is swallowed,
                // losing that attempt from the stats, and the cursor is closed in finally.
                if (statsDb.exists(statsKey)) {
                    new StringBuilder(PushConnectThread.strings[14])
                            .append(statsKey)
                            .append(PushConnectThread.strings[10])
                            .toString();
                    Logger.debug();
                    Cursor cursor = null;

                    try {
                        cursor = statsDb.query(statsKey);
                        if (cursor == null) {
                            Logger.warn();
                        }

                        ConnectionStat stat = ConnectionStatsDb.fromCursor(cursor);
                        if (stat != null) {
                            int failCount = stat.getFailCount() + failed;
                            int totalCount = stat.getTotalCount() + 1;

                            statsDb.update(statsKey, statsPrefix, PushService.getNetworkTag(), JsonBuilder.getStatsSuffix(), "" + code, failCount, totalCount, stat.getFastCount() + fast, stat.getMediumCount() + medium, stat.getSlowCount() + slow, stat.getExtraCount());
                        } else {
                            Logger.warn();
                        }
                    } catch (Exception e) {
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } else {
                    new StringBuilder(PushConnectThread.strings[14]).append(statsKey).append(PushConnectThread.strings[25]).toString();
                    Logger.debug();
                    // A new key starts with this single attempt: total 1, fail count 0 or 1, one
                    // bucket set on success, extra count 0.
                    statsDb.insert(statsKey, statsPrefix, PushService.getNetworkTag(), JsonBuilder.getStatsSuffix(), "" + code, failed, 1, fast, medium, slow, 0);
                }

                // Reached on both paths; an exception from exists or insert, which sit outside the
                // try, skips this close and propagates to run.
                statsDb.close();
            }
        } else {
            code = -1;
        }

        String.format(PushConnectThread.strings[28], code);
        Logger.verbose();
        return code;
    }

    // Decodes the obfuscated string table.
    static {
        // Fills all 41 slots in order and assigns strings only after the last one, so the table is
        // never seen partly filled. state starts at -1: the default branch stores slot 0 and moves
        // to state 0, each case n stores slot n + 1 and moves to n + 1, and case 39 stores slot 40
        // and leaves the loop.
        String[] decoded = new String[41];
        int index = 0;
        String encoded = "";
        int state = -1;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int ready;
            // A one-character value goes straight to the XOR step; any other length meets the
            // bound check first, which sends each position below the length through the XOR step
            // once before the value is interned.
            if (length == 1) {
                ready = 0;
            } else {
                ready = 1;
            }

            while (true) {
                if (ready == 0) {
                    int keyPos = pos;
                    char[] target = chars;
                    while (true) {
                        char ch = target[pos];
                        int key;
                        // The key cycles through five constants by character index modulo 5, e.g.
                        // index 7 uses the case-2 constant; one character is changed per pass
                        // before control returns to the bound check.
                        switch (keyPos % 5) {
                            case 0:
                                key = 65;
                                break;
                            case 1:
                                key = 69;
                                break;
                            case 2:
                                key = 68;
                                break;
                            case 3:
                                key = 89;
                                break;
                            default:
                                key = 119;
                                break;
                        }

                        target[pos] = (char) (key ^ ch);
                        pos = keyPos + 1;
                        if (length != 0) {
                            break;
                        }
                        target = chars;
                        keyPos = pos;
                        pos = length;
                    }
                    ready = 1;
                    continue;
                }

                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (state) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue decode;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            encoded = "";
                            state = 2;
                            continue decode;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            encoded = "";
                            state = 3;
                            continue decode;
                        case 3:
                            decoded[index] = value;
                            index = 5;
                            encoded = "";
                            state = 4;
                            continue decode;
                        case 4:
                            decoded[index] = value;
                            index = 6;
                            encoded = "";
                            state = 5;
                            continue decode;
                        case 5:
                            decoded[index] = value;
                            index = 7;
                            encoded = "";
                            state = 6;
                            continue decode;
                        case 6:
                            decoded[index] = value;
                            index = 8;
                            encoded = "";
                            state = 7;
                            continue decode;
                        case 7:
                            decoded[index] = value;
                            index = 9;
                            encoded = "";
                            state = 8;
                            continue decode;
                        case 8:
                            decoded[index] = value;
                            index = 10;
                            encoded = "";
                            state = 9;
                            continue decode;
                        case 9:
                            decoded[index] = value;
                            index = 11;
                            encoded = "";
                            state = 10;
                            continue decode;
                        case 10:
                            decoded[index] = value;
                            index = 12;
                            encoded = "";
                            state = 11;
                            continue decode;
                        case 11:
                            decoded[index] = value;
                            index = 13;
                            encoded = "";
                            state = 12;
                            continue decode;
                        case 12:
                            decoded[index] = value;
                            index = 14;
                            encoded = "";
                            state = 13;
                            continue decode;
                        case 13:
                            decoded[index] = value;
                            index = 15;
                            encoded = "";
                            state = 14;
                            continue decode;
                        case 14:
                            decoded[index] = value;
                            index = 16;
                            encoded = "";
                            state = 15;
                            continue decode;
                        case 15:
                            decoded[index] = value;
                            index = 17;
                            encoded = "";
                            state = 16;
                            continue decode;
                        case 16:
                            decoded[index] = value;
                            index = 18;
                            encoded = "";
                            state = 17;
                            continue decode;
                        case 17:
                            decoded[index] = value;
                            index = 19;
                            encoded = "";
                            state = 18;
                            continue decode;
                        case 18:
                            decoded[index] = value;
                            index = 20;
                            encoded = "";
                            state = 19;
                            continue decode;
                        case 19:
                            decoded[index] = value;
                            index = 21;
                            encoded = "";
                            state = 20;
                            continue decode;
                        case 20:
                            decoded[index] = value;
                            index = 22;
                            encoded = "";
                            state = 21;
                            continue decode;
                        case 21:
                            decoded[index] = value;
                            index = 23;
                            encoded = "";
                            state = 22;
                            continue decode;
                        case 22:
                            decoded[index] = value;
                            index = 24;
                            encoded = "";
                            state = 23;
                            continue decode;
                        case 23:
                            decoded[index] = value;
                            index = 25;
                            encoded = "";
                            state = 24;
                            continue decode;
                        case 24:
                            decoded[index] = value;
                            index = 26;
                            encoded = "";
                            state = 25;
                            continue decode;
                        case 25:
                            decoded[index] = value;
                            index = 27;
                            encoded = "";
                            state = 26;
                            continue decode;
                        case 26:
                            decoded[index] = value;
                            index = 28;
                            encoded = "";
                            state = 27;
                            continue decode;
                        case 27:
                            decoded[index] = value;
                            index = 29;
                            encoded = "";
                            state = 28;
                            continue decode;
                        case 28:
                            decoded[index] = value;
                            index = 30;
                            encoded = "";
                            state = 29;
                            continue decode;
                        case 29:
                            decoded[index] = value;
                            index = 31;
                            encoded = "";
                            state = 30;
                            continue decode;
                        case 30:
                            decoded[index] = value;
                            index = 32;
                            encoded = "";
                            state = 31;
                            continue decode;
                        case 31:
                            decoded[index] = value;
                            index = 33;
                            encoded = "";
                            state = 32;
                            continue decode;
                        case 32:
                            decoded[index] = value;
                            index = 34;
                            encoded = "";
                            state = 33;
                            continue decode;
                        case 33:
                            decoded[index] = value;
                            index = 35;
                            encoded = "";
                            state = 34;
                            continue decode;
                        case 34:
                            decoded[index] = value;
                            index = 36;
                            encoded = "";
                            state = 35;
                            continue decode;
                        case 35:
                            decoded[index] = value;
                            index = 37;
                            encoded = "";
                            state = 36;
                            continue decode;
                        case 36:
                            decoded[index] = value;
                            index = 38;
                            encoded = "";
                            state = 37;
                            continue decode;
                        case 37:
                            decoded[index] = value;
                            index = 39;
                            encoded = "";
                            state = 38;
                            continue decode;
                        case 38:
                            decoded[index] = value;
                            index = 40;
                            encoded = "";
                            state = 39;
                            continue decode;
                        case 39:
                            decoded[index] = value;
                            strings = decoded;
                            break decode;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue decode;
                    }
                }
                ready = 0;
            }
        }
    }
}
