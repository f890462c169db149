/*
 * Builds a full-width sheet dialog from the dialog_sheet layout, with a title, a body that can
 * scroll and up to two text buttons. Both buttons dismiss the dialog before running their
 * callback. After the dialog is shown, a posted check measures the body and limits the scroll area
 * to a fixed height only when the text is taller than that.
 */
package com.talravio.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 应用内弹窗：标题、可滚动的正文和最多两个按钮。
 */
public final class Dialogs {

    private Dialogs() {}

    public static void show(final Activity a, CharSequence title, CharSequence body,
            String primary, final Act onPrimary, String secondary, final Act onSecondary,
            boolean cancelable) {
        // A finishing or destroyed activity cannot host a window, so the call quietly does
        // nothing.
        if (a == null || a.isFinishing() || a.isDestroyed()) {
            return;
        }
        final Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = LayoutInflater.from(a).inflate(R.layout.dialog_sheet, null);
        d.setContentView(v);

        TextView t = v.findViewById(R.id.dlg_title);
        TextView b = v.findViewById(R.id.dlg_body);
        final ScrollView scroll = v.findViewById(R.id.dlg_scroll);
        TextView p = v.findViewById(R.id.dlg_primary);
        TextView s = v.findViewById(R.id.dlg_secondary);
        t.setText(title);
        b.setText(body);

        // A null or empty label hides the button entirely, and the callback is then never used.
        // Passing only a primary label gives a one-button dialog.
        if (primary == null || primary.length() == 0) {
            p.setVisibility(View.GONE);
        } else {
            p.setText(primary);
            p.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View x) {
                    // Dismissal happens first, so the callback runs after the sheet has started
                    // closing. A null callback makes the button dismiss-only.
                    d.dismiss();
                    if (onPrimary != null) {
                        onPrimary.run();
                    }
                }
            });
        }
        if (secondary == null || secondary.length() == 0) {
            s.setVisibility(View.GONE);
        } else {
            s.setText(secondary);
            s.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View x) {
                    d.dismiss();
                    if (onSecondary != null) {
                        onSecondary.run();
                    }
                }
            });
        }

        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is the screen width minus 52dp. For example, a 1080 px screen at density 3
            // gives 1080 − 156 = 924 px.
            int side = a.getResources().getDisplayMetrics().widthPixels - dp(a, 52);
            w.setLayout(side, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        d.setCancelable(cancelable);
        // Taps outside never close the dialog. Only the back key can, and only when cancelable is
        // true.
        d.setCanceledOnTouchOutside(false);
        d.show();

        // 按实际高度：只有正文超过上限，才把滚动区限高到上限。
        scroll.post(new Runnable() {
            @Override
            public void run() {
                int cap = dp(a, 268);
                // At density 2 the cap is 536 px. A 400 px body keeps its natural height, while a
                // 900 px body makes the scroll area 536 px tall so the text scrolls.
                if (b.getHeight() > cap) {
                    ViewGroup.LayoutParams lp = scroll.getLayoutParams();
                    lp.height = cap;
                    scroll.setLayoutParams(lp);
                }
            }
        });
    }

    /**
     * Converts dp to pixels with rounding. For example, 52dp at density 2.75 is 143 px.
     */
    static int dp(Activity a, int v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }

    public interface Act {
        void run();
    }
}
