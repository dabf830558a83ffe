/*
 * Shared string constants giving the image size parameter for full images and thumbnails.
 */
package com.zendavel.qphoto.common.util;

public class Params {
    public static final String IMAGE_SIZE_PARAM_ORIGINAL = "s800";
    public static final String IMAGE_SIZE_PARAM_THUMB = "s100";
}
