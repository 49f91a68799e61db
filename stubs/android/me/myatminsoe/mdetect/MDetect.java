/*
 * isUnicode measures both strings with one default Paint and compares the widths exactly.
 */
package me.myatminsoe.mdetect;

import android.graphics.Paint;

/**
 * Stand-in for the MDetect library, which no registry here serves. It tells whether the device
 * renders Burmese as Unicode: a stacked consonant pair then draws as wide as one consonant, while
 * a Zawgyi font draws the three characters side by side.
 */
public final class MDetect {
    public static final MDetect INSTANCE = new MDetect();

    private MDetect() {
    }

    public boolean isUnicode() {
        Paint paint = new Paint();
        return paint.measureText("\u1000\u1039\u1000") == paint.measureText("\u1000");
    }
}
