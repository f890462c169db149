package com.talravio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The skip service taps skip controls in other apps; the home screen leads to it. */
@RunWith(RobolectricTestRunner.class)
public class SkipServiceTest {
    private SkipService service;
    private Counters counters;

    @Before
    public void create() {
        service = Robolectric.buildService(SkipService.class).create().get();
        counters = new Counters(RuntimeEnvironment.getApplication());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    @Test
    public void homeLeadsToTheSettingsAndTheServiceTapsSkipInAnotherApp() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.talravio.app/com.talravio.app.SkipService");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(((Toggle) home.findViewById(R.id.skip_toggle)).isChecked());
        home.findViewById(R.id.skip_row).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.dlg_primary).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(home).getNextStartedActivity().getAction());

        AccessibilityNodeInfo container = node(null, "com.video.app", null);
        container.setClickable(true);
        node(container, null, "跳过 3");
        assertTrue(tap(container));
        assertEquals(1, counters.skipTotal());
    }

    @Test
    public void passesOverWhatItMustNotTap() {
        // A second event within 800 ms of a tap taps nothing.
        AccessibilityNodeInfo first = node(null, "com.video.app", "Skip");
        assertTrue(tap(first));
        AccessibilityNodeInfo again = node(null, "com.video.app", "Skip");
        assertFalse(tap(again));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Text over 14 characters is passed over; a close_ad view id is tapped.
        AccessibilityNodeInfo root = node(null, "com.video.app", "跳过广告之前请先看完这一段很长的说明");
        AccessibilityNodeInfo close = node(root, null, null);
        close.setViewIdResourceName("com.video.app:id/btn_close_ad");
        close.setClickable(true);
        assertTrue(tap(root));
        assertFalse(shadowOf(root).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Windows of this app and of the system UI are left alone.
        assertFalse(tap(node(null, "com.talravio.app", "跳过")));
        assertFalse(tap(node(null, "com.android.systemui", "跳过")));
        assertEquals(2, counters.skipTotal());

        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other.app/other.app.Reader");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertFalse(((Toggle) home.findViewById(R.id.skip_toggle)).isChecked());
    }

    private static AccessibilityNodeInfo node(AccessibilityNodeInfo parent, String pkg,
            String text) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setEnabled(true);
        n.setPackageName(pkg);
        n.setText(text);
        if (parent != null) {
            shadowOf(parent).addChild(n);
        }
        if (text != null && parent == null) {
            n.setClickable(true);
        }
        return n;
    }

    /** Shows root as the active window, sends a window event, and tells whether a tap was made. */
    private boolean tap(AccessibilityNodeInfo root) {
        int before = counters.skipTotal();
        shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        return counters.skipTotal() > before;
    }
}
