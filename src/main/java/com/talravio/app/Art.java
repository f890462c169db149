/*
 * Picks one of five bundled quiet-screen images by day of year and loads it from the app assets
 * into an ImageView. forToday returns an asset path and apply decodes that path into the view; if
 * anything fails, the view keeps its current image.
 */
package com.talravio.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.Calendar;

/** 安静画面：五张图，按日子轮换。 */
public final class Art {

    private static final String[] FILES = {
            "art/quiet_01.png", "art/quiet_02.png", "art/quiet_03.png",
            "art/quiet_04.png", "art/quiet_05.png",
    };

    private Art() {}

    public static String forToday() {
        int day = Math.abs(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        // DAY_OF_YEAR runs from 1 to 366, so the index cycles through the five files. For example,
        // day 33 gives 33 % 5 = 3, which is quiet_04.png.
        return FILES[day % FILES.length];
    }

    public static void apply(Context ctx, ImageView view, String file) {
        if (view == null || file == null) {
            return;
        }
        InputStream in = null;
        try {
            in = ctx.getAssets().open(file);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A sample size of 2 decodes the image at half its width and half its height, which is
            // a quarter of the pixels.
            opts.inSampleSize = 2;
            Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
            if (bmp != null) {
                view.setImageBitmap(bmp);
            }
        } catch (Exception ignored) {
            // 画不出就不设图
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
