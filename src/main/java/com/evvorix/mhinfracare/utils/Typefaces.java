/*
 * Loads a typeface from assets/<name>.ttf on its first request and returns that same instance
 * afterwards; the lock on the map keeps two threads from loading one name twice.
 */
package com.evvorix.mhinfracare.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from the app's assets ("name.ttf"), each loaded once and kept.
 */
public final class Typefaces {

    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    private Typefaces() {}

    public static Typeface get(Context context, String name) {
        synchronized (cache) {
            if (!cache.containsKey(name)) {
                cache.put(name, Typeface.createFromAsset(context.getAssets(), name + ".ttf"));
            }
            return cache.get(name);
        }
    }
}
