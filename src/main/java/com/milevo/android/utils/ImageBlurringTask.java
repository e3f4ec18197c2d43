package com.milevo.android.utils;

/**
 * Held as a field by CreatePostActivity and CreateMessageActivity; nothing in the app uses it.
 */
public class ImageBlurringTask {
}
