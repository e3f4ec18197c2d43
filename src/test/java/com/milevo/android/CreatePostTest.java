package com.milevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import com.milevo.android.helpers.PostUploadService;
import com.milevo.android.models.Post;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Phone;

/** Creating a post (camera, gallery, video, audio) and its upload. */
public class CreatePostTest extends AppTest {

    @Test
    public void galleryPostWithCaptionExpiryAndFollowersOnlyShowsInTheFeedsAndTheGrid() throws Exception {
        JSONObject anna = signIn("anna");
        Activity dashboard = dashboard();

        Activity create = choose(dashboard, R.id.gallery);
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Gallery.add(image("lake.jpg", Color.BLUE));
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

        ((EditText) create.findViewById(R.id.add_caption)).setText("Sunset at the lake");
        click(create, R.id.create_post_milevo_corner);
        click(create, R.id.peddle_board_one_day);
        ((Spinner) create.findViewById(R.id.post_to_feed)).setSelection(1);
        Phone.run(50);
        click(create, R.id.post_button);
        assertTrue(create.isFinishing());

        upload();
        assertTrue(waitFor(() -> server.posts("anna").size() == 1));
        Map<String, Object> post = server.posts("anna").get(0);
        assertEquals("Sunset at the lake", post.get("message"));
        assertEquals("image", post.get("type"));
        assertEquals("true", post.get("friends_only"));
        assertEquals("true", post.get("share_milevo"));
        long left = Long.parseLong((String) post.get("expires_in"));
        assertTrue(left > 86000000L && left <= 86400000L);
        assertTrue(((String) post.get("image")).startsWith("/media/"));

        click(dashboard, R.id.home);
        PostsActivity posts = (PostsActivity) dashboard;
        assertTrue(waitFor(() -> posts.mData_World.size() == 1 && posts.mData_Friends.size() == 1));
        assertEquals("Sunset at the lake", ((Post) posts.mData_Friends.get(0)).getMessage());

        UserPostsActivity grid = (UserPostsActivity) Phone.open(new Intent(app, UserPostsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("user_id", anna.getString("user_id")));
        assertTrue(waitFor(() -> !grid.mData_posts.isEmpty()));
        assertEquals(post.get("id"), ((Post) grid.mData_posts.get(0)).getId());
    }

    // ---- the phone's side ----

    /** The dashboard, opened with the intent the splash screen sends a signed-in user. */
    private Activity dashboard() {
        return Phone.open(new Intent(app, PostsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /** Opens the create-post picker on the dashboard and makes a choice; the screen the app opens. */
    private static Activity choose(Activity dashboard, int choice) {
        click(dashboard, R.id.create_post);
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        return next();
    }

    /** Runs the upload service the app asked for, as the phone starts it. */
    private void upload() {
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        Robolectric.buildService(PostUploadService.class, service).create().startCommand(0, 1);
    }

    /** A small JPEG file in the app's cache dir, as a camera would write it. */
    private File image(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The phone's media store as the gallery hands its items over: content://media/... Uris, their type and bytes. */
    public static class Gallery extends ContentProvider {
        private static final List<File> files = new ArrayList<>();

        static Uri add(File file) {
            Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
            files.add(file);
            Uri base = file.getName().endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uri = Uri.withAppendedPath(base, String.valueOf(files.size() - 1));
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            return uri;
        }

        private static File file(Uri uri) {
            return files.get(Integer.parseInt(uri.getLastPathSegment()));
        }

        @Override
        public String getType(Uri uri) {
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
}
