package com.talravio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The update control refreshes the rules, shows the result, and a running filter takes them. */
@RunWith(RobolectricTestRunner.class)
public class RuleUpdateTest {
    private final String unreachable = System.getProperty("talravio.sources");

    @After
    public void restoreSources() {
        System.setProperty("talravio.sources", unreachable);
    }

    @Test
    public void updateControlRefreshesShowsTheResultAndReloadsTheFilter() throws Exception {
        DnsFilterService.active = false;
        ServiceController<DnsFilterService> service = Tunnel.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int bundled = new RuleStore(home).count();

        home.findViewById(R.id.update).performClick();
        assertEquals("1 个来源都没有连上，规则没有变化（" + bundled + " 条）。", sheetBody());

        HttpServer lists = Lists.serve();
        try {
            Lists.useSources(lists, "domains.txt", "filters.txt", "hosts.txt", "missing.txt");
            home.findViewById(R.id.update).performClick();
            String body = sheetBody();
            assertEquals("连上 3/4 个来源，现有 " + new RuleStore(home).count() + " 条规则。", body);
        } finally {
            lists.stop(0);
        }
        Intent reload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DnsFilterService.ACTION_RELOAD, reload.getAction());
        service.withIntent(reload).startCommand(0, 2);
        assertArrayEquals(new byte[4],
                Tunnel.address(Tunnel.ask(3, "only-in-domains.example-ads.com", 1)));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RuleStore store = new RuleStore(home);
        assertEquals("规则 " + store.count() + " 条 · 更新于 " + store.updatedText(),
                HomeActivityTest.text(home, R.id.rules_line));
        Tunnel.stop(service);
    }

    /** Waits for the update thread's sheet and returns its body. */
    private static String sheetBody() throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d != before) {
                return ((TextView) d.findViewById(R.id.dlg_body)).getText().toString();
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no sheet");
    }
}
