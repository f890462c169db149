package com.talravio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** Reading the question and the two shapes of a local answer. */
public class DnsCodecTest {

    @Test
    public void readsTheQuestionAndWhereItEnds() {
        byte[] q = Tunnel.query(1, "Ads.Example.com", 28);
        DnsCodec.Question qq = DnsCodec.readQuestion(q, 0, q.length);
        assertEquals("Ads.Example.com", qq.name);
        assertEquals(28, qq.type);
        assertEquals(q.length, qq.end);

        // A name that is a compression pointer ends there, and reads as empty.
        byte[] ptr = {0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, (byte) 0xc0, 12, 0, 1, 0, 1};
        qq = DnsCodec.readQuestion(ptr, 0, ptr.length);
        assertEquals("", qq.name);
        assertEquals(1, qq.type);
        assertEquals(ptr.length, qq.end);
    }

    @Test
    public void rejectsMalformedQuestions() {
        byte[] q = Tunnel.query(1, "example.com", 1);
        assertNull(DnsCodec.readQuestion(null, 0, 0));
        assertNull(DnsCodec.readQuestion(q, 0, 11));
        assertNull(DnsCodec.readQuestion(q, 0, q.length + 1));
        // No room for type and class after the name.
        assertNull(DnsCodec.readQuestion(q, 0, q.length - 1));
        // A label longer than 63 bytes, and one that runs past the end.
        byte[] big = q.clone();
        big[12] = 64;
        assertNull(DnsCodec.readQuestion(big, 0, big.length));
        byte[] past = q.clone();
        past[12] = 40;
        assertNull(DnsCodec.readQuestion(past, 0, past.length));
    }

    @Test
    public void blockedAnswerForAIsOneZeroAddressAndDropsWhatFollowsTheQuestion() {
        byte[] asked = Tunnel.query(0x4242, "ads.example.com", 1);
        byte[] q = Arrays.copyOf(asked, asked.length + 11);
        q[11] = 1; // one additional record after the question
        DnsCodec.Question qq = DnsCodec.readQuestion(q, 0, q.length);
        byte[] r = DnsCodec.blockedAnswer(q, qq);
        assertEquals(qq.end + 16, r.length);
        assertArrayEquals(new byte[] {0x42, 0x42, (byte) 0x81, (byte) 0x80, 0, 1, 0, 1, 0, 0, 0, 0},
                Arrays.copyOf(r, 12));
        assertArrayEquals(new byte[] {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 30, 0, 4, 0, 0, 0, 0},
                Arrays.copyOfRange(r, qq.end, r.length));
    }

    @Test
    public void blockedAnswerForOtherTypesIsNxdomainWithNoRecords() {
        byte[] q = Tunnel.query(7, "ads.example.com", 28);
        q[2] = 0; // RD not set: the answer does not set it either
        DnsCodec.Question qq = DnsCodec.readQuestion(q, 0, q.length);
        byte[] r = DnsCodec.blockedAnswer(q, qq);
        assertEquals(q.length, r.length);
        assertArrayEquals(new byte[] {0, 7, (byte) 0x80, (byte) 0x83, 0, 1, 0, 0, 0, 0, 0, 0},
                Arrays.copyOf(r, 12));
        assertArrayEquals(r, DnsCodec.deadAnswer(q, qq));
    }
}
