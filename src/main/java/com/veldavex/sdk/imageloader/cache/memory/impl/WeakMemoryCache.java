package com.veldavex.sdk.imageloader.cache.memory.impl;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.BaseMemoryCache;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Memory cache with {@linkplain java.lang.ref.WeakReference weak references} to bitmaps
 * <br />
 * Suitable for panoramas or another cases when cached bitmaps have explicitly limited lifetime.<br />
 * <b>NOTE:</b> This cache uses only weak references.
 *
 */
public class WeakMemoryCache extends BaseMemoryCache {
    @Override
    protected Reference<Bitmap> createReference(Bitmap value) {
        // Each bitmap is held only weakly, so the garbage collector may reclaim it once no view or
        // other strong reference uses it.
        return new WeakReference<>(value);
    }
}
