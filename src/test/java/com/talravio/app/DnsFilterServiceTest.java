/*
 * Runs a local upstream DNS process for the whole class and drives DnsFilterService from the home
 * screen's filter row and through the Tunnel helper. Blocked names must be answered locally, other
 * names forwarded to the upstream, packets that are not IPv4/UDP or are cut short dropped, and a
 * dead first upstream skipped. Every test clears the static active flag first; afterwards it stops
 * a running service, restores the upstream setting and lets the VPN builder stub establish tunnels
 * again.
 */
package com.talravio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.talravio.stubs.ShadowVpnBuilder;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** Filter on from the home screen, blocked names answered locally, the rest forwarded, off. */
@RunWith(RobolectricTestRunner.class)
public class DnsFilterServiceTest {
    /**
     * One upstream process serves every test: it is started once before the class and destroyed
     * after it.
     */
    private static Process upstream;
    private ServiceController<DnsFilterService> service;

    @BeforeClass
    public static void startUpstream() throws Exception {
        upstream = Tunnel.upstream();
    }

    @AfterClass
    public static void stopUpstream() {
        upstream.destroy();
    }

    @Before
    public void idle() {
        // active is static, so a value left by an earlier test would change what the filter row
        // does.
        DnsFilterService.active = false;
    }

    @After
    public void stopService() throws Exception {
        // Only a running service is stopped, since some tests end with the filter already off.
        if (DnsFilterService.active) {
            Tunnel.stop(service);
        }
        // Puts back the single upstream that the fall-through test replaces with a list.
        System.setProperty("talravio.upstream", "127.0.0.1");
        ShadowVpnBuilder.setRefused(false);
    }

    @Test
    public void filterRowStartsBlocksForwardsAndStops() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent consent = new Intent("consent");
        // A non-null prepare result makes the row ask for consent instead of starting at once.
        ShadowVpnService.setPrepareResult(consent);
        home.findViewById(R.id.filter_row).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertSame(consent, asked.intent);
        // Returning RESULT_OK for the consent request makes the activity send ACTION_START.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, null);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DnsFilterService.ACTION_START, start.getAction());
        // The started-service intent is only recorded, so the test builds the service from it and
        // delivers it as start id 1.
        service = Robolectric.buildService(DnsFilterService.class, start).create().startCommand(0, 1);
        assertTrue(DnsFilterService.active);

        byte[] blocked = Tunnel.ask(0x1234, "doubleclick.net", DnsCodec.TYPE_A);
        // The answer keeps the query's id, and for an A query to a blocked name it carries the
        // address 0.0.0.0.
        assertEquals(0x1234, Tunnel.u16(blocked, 0));
        assertArrayEquals(new byte[] {0, 0, 0, 0}, Tunnel.address(blocked));
        byte[] forwarded = Tunnel.ask(0x2345, "news.example.org", DnsCodec.TYPE_A);
        // news.example.org is not blocked, so its answer comes from the test upstream, which
        // answers with 192.0.2.10.
        assertArrayEquals(new byte[] {(byte) 192, 0, 2, 10}, Tunnel.address(forwarded));
        // Only the blocked query counts; the forwarded one adds nothing.
        assertEquals(1, new Counters(home).blockToday());

        // One second lets the home screen's tick read the running state and the service's last
        // line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((Toggle) home.findViewById(R.id.filter_toggle)).isChecked());
        assertEquals("已拦截 doubleclick.net", HomeActivityTest.text(home, R.id.status));
        home.findViewById(R.id.filter_row).performClick();
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DnsFilterService.ACTION_STOP, stop.getAction());
        // The stop intent arrives as start id 2 on the same service.
        service.withIntent(stop).startCommand(0, 2);
        assertFalse(DnsFilterService.active);
        assertEquals("已停止", DnsFilterService.lastLine);
        Tunnel.assertReaderEnds();

        // With consent already given, the tap starts the filter at once.
        ShadowVpnService.setPrepareResult(null);
        // With a null prepare result the click path calls onActivityResult with RESULT_OK itself,
        // so a start intent is sent with no consent screen.
        home.findViewById(R.id.filter_row).performClick();
        assertEquals(DnsFilterService.ACTION_START,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void answersEachQueryShapeAndDropsBadPackets() throws Exception {
        service = Tunnel.start();
        byte[] aaaa = Tunnel.ask(7, "doubleclick.net", 28);
        // An AAAA query to a blocked name gets rcode 3 with an answer count of 0 instead of an
        // address record.
        assertEquals(3, Tunnel.rcode(aaaa));
        assertEquals(0, aaaa[7]); // no answer record
        assertArrayEquals(new byte[4], Tunnel.address(Tunnel.ask(8, "ad.criteo.com", 1)));
        assertArrayEquals(new byte[4], Tunnel.address(Tunnel.ask(9, "www.taboola.com", 1)));
        assertEquals("已拦截 www.taboola.com", DnsFilterService.lastLine);
        Counters counters = new Counters(RuntimeEnvironment.getApplication());
        // All three blocked queries count, both for today and in the total.
        assertEquals(3, counters.blockToday());
        assertEquals(3, counters.blockTotal());

        // The reply comes back with the ends swapped: from the DNS address and port 53 to the
        // device address and the client port.
        byte[] reply = Tunnel.send(Tunnel.packet(Tunnel.query(10, "outbrain.com", 1)), 8000);
        assertArrayEquals(Tunnel.DNS, Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(Tunnel.DEVICE, Arrays.copyOfRange(reply, 16, 20));
        assertEquals(53, Tunnel.u16(reply, 20));
        assertEquals(Tunnel.CLIENT_PORT, Tunnel.u16(reply, 22));

        byte[] tcp = Tunnel.packet(Tunnel.query(11, "outbrain.com", 1));
        // Protocol 6 is not UDP, so no reply arrives within 1500 ms; the same holds for a packet 6
        // bytes shorter than its total length says.
        tcp[9] = 6;
        assertNull(Tunnel.send(tcp, 1500));
        byte[] whole = Tunnel.packet(Tunnel.query(12, "outbrain.com", 1));
        assertNull(Tunnel.send(Arrays.copyOf(whole, whole.length - 6), 1500));
    }

    @Test
    public void deadFirstUpstreamFallsThroughToTheSecond() throws Exception {
        System.setProperty("talravio.upstream", "127.0.0.2,127.0.0.1");
        service = Tunnel.start();
        byte[] forwarded = Tunnel.ask(5, "news.example.org", DnsCodec.TYPE_A);
        assertArrayEquals(new byte[] {(byte) 192, 0, 2, 10}, Tunnel.address(forwarded));
    }

    @Test
    public void runsInTheForegroundWithANotificationThatOpensHome() throws Exception {
        service = Tunnel.start();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // The notification's content intent opens HomeActivity.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void withoutATunnelTheServiceStops() {
        // With the builder stub refusing, the service gets no tunnel, stops itself and leaves the
        // no-permission line.
        ShadowVpnBuilder.setRefused(true);
        service = Tunnel.start();
        assertFalse(DnsFilterService.active);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals("没有拿到网络授权", DnsFilterService.lastLine);
    }
}
