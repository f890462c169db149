/*
 * Checks that blocks from the filter and skips from the skip service reach the home screen's ring
 * and counts line, and that the reset control clears them only after the confirm button. The first
 * test drives real services through the Tunnel helper and a faked accessibility node. The second
 * seeds the counts preferences with an earlier day to show how today and the total differ. The
 * third runs four threads against one Counters to show no block is lost.
 */
package com.talravio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The home screen shows the counts the services make, and reset clears them after asking. */
@RunWith(RobolectricTestRunner.class)
public class CountsTest {

    @Test
    public void homeShowsTheCountsAndResetClearsThemAfterAsking() throws Exception {
        // The flag is static and outlives earlier tests, so each test sets it back before starting
        // the filter.
        DnsFilterService.active = false;
        ServiceController<DnsFilterService> filter = Tunnel.start();
        // doubleclick.net is on the block lists, so this one query adds one block for today and
        // for the total.
        Tunnel.ask(1, "doubleclick.net", DnsCodec.TYPE_A);
        SkipService skip = Robolectric.buildService(SkipService.class).create().get();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // A clickable, enabled node whose text is 跳过 is handed to the service as the window root,
        // so the content-changed event leads to exactly one counted skip.
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setEnabled(true);
        button.setClickable(true);
        button.setPackageName("com.video.app");
        button.setText("跳过");
        shadowOf(skip).setRootInActiveWindow(button);
        skip.onAccessibilityEvent(
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling one second lets the home screen's tick run refresh, which reads the counts into
        // the ring and the counts line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ringNumber(home));
        assertEquals("累计拦截 1 次 · 跳过 1 次", HomeActivityTest.text(home, R.id.counts));

        home.findViewById(R.id.reset).performClick();
        // The secondary button only cancels, so the counts after the next tick are unchanged.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_secondary).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("累计拦截 1 次 · 跳过 1 次", HomeActivityTest.text(home, R.id.counts));

        home.findViewById(R.id.reset).performClick();
        // No idling is needed here, because the confirm action calls refresh itself right after
        // counters.reset.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_primary).performClick();
        assertEquals(0, ringNumber(home));
        assertEquals("累计拦截 0 次 · 跳过 0 次", HomeActivityTest.text(home, R.id.counts));

        // A block after the reset counts up from zero again: ring 1, total 1, skips still 0.
        Tunnel.ask(2, "doubleclick.net", DnsCodec.TYPE_A);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ringNumber(home));
        assertEquals("累计拦截 1 次 · 跳过 0 次", HomeActivityTest.text(home, R.id.counts));
        Tunnel.stop(filter);
    }

    @Test
    public void earlierDaysCountInTheTotalOnlyAndResetClearsThemToo() {
        Context app = RuntimeEnvironment.getApplication();
        // Seeds an earlier day's key with 5 and the total with 5, so one new block gives today 1
        // but total 6, and reset must remove the old day's key too.
        app.getSharedPreferences("jp_counts", Context.MODE_PRIVATE).edit()
                .putInt("day_20000101", 5).putInt("block", 5).apply();
        Counters counters = new Counters(app);
        counters.addBlock();
        assertEquals(1, counters.blockToday());
        assertEquals(6, counters.blockTotal());
        counters.reset();
        assertEquals(0, app.getSharedPreferences("jp_counts", Context.MODE_PRIVATE)
                .getAll().size());
    }

    @Test
    public void blocksFromFourWorkersAtOnceAreAllCounted() throws Exception {
        // Four workers times 500 calls is 2000, and both the total and today's count must reach it
        // exactly.
        final Counters counters = new Counters(RuntimeEnvironment.getApplication());
        Thread[] workers = new Thread[4];
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int n = 0; n < 500; n++) {
                        counters.addBlock();
                    }
                }
            });
            workers[i].start();
        }
        for (Thread t : workers) {
            t.join();
        }
        assertEquals(2000, counters.blockTotal());
        assertEquals(2000, counters.blockToday());
    }

    /**
     * Reads the ring view's private field number by reflection to get the value the ring shows.
     */
    private static int ringNumber(HomeActivity home) throws Exception {
        Field number = StatusRing.class.getDeclaredField("number");
        number.setAccessible(true);
        return number.getInt(home.findViewById(R.id.ring));
    }
}
