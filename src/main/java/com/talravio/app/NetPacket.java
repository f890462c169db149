/*
 * Reads the IPv4 and UDP headers of a packet from the tunnel and builds the IPv4/UDP packet that
 * answers it. Anything that is not a well-formed IPv4/UDP packet reads as null. The reply goes
 * from the query's destination back to its source, with a fresh IPv4 header checksum and the
 * optional UDP checksum left at 0.
 */
package com.talravio.app;

/** 隧道里的 IPv4/UDP 包：读头部，拼答复。 */
public final class NetPacket {

    private static final int PROTO_UDP = 17;

    private NetPacket() {}

    public static final class Udp {
        public final byte[] srcAddr = new byte[4];
        public final byte[] dstAddr = new byte[4];
        public int srcPort;
        public int dstPort;
        public int payloadOffset;
        public int payloadLength;
    }

    /** 读 IPv4/UDP 头。不是完整的 IPv4/UDP 包就返回 null。 */
    public static Udp read(byte[] b) {
        if (b == null || b.length < 28 || (b[0] & 0xf0) != 0x40 || (b[9] & 0xff) != PROTO_UDP) {
            return null;
        }
        int ihl = (b[0] & 0x0f) * 4;
        int total = read16(b, 2);
        // The header length, the total length and the UDP length must all fit inside each other.
        if (ihl < 20 || total > b.length || ihl + 8 > total) {
            return null;
        }
        int udpLength = read16(b, ihl + 4);
        if (udpLength < 8 || ihl + udpLength > total) {
            return null;
        }
        Udp u = new Udp();
        System.arraycopy(b, 12, u.srcAddr, 0, 4);
        System.arraycopy(b, 16, u.dstAddr, 0, 4);
        u.srcPort = read16(b, ihl);
        u.dstPort = read16(b, ihl + 2);
        u.payloadOffset = ihl + 8;
        u.payloadLength = udpLength - 8;
        return u;
    }

    /** 拼答复包：地址和端口对调，负载是 DNS 答复。 */
    public static byte[] reply(Udp q, byte[] dns) {
        int total = 28 + dns.length;
        byte[] r = new byte[total];
        r[0] = 0x45;
        DnsCodec.write16(r, 2, total);
        r[8] = 64;
        r[9] = PROTO_UDP;
        System.arraycopy(q.dstAddr, 0, r, 12, 4);
        System.arraycopy(q.srcAddr, 0, r, 16, 4);
        DnsCodec.write16(r, 10, checksum(r, 0, 20));
        DnsCodec.write16(r, 20, q.dstPort);
        DnsCodec.write16(r, 22, q.srcPort);
        DnsCodec.write16(r, 24, 8 + dns.length);
        System.arraycopy(dns, 0, r, 28, dns.length);
        return r;
    }

    /** One's-complement sum of 16-bit words, as the IPv4 header checksum takes it. */
    private static int checksum(byte[] b, int off, int len) {
        int sum = 0;
        for (int i = off; i < off + len; i += 2) {
            sum += read16(b, i);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return ~sum & 0xffff;
    }

    private static int read16(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }
}
