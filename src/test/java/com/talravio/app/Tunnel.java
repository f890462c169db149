package com.talravio.app;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.talravio.stubs.ShadowVpnBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The system's side of the tunnel, and the upstream resolver the tests start. */
final class Tunnel {
    static final byte[] DEVICE = {10, 7, 0, 2};
    static final byte[] DNS = {10, 7, 0, 1};
    static final int CLIENT_PORT = 40000;

    private Tunnel() {}

    /** Starts dnsmasq on 127.0.0.1:53 with stubs/upstream.hosts and waits until it answers. */
    static Process upstream() throws Exception {
        Process p = new ProcessBuilder("/usr/sbin/dnsmasq", "-k", "--conf-file=/dev/null",
                "--no-resolv", "--no-hosts", "--bind-interfaces", "--listen-address=127.0.0.1",
                "--port=53", "--addn-hosts=" + new File("stubs/upstream.hosts").getAbsolutePath(),
                "--user=root", "--pid-file=")
                .redirectErrorStream(true).start();
        byte[] q = query(1, "news.example.org", 1);
        for (int i = 0; i < 50; i++) {
            try (DatagramSocket s = new DatagramSocket()) {
                s.setSoTimeout(200);
                s.send(new DatagramPacket(q, q.length, InetAddress.getLoopbackAddress(), 53));
                s.receive(new DatagramPacket(new byte[512], 512));
                return p;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        p.destroy();
        throw new IllegalStateException("dnsmasq did not answer");
    }

    static byte[] query(int id, String name, int type) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(id >> 8);
        b.write(id);
        b.write(0x01); // RD
        b.write(0);
        b.write(0);
        b.write(1); // one question
        b.writeBytes(new byte[6]);
        for (String label : name.split("\\.")) {
            b.write(label.length());
            b.writeBytes(label.getBytes());
        }
        b.write(0);
        b.write(type >> 8);
        b.write(type);
        b.write(0);
        b.write(1); // class IN
        return b.toByteArray();
    }

    /** The IPv4/UDP packet the system sends from DEVICE:CLIENT_PORT to DNS:53. */
    static byte[] packet(byte[] dns) {
        NetPacket.Udp from = new NetPacket.Udp();
        System.arraycopy(DNS, 0, from.srcAddr, 0, 4);
        System.arraycopy(DEVICE, 0, from.dstAddr, 0, 4);
        from.srcPort = 53;
        from.dstPort = CLIENT_PORT;
        return NetPacket.reply(from, dns);
    }

    /** Writes one packet on the system side and returns the reply packet, or null. */
    static byte[] send(byte[] packet, int waitMs) throws Exception {
        DatagramChannel system = ShadowVpnBuilder.systemSide();
        system.socket().send(new DatagramPacket(packet, packet.length));
        byte[] buf = new byte[4096];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        system.socket().setSoTimeout(waitMs);
        try {
            system.socket().receive(p);
        } catch (SocketTimeoutException none) {
            return null;
        }
        return Arrays.copyOf(buf, p.getLength());
    }

    /** Asks the tunnel for name and returns the DNS part of the reply, or null. */
    static byte[] ask(int id, String name, int type) throws Exception {
        byte[] reply = send(packet(query(id, name, type)), 8000);
        return reply == null ? null : Arrays.copyOfRange(reply, 28, reply.length);
    }

    /** The last four bytes of an answer: the address of its one A record. */
    static byte[] address(byte[] dns) {
        return Arrays.copyOfRange(dns, dns.length - 4, dns.length);
    }

    /** The big-endian 16-bit field at off. */
    static int u16(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    static int rcode(byte[] dns) {
        return dns[3] & 0x0f;
    }

    /** Starts the filter the way the system does on the app's START intent. */
    static ServiceController<DnsFilterService> start() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DnsFilterService.class)
                .setAction(DnsFilterService.ACTION_START);
        return Robolectric.buildService(DnsFilterService.class, start).create().startCommand(0, 1);
    }

    static void stop(ServiceController<DnsFilterService> service) throws Exception {
        service.withIntent(new Intent(DnsFilterService.ACTION_STOP)).startCommand(0, 2);
        assertReaderEnds();
    }

    /** A reader blocked in read wakes for one more datagram from the system's side. */
    static void assertReaderEnds() throws Exception {
        ShadowVpnBuilder.systemSide().write(ByteBuffer.wrap(new byte[1]));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("jp-dns-reader".equals(t.getName())) {
                t.join(3000);
                assertFalse(t.isAlive());
            }
        }
    }
}
