// Stand-in for the photo editor library's ImageSizes: the size of an image as stored and as decoded,
// filled by DecodeUtils.decode.
package com.aviary.android.feather.library.utils;

public class ImageSizes {

    public int realWidth;
    public int realHeight;
    public int width;
    public int height;
}
