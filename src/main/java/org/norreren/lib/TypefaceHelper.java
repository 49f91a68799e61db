/*
 * Caches Typeface objects loaded from assets, keyed by asset path, so each font file is created
 * once. All access is synchronized on the shared table.
 */
package org.norreren.lib;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceHelper {
    public static final Hashtable<String, Typeface> cache = new Hashtable<>();

    /**
     * On failure it returns null and caches nothing, so a later call tries again.
     */
    public static Typeface get(Context c, String assetPath) {
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
                    cache.put(assetPath, t);
                } catch (Exception e) {
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
