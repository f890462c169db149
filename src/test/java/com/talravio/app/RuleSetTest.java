/*
 * Feeds RuleSet list text in each line format it reads and checks what load counts, how allow
 * rules beat deny rules whichever loads first, and that hit matches a listed name and its
 * subdomains only on whole labels, with case and a trailing dot ignored.
 */
package com.talravio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each line format the lists use, and how names match. */
public class RuleSetTest {

    @Test
    public void readsEachLineFormatAndSkipsCommentsAndPatterns() {
        RuleSet r = new RuleSet();
        int added = r.load("# comment\n! comment\n[Adblock Plus 2.0]\n"
                + "plain.example.com\n"
                + "||filter.example.com^$third-party\n"
                + "||path.example.com/ads\n"
                + "0.0.0.0 zero.example.com\n"
                + "127.0.0.1\tlocal.example.com\n"
                + ":: six.example.com\n"
                + "*.wild.example.com\n"
                + "a.b\n"
                + "nodot\n");
        assertEquals(6, added);
        for (String host : new String[] {"plain.example.com", "filter.example.com",
                "path.example.com", "zero.example.com", "local.example.com", "six.example.com"}) {
            assertTrue(host, r.hit(host));
        }
        assertFalse(r.hit("wild.example.com"));
        assertFalse(r.hit("x.wild.example.com"));
        // dump gives one line per stored rule, six here.
        assertEquals(6, r.dump().split("\n").length);
    }

    @Test
    public void allowRulesWinOverDenyRulesInEitherOrder() {
        RuleSet r = new RuleSet();
        r.load("ads.example.com\n@@||good.ads.example.com^\n@@||fine.example.net^\n");
        // An allow rule for the same name is already loaded, so the deny line adds nothing and
        // load returns 0.
        assertEquals(0, r.load("fine.example.net\n"));
        assertFalse(r.hit("fine.example.net"));
        assertFalse(r.hit("good.ads.example.com"));
        assertFalse(r.hit("x.good.ads.example.com"));
        assertTrue(r.hit("bad.ads.example.com"));
        // Allowing a name that is already denied makes load return -1, and its subdomains stop
        // hitting.
        assertEquals(-1, r.load("@@ads.example.com\n"));
        assertFalse(r.hit("bad.ads.example.com"));
    }

    @Test
    public void matchesOnLabelBoundariesOnly() {
        RuleSet r = new RuleSet();
        // The trailing dot and upper case on TRACK.example.org. still make it match
        // track.example.org.
        r.load("ads.example.com\nwww.tracker.net\nTRACK.example.org.\n");
        assertTrue(r.hit("ads.example.com"));
        assertTrue(r.hit("deep.sub.ads.example.com."));
        assertTrue(r.hit("WWW.ads.example.com"));
        assertTrue(r.hit("tracker.net"));
        assertTrue(r.hit("track.example.org"));
        // badads.example.com does not end on a label boundary of ads.example.com, and the parent
        // example.com was never listed.
        assertFalse(r.hit("badads.example.com"));
        assertFalse(r.hit("example.com"));
        // A bare top-level name never matches, even one a list names.
        r.load("com\n");
        assertFalse(r.hit("com"));
        assertFalse(r.hit("other.com"));
        assertFalse(r.hit(null));
    }
}
