/*
 * Sends one UDP datagram made of the target string's bytes followed by the payload, behind a
 * two-byte length prefix, and stores the payload when sending fails. The destination is the
 * secondary host and port from ServiceInterface when the target equals the first table entry,
 * otherwise the primary pair. On any IOException the payload is saved through ReportStore.save
 * under the same target, and a socket that was created is closed on every path.
 */
package cn.jpush.android.service;

import cn.jpush.android.AppConfig;
import cn.jpush.android.data.ReportStore;
import cn.jpush.android.util.ByteUtil;
import cn.jpush.android.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

final class UdpSendTask implements Runnable {
    private static final String[] strings;
    final String target;
    final byte[] payload;

    UdpSendTask(String target, byte[] payload) {
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        DatagramSocket socket = null;

        try {
            socket = new DatagramSocket();
            // The timeout applies to receives only; this task sends and never reads a reply, so
            // the send is not bounded by it.
            socket.setSoTimeout(20000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getBytes uses the platform default charset; a null target or payload throws a
            // NullPointerException here that the IOException handler below does not catch, so
            // nothing is stored.
            body.write(this.target.getBytes());
            body.write(this.payload);
            byte[] bodyBytes = body.toByteArray();
            // Packet: 2-byte length prefix followed by the body
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            // The prefix counts the body only, not itself: a 3-byte target with a 10-byte payload
            // gives 13, and the datagram is 15 bytes long.
            packet.write(ByteUtil.toBytes(bodyBytes.length, 2));
            packet.write(bodyBytes);
            byte[] packetBytes = packet.toByteArray();
            String host;
            int port;
            if (strings[0].equals(this.target)) {
                host = ServiceInterface.secondaryUdpHost;
                port = ServiceInterface.secondaryUdpPort;
            } else {
                host = ServiceInterface.udpHost;
                port = ServiceInterface.udpPort;
            }

            // Name resolution happens here as well; UnknownHostException is an IOException, so an
            // unresolvable host also ends in the stored-report path.
            DatagramPacket datagram = new DatagramPacket(packetBytes, packetBytes.length, InetAddress.getByName(host), port);
            socket.send(datagram);
        } catch (IOException e) {
            Logger.trace();
            // What gets stored is the raw payload as default-charset text, not the framed packet
            // with its target and length prefix.
            String content = new String(this.payload);
            new StringBuilder(strings[1]).append(content).toString();
            Logger.verbose();
            ReportStore.save(AppConfig.appContext, this.target, content);
        } finally {
            // A failure in the DatagramSocket constructor leaves socket null; that failure is a
            // SocketException, an IOException, so the payload is still stored.
            if (socket != null) {
                socket.close();
            }
        }
    }

    // Decodes the obfuscated string table.
    static {
        // Fills a two-slot table: with state starting at -1 the default branch stores slot 0 and
        // moves to state 0, whose branch stores slot 1 and only then publishes the array to
        // strings.
        String[] decoded = new String[2];
        String encoded = "";
        int state = -1;
        String[] table = decoded;
        int index = 0;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int ready;
            if (length == 1) {
                pos = 0;
                ready = 0;
            } else {
                pos = 0;
                ready = 1;
            }

            while (true) {
                if (ready == 0) {
                    int keyPos = pos;
                    char[] target = chars;
                    while (true) {
                        char ch = target[pos];
                        int key;
                        // Each character is XORed with one of five constants chosen by its index
                        // modulo 5, one character per pass, after which control returns to the
                        // bound check until every position is done.
                        switch (keyPos % 5) {
                            case 0:
                                key = 19;
                                break;
                            case 1:
                                key = 12;
                                break;
                            case 2:
                                key = 44;
                                break;
                            case 3:
                                key = 104;
                                break;
                            default:
                                key = 42;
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
                            strings = table;
                            break decode;
                        default:
                            decoded[index] = value;
                            encoded = "";
                            index = 1;
                            decoded = table;
                            state = 0;
                            continue decode;
                    }
                }
                ready = 0;
            }
        }
    }
}
