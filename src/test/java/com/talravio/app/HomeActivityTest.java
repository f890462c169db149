/*
 * Opens the home screen through the full activity setup and checks its art, ring, status line,
 * clickable rows, zero counts and the rules line without an update time; text reads a view's text
 * and is shared with the other tests.
 */
package com.talravio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the home screen opens with its art, ring and lines. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void opensTheHomeScreen() {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertNotNull(((ImageView) a.findViewById(R.id.art)).getDrawable());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ring).getVisibility());
        assertEquals(DnsFilterService.lastLine, text(a, R.id.status));
        assertTrue(a.findViewById(R.id.filter_row).isClickable());
        assertTrue(a.findViewById(R.id.skip_row).isClickable());
        assertEquals("累计拦截 0 次 · 跳过 0 次", text(a, R.id.counts));
        // No update has run here, so the rules line has the count-only form.
        assertTrue(text(a, R.id.rules_line).matches("规则 \\d+ 条"));
    }

    static String text(HomeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
