/*
 * Keeps running counts of skips and blocks in a private SharedPreferences store, plus one block
 * count per local calendar day. Only integers are written. reset wipes every key, including all
 * the per-day keys.
 */
package com.talravio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 拦截与跳过的计数。只记数字，不记内容。 */
public final class Counters {

    private static final String STORE = "jp_counts";
    private static final String K_SKIP = "skip";
    private static final String K_BLOCK = "block";
    private static final String K_DAY = "day_";

    private final SharedPreferences sp;

    public Counters(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public void addSkip() {
        bump(K_SKIP);
    }

    public void addBlock() {
        bump(K_BLOCK);
        // The day key is "day_" followed by the local date as yyyyMMdd, so each day starts from
        // zero. Old day keys stay in the store until reset clears it.
        bump(K_DAY + today());
    }

    public int skipTotal() {
        return sp.getInt(K_SKIP, 0);
    }

    public int blockTotal() {
        return sp.getInt(K_BLOCK, 0);
    }

    public int blockToday() {
        return sp.getInt(K_DAY + today(), 0);
    }

    public void reset() {
        sp.edit().clear().apply();
    }

    private synchronized void bump(String key) {
        // Reads the stored value, defaulting to 0, adds one and writes it back asynchronously with
        // apply. The filter's four workers share one instance, and the lock keeps them from losing
        // a count between the read and the write.
        sp.edit().putInt(key, sp.getInt(key, 0) + 1).apply();
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
