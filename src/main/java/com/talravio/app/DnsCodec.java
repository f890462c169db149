/*
 * Parses the first question of a raw DNS query and builds replies by copying the query's header
 * and question, then rewriting the header fields. readQuestion records where the question ends.
 * blockedAnswer and deadAnswer use that offset to trim the packet, so anything after the question
 * in the original is dropped.
 */
package com.talravio.app;

/** 最小的 DNS 线协议处理：只读标准的提问，改写时照原包裁剪。 */
public final class DnsCodec {

    public static final int TYPE_A = 1;

    private DnsCodec() {}

    public static final class Question {
        /**
         * name has no trailing dot; end is the offset just past the question's type and class
         * fields.
         */
        public String name = "";
        public int type;
        public int end;
    }

    /** 读第一条提问。格式不对就返回 null。 */
    public static Question readQuestion(byte[] msg, int off, int len) {
        // The packet needs at least a 12-byte header. len is compared as an end index into msg,
        // which equals a byte count when off is 0.
        if (msg == null || off < 0 || len > msg.length || off + 12 > len) {
            return null;
        }
        Question q = new Question();
        StringBuilder name = new StringBuilder(64);
        int p = off + 12;
        int labels = 0;
        // The limit of 80 labels bounds the loop even on crafted input. If the limit is hit, p
        // stays wherever the last label ended.
        while (p < len && labels++ < 80) {
            int n = msg[p] & 0xff;
            if (n == 0) {
                p++;
                break;
            }
            if ((n & 0xc0) == 0xc0) { // 压缩指针：跳过两字节，名字到此为止
                p += 2;
                break;
            }
            // A label is at most 63 bytes and must fit inside the packet, otherwise the question
            // is rejected. Each byte is appended as a Latin-1 char.
            if (n > 63 || p + 1 + n > len) {
                return null;
            }
            for (int i = 0; i < n; i++) {
                name.append((char) (msg[p + 1 + i] & 0xff));
            }
            name.append('.');
            p += 1 + n;
        }
        // Four bytes are needed after the name: two for the type and two for the class. The class
        // is skipped rather than checked.
        if (p + 4 > len) {
            return null;
        }
        q.name = name.length() == 0 ? "" : name.substring(0, name.length() - 1);
        q.type = ((msg[p] & 0xff) << 8) | (msg[p + 1] & 0xff);
        q.end = p + 4;
        return q;
    }

    /** A 类型回 0.0.0.0，其余类型回 NXDOMAIN。 */
    public static byte[] blockedAnswer(byte[] q, Question qq) {
        if (qq.type == TYPE_A) {
            return withAddress(q, qq, new byte[] {0, 0, 0, 0});
        }
        // Every non-A type, including AAAA, gets the same NXDOMAIN reply as deadAnswer.
        return emptyAnswer(q, qq, 3);
    }

    /** 回一条 NXDOMAIN 空答复。 */
    public static byte[] deadAnswer(byte[] q, Question qq) {
        return emptyAnswer(q, qq, 3);
    }

    /**
     * The reply is the trimmed query plus one 16-byte answer record. The answer count is set to 1,
     * and the authority and additional counts are set to 0 because those sections were cut off.
     */
    private static byte[] withAddress(byte[] q, Question qq, byte[] address) {
        int ql = Math.min(qq.end, q.length);
        byte[] r = new byte[ql + 16];
        System.arraycopy(q, 0, r, 0, ql);
        write16(r, 2, flags(q, 0));
        write16(r, 4, 1);
        write16(r, 6, 1);
        write16(r, 8, 0);
        write16(r, 10, 0);
        int p = ql;
        // 0xc0 0x0c is a name pointer to offset 12, where the question name starts, so the name is
        // not repeated.
        r[p++] = (byte) 0xc0;
        r[p++] = 0x0c;
        r[p++] = (byte) ((TYPE_A >> 8) & 0xff);
        r[p++] = (byte) (TYPE_A & 0xff);
        // Class IN (1), then a four-byte TTL of 30 seconds, then a two-byte data length of 4 for
        // the IPv4 address.
        r[p++] = 0;
        r[p++] = 1;
        r[p++] = 0;
        r[p++] = 0;
        r[p++] = 0;
        r[p++] = 30;
        r[p++] = 0;
        r[p++] = (byte) address.length;
        System.arraycopy(address, 0, r, p, address.length);
        return r;
    }

    /**
     * Keeps the query's ID and question, sets the response code in the flags, and reports zero
     * records in every section.
     */
    private static byte[] emptyAnswer(byte[] q, Question qq, int rcode) {
        int ql = Math.min(qq.end, q.length);
        byte[] r = new byte[ql];
        System.arraycopy(q, 0, r, 0, ql);
        write16(r, 2, flags(q, rcode));
        write16(r, 4, 1);
        write16(r, 6, 0);
        write16(r, 8, 0);
        write16(r, 10, 0);
        return r;
    }

    private static int flags(byte[] q, int rcode) {
        int f = ((q[2] & 0xff) << 8) | (q[3] & 0xff);
        return (f & 0x0100) | 0x8080 | (rcode & 0x0f); // 保留 RD、置 QR/RA，填入响应码
    }

    static void write16(byte[] b, int off, int v) {
        b[off] = (byte) ((v >> 8) & 0xff);
        b[off + 1] = (byte) (v & 0xff);
    }
}
