/*
 * Builds a DNS query packet through Tunnel and checks what NetPacket.read takes from it, moves for
 * header options and rejects, and that NetPacket.reply swaps the ends and writes a header checksum
 * that verifies.
 */
package com.talravio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** The IPv4/UDP rules the tunnel rests on: what is read, what is dropped, the reply's header. */
public class NetPacketTest {

    private static byte[] query() {
        return Tunnel.packet(Tunnel.query(1, "example.org", 1));
    }

    @Test
    public void readsPortsAndPayloadOfAQuery() {
        byte[] p = query();
        NetPacket.Udp u = NetPacket.read(p);
        assertEquals(Tunnel.CLIENT_PORT, u.srcPort);
        assertEquals(53, u.dstPort);
        // 20 bytes of IPv4 header plus 8 bytes of UDP header put the payload at 28.
        assertEquals(28, u.payloadOffset);
        assertEquals(p.length - 28, u.payloadLength);

        // An IPv4 header with options moves the UDP header and the payload.
        byte[] opts = new byte[p.length + 4];
        System.arraycopy(p, 0, opts, 0, 20);
        System.arraycopy(p, 20, opts, 24, p.length - 20);
        opts[0] = 0x46;
        opts[3] += 4;
        u = NetPacket.read(opts);
        assertEquals(53, u.dstPort);
        assertEquals(32, u.payloadOffset);
    }

    @Test
    public void rejectsWhatIsNotAWholeIpv4UdpPacket() {
        assertNull(NetPacket.read(null));
        assertNull(NetPacket.read(new byte[27]));
        byte[] v6 = query();
        // 0x65 carries version 6, which read refuses.
        v6[0] = 0x65;
        assertNull(NetPacket.read(v6));
        byte[] tcp = query();
        tcp[9] = 6;
        assertNull(NetPacket.read(tcp));
        byte[] shortHeader = query();
        // 0x44 is a header of 4 words, 16 bytes, below the 20-byte minimum.
        shortHeader[0] = 0x44;
        assertNull(NetPacket.read(shortHeader));
        byte[] cut = query();
        // One byte short leaves the total length in the header larger than the packet.
        assertNull(NetPacket.read(Arrays.copyOf(cut, cut.length - 1)));
        byte[] longUdp = query();
        // A UDP length one larger than the packet holds goes past the IPv4 total length.
        longUdp[25] += 1;
        assertNull(NetPacket.read(longUdp));
        byte[] tinyUdp = query();
        // A UDP length of 7 is less than the 8-byte UDP header.
        tinyUdp[24] = 0;
        tinyUdp[25] = 7;
        assertNull(NetPacket.read(tinyUdp));
    }

    @Test
    public void replySwapsEndsAndCarriesAValidHeaderChecksum() {
        NetPacket.Udp q = NetPacket.read(query());
        byte[] dns = {1, 2, 3, 4, 5};
        byte[] r = NetPacket.reply(q, dns);
        assertEquals(0x45, r[0]);
        assertEquals(r.length, Tunnel.u16(r, 2));
        assertEquals(17, r[9]);
        assertArrayEquals(Tunnel.DNS, Arrays.copyOfRange(r, 12, 16));
        assertArrayEquals(Tunnel.DEVICE, Arrays.copyOfRange(r, 16, 20));
        // Adding all ten header words, checksum included, and folding the carry gives 0xffff when
        // the checksum is right.
        int sum = 0;
        for (int i = 0; i < 20; i += 2) {
            sum += Tunnel.u16(r, i);
        }
        sum = (sum & 0xffff) + (sum >> 16);
        assertEquals(0xffff, sum);
        assertEquals(53, Tunnel.u16(r, 20));
        assertEquals(Tunnel.CLIENT_PORT, Tunnel.u16(r, 22));
        assertEquals(8 + dns.length, Tunnel.u16(r, 24));
        assertArrayEquals(dns, Arrays.copyOfRange(r, 28, r.length));
    }
}
