package com.veldavex.sdk.imageloader.cache.disc;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Interface for disk cache.
 *
 */
public interface DiskCache {
    /**
     * Returns root directory of disk cache
     *
     * @return Root directory of disk cache
     */
    File getDirectory();

    /**
     * Returns file of cached image
     *
     * @param imageUri Original image URI
     * @return File of cached image or <b>null</b> if image wasn't cached
     */
    File get(String imageUri);

    /**
     * Saves image stream in the disk cache.
     * Incoming image stream shouldn't be closed in this method.
     *
     * @param imageUri    Original image URI
     * @param imageStream Image stream (it will be closed in ImageLoader)
     * @param listener    Maybe null
     * @return <b>true</b> - if image was saved successfully; <b>false</b> - if image wasn't saved in disk cache.
     * @throws java.io.IOException
     */
    boolean save(String imageUri, InputStream imageStream, IoUtils.CopyListener listener) throws IOException;

    /**
     * Saves bitmap in the disk cache.
     *
     * @param imageUri Original image URI
     * @param bitmap   Bitmap to save
     * @return <b>true</b> - if bitmap was saved successfully; <b>false</b> - if bitmap wasn't saved in disk cache.
     * @throws java.io.IOException
     */
    boolean save(String imageUri, Bitmap bitmap) throws IOException;

    /**
     * Removes image file associated with incoming URI
     *
     * @param imageUri Original image URI
     * @return <b>true</b> - if image file is deleted successfully; <b>false</b> - if image file is failed to delete
     * or file not exist.
     */
    boolean remove(String imageUri);

    /**
     * Closes disk cache, releases resources relates to disk cache.
     * <br />
     * <i>Note: Don't use this cache after calling this method!</i>
     */
    void close();

    /**
     * Clears disk cache
     */
    void clear();
}
