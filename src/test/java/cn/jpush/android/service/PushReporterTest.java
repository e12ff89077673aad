/*
 * Tests that reports go out as UDP datagrams to loopback sockets the test opens, or are kept in
 * shared preferences when the port is 0. Each datagram holds a two-byte big-endian length followed
 * by the text, which receive checks and strips. The reporter's host and port are set either
 * through manifest meta-data on a started service or straight on ServiceInterface's static fields.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushReporterTest {
  private static String receive(DatagramSocket socket) throws Exception {
    // A 65535-byte buffer fits any UDP datagram, so a report is never cut short.
    DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
    socket.receive(packet);
    byte[] data = packet.getData();
    // The prefix is rebuilt big-endian from the first two bytes masked to unsigned: a 10-byte body
    // arrives as 0x00 0x0A, giving 10, which must equal the packet length minus 2.
    assertEquals(packet.getLength() - 2, ((data[0] & 255) << 8) | (data[1] & 255));
    return new String(data, 2, packet.getLength() - 2);
  }

  @Test
  public void reportOfTheStartActionGoesToTheReportHost() throws Exception {
    try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      // The 10 s timeout makes a missing report fail the test instead of blocking forever.
      udp.setSoTimeout(10000);
      Bundle meta = new Bundle();
      // Collection is switched on and the report host and port point at the test's socket.
      meta.putBoolean("PUSH_COLLECT", true);
      meta.putString("PUSH_REPORT_HOST", "127.0.0.1");
      meta.putInt("PUSH_REPORT_PORT", udp.getLocalPort());
      PushServiceTest.settings(meta);
      // An empty action is given, and the report's type field is expected to equal it, with the
      // package name among its items.
      PushService service = Robolectric.buildService(PushService.class, new Intent().setAction("")).create().startCommand(0, 1).get();
      JSONObject report = new JSONObject(receive(udp));
      assertEquals("", report.getString("type"));
      assertTrue(report.getJSONArray("items").toString().contains(service.getPackageName()));
    }
  }

  @Test
  public void reportGoesToItsTargetsHostOrIsKept() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    try (DatagramSocket primary = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        DatagramSocket secondary = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      primary.setSoTimeout(10000);
      secondary.setSoTimeout(10000);
      // Both hosts are loopback; only the ports tell the two sockets apart.
      ServiceInterface.udpHost = ServiceInterface.secondaryUdpHost = "127.0.0.1";
      ServiceInterface.udpPort = primary.getLocalPort();
      ServiceInterface.secondaryUdpPort = secondary.getLocalPort();
      // reportAction's datagram reaches the primary socket, its text starting with msg_status
      // followed by the JSON.
      ServiceInterface.reportAction("m1", 1011, context);
      assertTrue(receive(primary).startsWith("msg_status{"));
      // sendReport with an empty type delivers the raw bytes to the secondary socket.
      ServiceInterface.sendReport("", "{}".getBytes());
      assertEquals("{}", receive(secondary));
    }
    // With port 0 the report is not sent; await polls until it shows up under msg_status in the
    // push_reports preferences.
    ServiceInterface.udpPort = 0;
    ServiceInterface.reportActionWithData("m2", 1022, "{\"title\":\"t\"}", context);
    PushServiceTest.await(() -> context.getSharedPreferences("push_reports", 0).getString("msg_status", "").contains("m2"));
  }
}
