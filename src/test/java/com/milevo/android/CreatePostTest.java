/*
 * Drives post creation from the dashboard picker or a start-mode intent through to the server.
 * Each test plays the other apps' part by returning results to the screen's requests: gallery
 * pick, camera or video capture, editor, Facebook login. It then taps Post and starts
 * PostUploadService itself from the intent the app asked for. Results are checked on the server's
 * stored posts, media and tweets, and on the screens asked for after the upload. post() ties these
 * steps together and waits until the new post is stored and the upload notice is cleared.
 */
package com.milevo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import com.aviary.android.feather.FeatherActivity;
import com.facebook.LoginActivity;
import com.google.android.gms.plus.PlusShare;
import com.milevo.android.helpers.PostUploadService;
import com.milevo.android.models.Post;
import com.milevo.android.models.Session;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Phone;

/** Creating a post (gallery, camera, video, audio), its upload, and sharing it after the upload. */
public class CreatePostTest extends AppTest {

    @Before
    public void mediaStore() {
        // Installed before each test, because PhoneMediaStore.add and file below depend on it.
        PhoneMediaStore.install();
    }

    @Test
    public void galleryPostWithCaptionExpiryAndFollowersOnlyShowsInTheFeedsAndTheGrid() throws Exception {
        // The returned user record supplies the user_id that opens anna's grid at the end.
        JSONObject anna = signIn("anna");
        Activity dashboard = dashboard();

        Activity create = choose(dashboard, R.id.gallery);
        // The create screen asks for a gallery pick as soon as it opens; the test answers in the
        // gallery's place.
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = PhoneMediaStore.add(image("lake.jpg", Color.BLUE));
        // The picked photo comes back as the result intent's data Uri, as a gallery app returns
        // it.
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

        ((EditText) create.findViewById(R.id.add_caption)).setText("Sunset at the lake");
        // Each of the three settings below shows up as a form field on the server: share_milevo,
        // expires_in and friends_only (spinner index 1).
        click(create, R.id.create_post_milevo_corner);
        click(create, R.id.peddle_board_one_day);
        ((Spinner) create.findViewById(R.id.post_to_feed)).setSelection(1);
        // Lets the spinner's selection listener run before Post is tapped.
        Phone.run(50);
        Map<String, Object> post = post(create);
        assertEquals("Sunset at the lake", post.get("message"));
        assertEquals("image", post.get("type"));
        assertEquals("true", post.get("friends_only"));
        assertEquals("true", post.get("share_milevo"));
        // expires_in is the remaining lifetime in milliseconds: 86,400,000 is 24 hours, and the
        // lower bound 86,000,000 allows up to 400 s to pass between the tap and this check.
        long left = Long.parseLong((String) post.get("expires_in"));
        assertTrue(left > 86000000L && left <= 86400000L);
        // The uploaded image is served back from a path under /media/.
        assertTrue(((String) post.get("image")).startsWith("/media/"));

        click(dashboard, R.id.home);
        PostsActivity posts = (PostsActivity) dashboard;
        // Tapping home reloads the dashboard; the post is followers-only yet counted once in each
        // of mData_World and mData_Friends.
        assertTrue(waitFor(() -> posts.mData_World.size() == 1 && posts.mData_Friends.size() == 1));
        assertEquals("Sunset at the lake", ((Post) posts.mData_Friends.get(0)).getMessage());

        // NEW_TASK is needed because the screen is started from the application context, not from
        // an activity.
        UserPostsActivity grid = (UserPostsActivity) Phone.open(new Intent(app, UserPostsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("user_id", anna.getString("user_id")));
        assertTrue(waitFor(() -> !grid.mData_posts.isEmpty()));
        // The grid's first post has the id of the upload.
        assertEquals(post.get("id"), ((Post) grid.mData_posts.get(0)).getId());
    }

    @Test
    public void aGalleryItemWithNoTypePostsAsAPhotoOnAPhoneWithNoPicturesFolder() throws Exception {
        signIn("anna");
        // storage where the app's media folder can't be made (it would go where nothing can be written)
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // MyCameraApp under Pictures becomes a link into /proc, where nothing can be made, so the
        // app cannot create its media folder and must post the photo anyway.
        Files.createSymbolicLink(new File(pictures, "MyCameraApp").toPath(), Paths.get("/proc/no-storage/MyCameraApp"));
        Activity create = choose(dashboard(), R.id.gallery);
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        // a gallery app that hands over its own content Uri and reports no type for it
        Uri photo = Uri.parse("content://com.example.photos/item/1");
        byte[] bytes = jpeg(Color.GREEN);
        // Lets the resolver open the Uri; a new stream is made on each open, so the bytes can be
        // read more than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(bytes));
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        ((EditText) create.findViewById(R.id.add_caption)).setText("Green");
        Map<String, Object> post = post(create);
        // With no type reported, the item is still posted as an image.
        assertEquals("image", post.get("type"));
        assertTrue(media((String) post.get("image")).length > 0);
    }

    @Test
    public void cameraPhotoGoesThroughTheEditorAndPostsWithoutTheMilevoShare() throws Exception {
        signIn("anna");
        Activity create = Phone.open(mode(CreatePostActivity.CAMERA_MODE));
        Intent capture = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app chooses where the camera writes; the test writes a JPEG to that file and returns
        // no data, as a camera app does with EXTRA_OUTPUT.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(PhoneMediaStore.file(output), jpeg(Color.RED));
        shadowOf(create).receiveResult(capture, Activity.RESULT_OK, null);

        // Edit opens the Aviary FeatherActivity on the captured file's path.
        click(create, R.id.edit_image);
        Intent edit = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(FeatherActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(PhoneMediaStore.file(output).getPath(), edit.getData().getPath());
        Activity editor = Robolectric.buildActivity(FeatherActivity.class, edit).setup().get();
        // The editor is really created, and whatever result code and intent it leaves are passed
        // back to the create screen.
        shadowOf(create).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        ((EditText) create.findViewById(R.id.add_caption)).setText("Red");
        // After this tap both share_milevo and friends_only reach the server as "false".
        click(create, R.id.post_to_bp);
        Map<String, Object> post = post(create);
        assertEquals("Red", post.get("message"));
        assertEquals("image", post.get("type"));
        assertEquals("false", post.get("share_milevo"));
        assertEquals("false", post.get("friends_only"));
        assertTrue(media((String) post.get("image")).length > 0);
    }

    @Test
    public void videoAndAudioPostsUploadTheirFileWithAPreviewImage() throws Exception {
        signIn("anna");
        Activity create = Phone.open(mode(CreatePostActivity.VIDEO_MODE));
        Intent capture = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] video = "video frames".getBytes("UTF-8");
        write(PhoneMediaStore.file(output), video);
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Gives the media retriever a 64x48 frame for the video file at time 0, so the app can
        // make its preview image.
        ShadowMediaMetadataRetriever.addFrame(app, Uri.fromFile(PhoneMediaStore.file(output)), 0, frame);
        shadowOf(create).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(output));
        ((EditText) create.findViewById(R.id.add_caption)).setText("Waves");
        Map<String, Object> post = post(create);
        assertEquals("video", post.get("type"));
        assertEquals("Waves", post.get("message"));
        // The video bytes arrive unchanged, and a non-empty preview is uploaded beside them.
        assertArrayEquals(video, media((String) post.get("video")));
        assertTrue(media((String) post.get("image")).length > 0);

        Activity recorder = Phone.open(mode(CreatePostActivity.AUDIO_MODE));
        // Recording starts the app's MediaRecorder, held in its mRecorder field; the test writes
        // the "recorded" bytes to the path the recorder was given.
        click(recorder, R.id.audio_control_record);
        MediaRecorder mic = ReflectionHelpers.getField(recorder, "mRecorder");
        byte[] audio = "recorded sound".getBytes("UTF-8");
        write(new File(shadowOf(mic).getOutputPath()), audio);
        click(recorder, R.id.audio_post_button);
        ((EditText) recorder.findViewById(R.id.add_caption)).setText("Hello");
        post = post(recorder);
        // An audio post is uploaded with type "video", its recording in the video field.
        assertEquals("video", post.get("type"));
        assertEquals("Hello", post.get("message"));
        assertArrayEquals(audio, media((String) post.get("video")));
    }

    @Test
    public void aCancelledCaptureClosesTheScreenAndARefusedUploadEndsInAFailedNotice() throws Exception {
        signIn("anna");
        Activity camera = Phone.open(mode(CreatePostActivity.CAMERA_MODE));
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        // A cancelled capture closes the create screen at once.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertTrue(camera.isFinishing());

        Activity create = Phone.open(mode(CreatePostActivity.GALLERY_MODE));
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PhoneMediaStore.add(image("dusk.jpg", Color.BLACK))));
        // With a key the server does not accept, the upload is refused.
        Session.currentSession().setApi_key("revoked");
        click(create, R.id.post_button);
        upload();
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        // The service reports the refusal in its notice; no post is stored.
        assertTrue(waitFor(() -> "Upload failed.".equals(title(notices))));
        assertTrue(server.posts("anna").isEmpty());
    }

    @Test
    public void afterTheUploadThePostIsTweetedThenSharedOnGooglePlus() throws Exception {
        signIn("anna");
        Activity create = Phone.open(mode(CreatePostActivity.GALLERY_MODE));
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PhoneMediaStore.add(image("sea.jpg", Color.CYAN))));
        ((EditText) create.findViewById(R.id.add_caption)).setText("Off to the sea");
        click(create, R.id.post_to_twitter);
        click(create, R.id.post_to_plus);
        // Both shares are switched on before Post; they run only after the upload, in the order
        // checked below.
        String id = (String) post(create).get("id");

        // Twitter: request token, the authentication page in the browser, its redirect back to the app
        Intent share = Phone.nextStarted(10000);
        assertEquals(TwitterShareActivity.class.getName(), share.getComponent().getClassName());
        ActivityController<TwitterShareActivity> twitter = Robolectric.buildActivity(TwitterShareActivity.class, share).setup();
        // The share screen opens the authentication page in the browser: an ACTION_VIEW intent
        // with no component, hence nextStartedAny.
        Intent browser = nextStartedAny();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The page's 302 target is the callback URL, wrapped as a browsable VIEW intent as the
        // browser would send it.
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect(browser.getData().toString())))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo handler = app.getPackageManager().resolveActivity(callback, 0).activityInfo;
        assertEquals(TwitterShareActivity.class.getName(), handler.name);
        // The manifest gives the callback to TwitterShareActivity as singleTask, so it reaches the
        // running screen as a new intent rather than a new screen.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, handler.launchMode);
        twitter.newIntent(callback);
        assertTrue(waitFor(() -> server.tweets().size() == 1));
        // The tweet is the caption, a space and the post's link on the server.
        assertEquals("Off to the sea http://127.0.0.1:" + server.port() + "/posts/" + id, server.tweets().get(0));

        // then Google+, and the dashboard
        List<String> next = new ArrayList<>();
        Intent plus = null;
        // Collects every screen asked for until none comes within 3000 ms; the Google+ share
        // intent is kept to open.
        for (Intent i = Phone.nextStarted(3000); i != null; i = Phone.nextStarted(3000)) {
            next.add(i.getComponent().getShortClassName());
            if (i.getComponent().getClassName().equals(GooglePlusShareActivity.class.getName()))
                plus = i;
        }
        // Exactly two: the Google+ share and the dashboard.
        assertEquals(2, next.size());
        assertTrue(next.contains(".PostsActivity"));
        Activity google = Phone.open(plus);
        Phone.run(100);
        // The Google+ screen hands the text and link to a share intent and finishes itself.
        Intent send = shadowOf(google).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String link = "http://127.0.0.1:" + server.port() + "/posts/" + id;
        assertEquals("Off to the sea " + link, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(link, send.getStringExtra(PlusShare.EXTRA_URL));
        assertTrue(google.isFinishing());
    }

    @Test
    public void facebookShareRunsUpToFacebookLoginAndLeavingItHandsOnToTwitter() throws Exception {
        signIn("anna");
        Activity create = Phone.open(mode(CreatePostActivity.GALLERY_MODE));
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PhoneMediaStore.add(image("hill.jpg", Color.GREEN))));
        // A Facebook share tapped on the create screen first asks for Facebook's login; cancelling
        // it leaves the share set.
        click(create, R.id.post_to_facebook);
        Intent login = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(create).receiveResult(login, Activity.RESULT_CANCELED, null);
        click(create, R.id.post_to_twitter);
        String id = (String) post(create).get("id");

        Intent share = Phone.nextStarted(10000);
        // After the upload the Facebook share screen comes first and asks for the login again.
        assertEquals(FacebookShareActivity.class.getName(), share.getComponent().getClassName());
        Activity facebook = Phone.open(share);
        login = shadowOf(facebook).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(facebook).receiveResult(login, Activity.RESULT_CANCELED, null);
        // Cleared so the next screen asked for can only come from leaving the Facebook screen.
        shadowOf(app).clearNextStartedActivities();
        facebook.finish(); // the user leaves the share screen with back
        // Leaving it passes on to the Twitter share, which carries the uploaded post as the
        // serialized post_detail extra.
        Intent twitter = Phone.nextStarted(10000);
        assertEquals(TwitterShareActivity.class.getName(), twitter.getComponent().getClassName());
        assertEquals(id, ((Post) twitter.getSerializableExtra("post_detail")).getId());
    }

    @Test
    public void twoUploadsRunningTogetherBothEndAndAreBothShared() throws Exception {
        signIn("anna");
        // Each call leaves its own upload intent; the screens asked for meanwhile are then
        // cleared.
        Intent first = tapPostWithTwitter("one.jpg", Color.RED), second = tapPostWithTwitter("two.jpg", Color.BLUE);
        shadowOf(app).clearNextStartedActivities();
        // the phone hands the second upload to the service still busy with the first
        Robolectric.buildService(PostUploadService.class, first).create().startCommand(0, 1)
                .withIntent(second).startCommand(0, 2);
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        assertTrue(waitFor(() -> server.posts("anna").size() == 2));
        List<String> tweeted = new ArrayList<>();
        for (Intent i = Phone.nextStarted(3000); i != null; i = Phone.nextStarted(3000))
            tweeted.add(((Post) i.getSerializableExtra("post_detail")).getId());
        // One Twitter share per upload, and each stored post is among them.
        assertEquals(2, tweeted.size());
        for (Map<String, Object> post : server.posts("anna"))
            assertTrue(tweeted.contains(post.get("id")));
        // No notice is left once both uploads have ended.
        assertEquals(null, title(notices));
    }

    /** A gallery photo posted with the Twitter share on; the upload the app asks the phone for. */
    private Intent tapPostWithTwitter(String name, int color) throws Exception {
        Activity create = Phone.open(mode(CreatePostActivity.GALLERY_MODE));
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PhoneMediaStore.add(image(name, color))));
        click(create, R.id.post_to_twitter);
        click(create, R.id.post_button);
        // The upload runs only when a test starts the service; here its intent is returned for
        // that.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        return service;
    }

    // ---- the phone's side ----

    /** The title of the upload service's notice, or null. */
    private static String title(NotificationManager notices) {
        // Null when no notification with this id is posted.
        Notification n = shadowOf(notices).getNotification(66049);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The next activity anything asked for, with or without a component (the browser, a share). */
    private Intent nextStartedAny() {
        // A one-element array lets the lambda keep the intent it found; the result is null if none
        // comes before waitFor gives up.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens a page as the browser does, without following its redirect; where it redirects to. */
    private static String redirect(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        return conn.getHeaderField("Location");
    }

    /** The intent the dashboard sends for a choice of the create-post picker. */
    private Intent mode(int startMode) {
        // Opening the create screen with this intent skips the dashboard's picker.
        return new Intent(app, CreatePostActivity.class).putExtra(CreatePostActivity.START_MODE, startMode);
    }

    /**
     * Taps Post (screens asked for before it are done with), runs the upload service the app asks for;
     * the user's newest post on the server.
     */
    private Map<String, Object> post(Activity create) {
        // The count before the tap; the wait below needs exactly one more post.
        int before = server.posts("anna").size();
        // Cleared so that Phone.nextStarted afterwards sees only screens asked for after the
        // upload.
        shadowOf(app).clearNextStartedActivities();
        click(create, R.id.post_button);
        // Post closes the create screen at once; the upload goes on in the service.
        assertTrue(create.isFinishing());
        upload();
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        // the service has its answer once its upload notice is gone, before another upload's service listens
        assertTrue(waitFor(() -> server.posts("anna").size() == before + 1 && title(notices) == null));
        // Index 0 is taken as the newest post.
        return server.posts("anna").get(0);
    }
    /** Opens the create-post picker on the dashboard and makes a choice; the screen the app opens. */
    private static Activity choose(Activity dashboard, int choice) {
        // The create-post button opens a dialog; the chosen view inside it is clicked, and the
        // screen that choice asks for is opened.
        click(dashboard, R.id.create_post);
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        return next();
    }

    /** Runs the upload service the app asked for, as the phone starts it. */
    private void upload() {
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        // Created and given one start command with id 1.
        Robolectric.buildService(PostUploadService.class, service).create().startCommand(0, 1);
    }

    /** The bytes the server serves for a media path. */
    private byte[] media(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A small JPEG file in the app's cache dir. */
    private File image(String name, int color) throws Exception {
        // The file is then added to PhoneMediaStore by the tests.
        File file = new File(app.getCacheDir(), name);
        write(file, jpeg(color));
        return file;
    }

    private static byte[] jpeg(int color) {
        // A 40x30 bitmap filled with one colour, compressed as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void write(File file, byte[] bytes) throws Exception {
        // Makes the parent folders first, since a capture's output folder may not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
