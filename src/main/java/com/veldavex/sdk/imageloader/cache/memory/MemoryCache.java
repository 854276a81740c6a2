/*
 * Defines an in-memory bitmap cache keyed by string, where put returns a success flag and keys
 * lists the current entries.
 */
package com.veldavex.sdk.imageloader.cache.memory;

import android.graphics.Bitmap;

import java.util.Collection;

public interface MemoryCache {
    boolean put(String key, Bitmap value);

    Bitmap get(String key);

    Bitmap remove(String key);

    Collection<String> keys();

    void clear();
}
