/*
 * Serves media Uris for the tests as a content provider under MediaStore's authority, keeping a
 * static list of files whose list index is the last segment of each item's Uri. add registers a
 * file and wires the shadow content resolver so the Uri reads and writes that file, and call does
 * the same for a path passed to it. getType answers collection and item MIME types; the query,
 * insert, delete and update methods return null or 0.
 */
package com.milevo.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's media store for the tests: its items go by content://media/... Uris, with their type and bytes, as
 * the gallery hands them over; it scans a file a camera app is asked to write to, as Android does for an app that
 * targets an old SDK.
 */
public class PhoneMediaStore extends ContentProvider {
    /**
     * Static, so the provider instance Robolectric creates, add and file all share one list; a
     * file's index here is its Uri's id.
     */
    private static final List<File> files = new ArrayList<>();

    /** An empty store, registered with the phone. */
    static void install() {
        files.clear();
        // Registered after the clear, so ids start at 0 again.
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
    }

    static Uri add(File file) {
        files.add(file);
        // A .mp4 name goes under the video collection and anything else under images.
        Uri base = file.getName().endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri uri = Uri.withAppendedPath(base, String.valueOf(files.size() - 1));
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // The supplier can't throw checked exceptions, so a missing file surfaces as an
                // unchecked one when the stream is opened.
                throw new IllegalStateException(e);
            }
        });
        resolver.registerOutputStreamSupplier(uri, () -> {
            try {
                // Opening a FileOutputStream truncates the file, so each write through the Uri
                // replaces its contents.
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    static File file(Uri uri) {
        // The Uri's last segment must be an id made by add; a non-numeric one throws
        // NumberFormatException and an unknown number IndexOutOfBoundsException.
        return files.get(Integer.parseInt(uri.getLastPathSegment()));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        // arg is taken as a file path; the new Uri is returned under EXTRA_STREAM.
        out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        if (uri.getLastPathSegment().equals("media"))
            return "vnd.android.cursor.dir/" + uri.getPathSegments().get(1);
        // Items get a MIME type from their file's extension, the same .mp4 rule add uses.
        return file(uri).getName().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
