/*
 * Each call looks up the ICU transliterator by its ID again and runs it over the whole string.
 */
package org.norreren.lib;

import android.icu.text.Transliterator;

/**
 * Converts Burmese text between the Unicode and Zawgyi encodings with the platform's ICU
 * transliterators.
 */
public class ZawgyiConverter {

    /**
     * Uses the ICU ID "my-Zawgyi"; its mirror method below uses "Zawgyi-my".
     */
    public static String uni512zg1(String text) {
        return Transliterator.getInstance("my-Zawgyi").transliterate(text);
    }

    public static String zg12uni51(String text) {
        return Transliterator.getInstance("Zawgyi-my").transliterate(text);
    }
}
