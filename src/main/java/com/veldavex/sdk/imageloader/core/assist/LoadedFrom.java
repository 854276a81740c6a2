package com.veldavex.sdk.imageloader.core.assist;

/**
 * Indicates source image is loaded from.
 * May be added as parameter to
 * {@link com.veldavex.sdk.imageloader.core.listener.ImageLoadingListener#onLoadingComplete(String, android.view.View, android.graphics.Bitmap, LoadedFrom)}.
 *
 */
public enum LoadedFrom {
    /**
     * Tells whether the network, the disk cache or the memory cache supplied the bitmap.
     */
    NETWORK, DISC_CACHE, MEMORY_CACHE
}
