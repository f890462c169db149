/*
 * The home screen: today's art, the status ring, the filter and skip rows, the counts line with
 * its reset control and the rules line with its update control. While resumed it re-reads the
 * service state and the counts once a second.
 */
package com.talravio.app;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

/** 首页：状态环、两个开关行、计数和规则。 */
public class HomeActivity extends Activity {

    private static final int REQ_VPN = 1;
    private static final long TICK_MS = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Counters counters;
    private RuleStore store;
    private StatusRing ring;
    private TextView status;
    private TextView counts;
    private TextView rulesLine;
    private Toggle filterToggle;
    private Toggle skipToggle;
    private boolean updating;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, TICK_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        counters = new Counters(this);
        store = new RuleStore(this);
        ring = findViewById(R.id.ring);
        status = findViewById(R.id.status);
        counts = findViewById(R.id.counts);
        rulesLine = findViewById(R.id.rules_line);
        filterToggle = findViewById(R.id.filter_toggle);
        skipToggle = findViewById(R.id.skip_toggle);
        Art.apply(this, findViewById(R.id.art), Art.forToday());

        findViewById(R.id.filter_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DnsFilterService.active) {
                    send(DnsFilterService.ACTION_STOP);
                    return;
                }
                Intent consent = VpnService.prepare(HomeActivity.this);
                if (consent != null) {
                    startActivityForResult(consent, REQ_VPN);
                } else {
                    onActivityResult(REQ_VPN, RESULT_OK, null);
                }
            }
        });
        findViewById(R.id.skip_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ask(R.string.skip_label, R.string.skip_body, R.string.go_settings,
                        new Dialogs.Act() {
                            @Override
                            public void run() {
                                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                            }
                        });
            }
        });
        findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ask(R.string.reset_title, R.string.reset_body, R.string.reset, new Dialogs.Act() {
                    @Override
                    public void run() {
                        counters.reset();
                        refresh();
                    }
                });
            }
        });
        findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(tick);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_VPN && resultCode == RESULT_OK) {
            send(DnsFilterService.ACTION_START);
        }
    }

    /** 下载规则在后台线程里跑，结果回到界面线程再弹窗。 */
    private void update() {
        if (updating) {
            return;
        }
        updating = true;
        rulesLine.setText(R.string.updating);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int[] r = store.refresh();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updating = false;
                        if (r[0] > 0 && DnsFilterService.active) {
                            send(DnsFilterService.ACTION_RELOAD);
                        }
                        refresh();
                        Dialogs.show(HomeActivity.this, getString(R.string.update),
                                getString(r[0] > 0 ? R.string.update_ok : R.string.update_none,
                                        r[0], r[1], r[2]),
                                getString(R.string.ok), null, null, null, true);
                    }
                });
            }
        }, "jp-rules-update").start();
    }

    /** A two-button sheet whose secondary button only cancels. */
    private void ask(int title, int body, int primary, Dialogs.Act onPrimary) {
        Dialogs.show(this, getString(title), getString(body), getString(primary), onPrimary,
                getString(R.string.cancel), null, true);
    }

    private void send(String action) {
        startService(new Intent(this, DnsFilterService.class).setAction(action));
    }

    private void refresh() {
        boolean on = DnsFilterService.active;
        ring.setNumber(counters.blockToday());
        ring.setOn(on);
        status.setText(DnsFilterService.lastLine);
        filterToggle.setChecked(on, true);
        skipToggle.setChecked(skipEnabled(), true);
        counts.setText(getString(R.string.counts_fmt, counters.blockTotal(), counters.skipTotal()));
        if (updating) {
            return;
        }
        int n = on ? DnsFilterService.rules : store.count();
        String time = store.updatedText();
        rulesLine.setText(time == null ? getString(R.string.rules_fmt, n)
                : getString(R.string.rules_time_fmt, n, time));
    }

    /** 系统设置里启用的无障碍服务列表中有 SkipService 就算开着。 */
    private boolean skipEnabled() {
        String list = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return list != null && list.contains(getPackageName() + "/" + SkipService.class.getName());
    }
}
