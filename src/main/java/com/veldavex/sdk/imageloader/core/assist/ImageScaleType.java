package com.veldavex.sdk.imageloader.core.assist;

/**
 * Defines type of image scaling
 *
 */
public enum ImageScaleType {
    /**
     * Don't scale image. Scale param always equals 1.
     */
    NONE,

    /**
     * Don't scale image but use real scale to create safe scale value (to avoid OOM). Scale param has real value
     * based on resolution of target view or other size params getting in
     * {@link com.veldavex.sdk.imageloader.core.DisplayImageOptions.Builder#extraForDownloader(Object) extra} parameter of
     * {@link com.veldavex.sdk.imageloader.core.DisplayImageOptions DisplayImageOptions}
     */
    NONE_SAFE,

    /**
     * Scale the image down to the smallest power of 2 that I greater than the target view/image size.<br />
     * <b>Example:</b>
     * <li/>Incoming parameters: srcSize(120x80), targetSize(50x50)
     * <li/>Scale: 2
     */
    IN_SAMPLE_POWER_OF_2,

    /**
     * Scale the image down by an integer factor. Desirable when you want to get exact X times reduced image.<br />
     * <b>Example:</b>
     * <li/>Incoming parameters: srcSize(120x80), targetSize(50x50)
     * <li/>Scale: 2
     */
    IN_SAMPLE_INT,

    /**
     * Scale the image so that both dimensions of the image will be equal to or less than the corresponding dimension
     * of the target view/image. The image is scaled preserving the original aspect ratio.
     * <br /><b>Example:</b>
     * <li/>Incoming parameters: srcSize(120x80), targetSize(50x50)
     * <li/>Scale: 0.416
     */
    EXACTLY,

    /**
     * Scale the image so that both dimensions of the image will be equal to or <b>larger</b> than the corresponding
     * dimension of the target view/image. The image is scaled preserving the original aspect ratio.
     * <br />This scale type may upscale images (if the size <b>of an image</b> is smaller than the size <b>of a target
     * view</b>).
     * <br /><b>Example:</b>
     * <li/>Incoming parameters: srcSize(120x80), targetSize(50x50)
     * <li/>Scale: 0.625
     */
    EXACTLY_STRETCHED
}
