/*
 * Runs the messaging screens against the test server: the inbox and its followers strip, picking
 * recipients, composing camera, gallery, video, audio and text messages, uploading them through
 * MessageUploadService, and viewing, revealing and replying to a message. Screen-to-screen intents
 * go through parcelled before they are opened, so extras arrive as copies, the way another part of
 * the phone would receive them. Uploads run only when a test calls runService, which reuses a
 * single service controller for the whole test. PhoneMediaStore is installed before each test so
 * that media Uris handed between screens resolve to real files.
 */
package com.milevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.milevo.android.helpers.MessageUploadService;
import com.milevo.android.views.HorizontalListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import standin.Phone;

/** Messages: inbox and followers strip, compose and send, view, reveal and reply. */
public class MessagesTest extends AppTest {
    /**
     * Created by the first runService call and reused afterwards, so later uploads in the same
     * test reach the same service instance, the way a running service is started again.
     */
    private ServiceController<MessageUploadService> upload;

    @Before
    public void setUpMedia() {
        // Registers a fresh, empty media store before each test so Uris and file indexes from an
        // earlier test can't resolve.
        PhoneMediaStore.install();
    }
    private void send(JSONObject from, JSONObject to, String text) throws Exception {
        // Posts straight to the server as the sender, with a 5-second viewing duration; the reveal
        // tests' countdown numbers come from these 5 seconds.
        call("POST", "/api/v2/messages/", from, "recipient", to.getString("user_id"), "type", "text", "text", text, "duration", "5");
    }

    /** The intent as another part of the phone receives it: written to a parcel and read back. */
    private static Intent parcelled(Intent intent) {
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        // Rewinds to the start before reading; without it the read would begin where writing ended
        // and find no data.
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        // Returns the parcel to the pool once the copy is read; the copy doesn't depend on it.
        p.recycle();
        return copy;
    }

    private static Activity nextParcelled() {
        // Waits up to 10 seconds for the next started screen, then opens the parcelled copy of its
        // intent.
        return Phone.open(parcelled(Phone.nextStarted(10000)));
    }

    /** Runs the upload the screen asked for, as the phone starts a service: created once, then started again. */
    private void runService() {
        // Reads the service intent the screen asked to start, parcelled so the service sees its
        // extras as copies.
        Intent intent = parcelled(shadowOf(app).getNextStartedService());
        if (upload == null)
            upload = Robolectric.buildService(MessageUploadService.class, intent).create();
        // Each call delivers the intent with flags 0 and start id 1, as a start request.
        upload.withIntent(intent).startCommand(0, 1);
    }

    /** Taps a choice in the message picker dialog. */
    private static void pick(int buttonId) {
        // Idling before the tap lets the dialog finish showing; idling after it runs the work the
        // tap posts, such as starting the next screen.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a photo to the Uri, as the camera does to the one it is handed. */
    private void writeImage(Uri uri) throws Exception {
        // A 1200 by 900 solid red photo, compressed as JPEG at quality 90, gives the screen
        // readable image bytes at the Uri.
        Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Posts what the open CreateMessageActivity holds and runs the upload it asks for. */
    private void post(Activity create, String caption) {
        ((EditText) create.findViewById(R.id.add_caption)).setText(caption);
        // The screen only asks for the upload here; runService then carries it out.
        click(create, R.id.post_button);
        runService();
    }

    /** A second finger going down or up on the screen. */
    private static MotionEvent twoFingers(int action) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The two pointers need different ids (0 and 1) to count as two fingers.
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Pointer index 1 is packed into the action above ACTION_POINTER_INDEX_SHIFT, so the event
        // reports the second finger (index 1 of 2) going down or up; for ACTION_POINTER_DOWN (5)
        // with a shift of 8 this gives 5 | 256 = 261.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Opens the inbox of the logged in user and taps its row. */
    private Activity openMessage(String username, int row, int rows) throws Exception {
        click(logIn(username), R.id.messaging);
        Activity inbox = next();
        ListView list = (ListView) inbox.findViewById(android.R.id.list);
        // Waits for the adapter and the laid-out children both to reach the expected count, so
        // getChildAt(row) returns a real row view to click.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows));
        // Position and id are both the row index.
        list.performItemClick(list.getChildAt(row), row, row);
        return nextParcelled();
    }

    @Test
    public void inboxShowsMessagesAndTheFollowersStrip() throws Exception {
        JSONObject anna = account("anna"), bob = account("bob");
        follow(bob, anna);
        send(bob, anna, "hello anna");
        Activity dashboard = logIn("anna");
        click(dashboard, R.id.messaging);
        Activity inbox = next();
        assertEquals(MyMessagesActivity.class, inbox.getClass());
        TextView title = (TextView) inbox.findViewById(R.id.titlebar_top);
        // The title is only checked once the inbox has loaded its list from the server.
        assertTrue(waitFor(() -> title.getText().toString().equals("Inbox - 1 Messages")));
        ListView list = (ListView) inbox.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        HorizontalListView strip = (HorizontalListView) inbox.findViewById(R.id.favorites_list);
        // The strip gets its followers in a separate load, so it is waited for on its own.
        assertTrue(waitFor(() -> strip.getAdapter().getCount() == 1));
        // The user leaves the inbox and comes back: still one strip.
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        // Stop, restart and start, in that order, mirror the user leaving the inbox and coming
        // back without the activity being destroyed.
        in.callActivityOnStop(inbox);
        in.callActivityOnRestart(inbox);
        in.callActivityOnStart(inbox);
        // Lets anything the restart loaded arrive before counting, so a second strip added on
        // restart would be caught.
        Phone.run(1000);
        assertEquals(1, ((ViewGroup) inbox.findViewById(R.id.container_two)).getChildCount());
        // Settings from the inbox's menu
        shadowOf(inbox).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class, next().getClass());
    }

    @Test
    public void aTurnedInboxShowsEachMessageAndFollowerOnce() throws Exception {
        JSONObject anna = account("anna"), bob = account("bob");
        follow(bob, anna);
        send(bob, anna, "hello anna");
        click(logIn("anna"), R.id.messaging);
        // A controller, not Phone.open, so the same inbox can be recreated as on a screen turn.
        ActivityController<MyMessagesActivity> inbox = Robolectric.buildActivity(MyMessagesActivity.class, Phone.nextStarted(10000)).setup();
        assertTrue(waitFor(() -> ((ListView) inbox.get().findViewById(android.R.id.list)).getAdapter().getCount() == 1));
        // Destroys the activity and builds a new one from its saved state, as a rotation does.
        inbox.recreate();
        Phone.run(2000); // the answers to the restored lists and to the new ones
        assertEquals(1, ((ListView) inbox.get().findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals(1, ((HorizontalListView) inbox.get().findViewById(R.id.favorites_list)).getAdapter().getCount());
        // only the lists on the screen still listen
        for (String action : new String[] {"com.milevo.message.list.successful", "com.milevo.FOLLOWERS"})
            assertEquals(1, shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.getIntentFilter().hasAction(action)).count());
    }

    @Test
    public void cameraMessageToTwoFollowersArrivesInEachInbox() throws Exception {
        JSONObject anna = account("anna"), bob = account("bob"), carl = account("carl");
        follow(bob, anna);
        follow(carl, anna);
        click(logIn("anna"), R.id.messaging);
        click(next(), R.id.create_post);
        Activity select = next();
        assertEquals(SelectFollowersActivity.class, select.getClass());
        ListView list = (ListView) select.findViewById(R.id.select_followers_container);
        // The adapter can be null until the followers load, so it is checked first.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        // A short run lets the list lay out its rows before they are clicked.
        Phone.run(100);
        // Positions 0 and 1 check both followers, so the message goes to two recipients.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        click(select, R.id.select_followers_send);
        pick(R.id.create_message_camera);
        Activity create = nextParcelled();
        assertEquals(CreateMessageActivity.class, create.getClass());
        // The camera is asked for a photo at the Uri in EXTRA_OUTPUT; the test writes the photo
        // there itself and answers with RESULT_OK and no data, since the photo is at that Uri.
        Intent camera = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        writeImage((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(create).receiveResult(camera, Activity.RESULT_OK, null);
        ((EditText) create.findViewById(R.id.add_caption)).setText("look at this");
        ((Spinner) create.findViewById(R.id.message_duration)).setSelection(1);
        // Lets the screen take in the result and the new duration before posting.
        Phone.run(100);
        click(create, R.id.post_button);
        // The screen closes as soon as Post is tapped, before the upload runs.
        assertTrue(create.isFinishing());
        runService();
        // One upload reaches both recipients, each getting their own copy.
        assertTrue(waitFor(() -> server.messages("bob").size() == 1 && server.messages("carl").size() == 1));
        for (String name : new String[] {"bob", "carl"}) {
            Map<String, Object> m = server.messages(name).get(0);
            assertEquals("image", m.get("type"));
            assertEquals("look at this", m.get("text"));
            // The second duration choice is expected to be sent as "10".
            assertEquals("10", m.get("duration"));
            assertEquals(anna.getString("user_id"), m.get("user_id"));
        }
    }

    @Test
    public void holdingRevealsTheMessageCountsDownMarksItSeenAndCloses() throws Exception {
        JSONObject anna = account("anna"), bob = account("bob"), carl = account("carl");
        send(bob, anna, "from bob");
        send(carl, anna, "from carl");
        // Row 1 of 2 is the earlier message: the inbox lists newest first, as the server's list
        // does (see the order checked in theStripSendsGalleryVideoAndAudioWithTheirMedia).
        Activity view = openMessage("anna", 1, 2);
        assertEquals(ViewMessageActivity.class, view.getClass());
        assertEquals("from bob", ((TextView) view.findViewById(R.id.message_text)).getText().toString());
        View cover = view.findViewById(R.id.view_message_cover);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // A second finger on the reveal button uncovers the message.
        view.findViewById(R.id.message_reveal_button).dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN));
        assertEquals(View.INVISIBLE, cover.getVisibility());
        // In the server's newest-first list, index 1 is the message just opened; only that one is
        // marked seen and index 0 stays unseen.
        assertTrue(waitFor(() -> "true".equals(server.messages("anna").get(1).get("seen"))));
        assertEquals("false", server.messages("anna").get(0).get("seen"));
        // With 5 seconds to view, 2.5 seconds in the countdown shows 3 and the progress 40, i.e. 2
        // of 5 whole seconds counted (2 / 5 = 40%).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.view_message_countdown_progress);
        assertEquals("3", ((TextView) view.findViewById(R.id.view_message_countdown)).getText().toString());
        assertEquals(40, progress.getProgress());
        // Three more seconds pass the full 5, so the progress reaches 100 and the screen closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(100, progress.getProgress());
        assertTrue(view.isFinishing());
    }

    @Test
    public void theStripSendsGalleryVideoAndAudioWithTheirMedia() throws Exception {
        JSONObject anna = account("anna"), bob = account("bob");
        follow(bob, anna);
        click(logIn("anna"), R.id.messaging);
        MyMessagesActivity inbox = (MyMessagesActivity) next();
        HorizontalListView strip = (HorizontalListView) inbox.findViewById(R.id.favorites_list);
        // Waits for the strip's row view, since the long-click target lives inside it.
        assertTrue(waitFor(() -> strip.getChildCount() == 1));
        View bobInStrip = strip.getChildAt(0).findViewById(R.id.fav_user_image);

        // A long press on a follower in the strip opens the message picker for that follower.
        bobInStrip.performLongClick();
        pick(R.id.create_message_gallery);
        Activity create = nextParcelled();
        Intent gallery = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery hands back a content Uri; registering the file with the store makes the Uri
        // readable by the screen.
        Uri photo = PhoneMediaStore.add(new File(app.getCacheDir(), "photo.jpg"));
        writeImage(photo);
        // The picked photo comes back as the result's data Uri, unlike the camera, which writes to
        // a Uri it was given.
        shadowOf(create).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        post(create, "from the gallery");
        assertTrue(waitFor(() -> server.messages("bob").size() == 1));

        bobInStrip.performLongClick();
        pick(R.id.create_message_video);
        create = nextParcelled();
        Intent video = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        // The video file goes to the Uri the screen put in EXTRA_OUTPUT, where it will read it
        // back.
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) video.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        shadowOf(create).receiveResult(video, Activity.RESULT_OK, null);
        post(create, "a video");
        assertTrue(waitFor(() -> server.messages("bob").size() == 2));

        bobInStrip.performLongClick();
        pick(R.id.create_message_audio);
        create = nextParcelled();
        click(create, R.id.audio_control_record);
        // The recorder is read through reflection to find the path the screen gave it, because the
        // shadow recorder doesn't write that file.
        Field recorder = CreateMessageActivity.class.getDeclaredField("mRecorder");
        recorder.setAccessible(true);
        // The phone's recorder writes the file it was given.
        try (OutputStream out = new FileOutputStream(shadowOf((MediaRecorder) recorder.get(create)).getOutputPath())) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // Stopping and accepting the recording comes before post, which adds the caption and runs
        // the upload.
        click(create, R.id.audio_post_button);
        post(create, "hear this");
        assertTrue(waitFor(() -> server.messages("bob").size() == 3));

        // The server lists newest first, so index 0 is the audio message sent last and index 2 the
        // gallery photo.
        List<Map<String, Object>> got = server.messages("bob");
        assertEquals("hear this", got.get(0).get("text"));
        assertEquals("video", got.get(0).get("type"));
        assertEquals("a video", got.get(1).get("text"));
        assertEquals("video", got.get(1).get("type"));
        assertEquals("from the gallery", got.get(2).get("text"));
        assertEquals("image", got.get(2).get("type"));
        for (Map<String, Object> m : got) {
            // Every upload, whatever its kind, is expected to carry a server file path under
            // /media/.
            assertTrue(((String) m.get("file")).startsWith("/media/"));
        }
    }

    @Test
    public void withNoPicturesFolderATextGoesAndLeavingWhileRecordingEndsTheRecording() throws Exception {
        JSONObject anna = account("anna"), bob = account("bob");
        follow(bob, anna);
        // storage where the app's media folder can't be made (it would go where nothing can be written)
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The app's folder name in Pictures becomes a link to a path that can't be created, so the
        // screen can't make its media folder.
        Files.createSymbolicLink(new File(pictures, "MyCameraApp").toPath(), Paths.get("/proc/no-storage/MyCameraApp"));
        click(logIn("anna"), R.id.messaging);
        HorizontalListView strip = (HorizontalListView) next().findViewById(R.id.favorites_list);
        assertTrue(waitFor(() -> strip.getChildCount() == 1));
        View bobInStrip = strip.getChildAt(0).findViewById(R.id.fav_user_image);
        bobInStrip.performLongClick();
        pick(R.id.create_message_text);
        // Text messages need no media file, so this one is still sent.
        post(nextParcelled(), "plain words");
        assertTrue(waitFor(() -> server.messages("bob").size() == 1));

        // recording, the user leaves the screen and comes back: stop, then record again
        bobInStrip.performLongClick();
        pick(R.id.create_message_audio);
        // A controller lets the test drive the screen's lifecycle while it records.
        ActivityController<CreateMessageActivity> controller =
                Robolectric.buildActivity(CreateMessageActivity.class, parcelled(Phone.nextStarted(10000))).setup();
        Activity create = controller.get();
        click(create, R.id.audio_control_record);
        // Pause and stop with the recording running, then restart, start and resume, as when the
        // user leaves and returns.
        controller.pause().stop().restart().start().resume();
        click(create, R.id.audio_control_stop);
        click(create, R.id.audio_control_record);
        // Recording can start again after stop, so the earlier recording was ended cleanly.
        assertEquals("Recording...", text(create, R.id.audio_timer_label));
    }

    @Test
    public void theFilterPicksFromWhatItShowsACancelClosesAndAFailureShows() throws Exception {
        JSONObject anna = account("anna"), bob = account("bob"), carl = account("carl");
        follow(bob, anna);
        follow(carl, anna);
        click(logIn("anna"), R.id.messaging);
        click(next(), R.id.create_post);
        Activity select = next();
        ListView list = (ListView) select.findViewById(R.id.select_followers_container);
        // The row views must exist before they can be clicked.
        assertTrue(waitFor(() -> list.getChildCount() == 2));
        shadowOf(list).performItemClick(0);
        ((SearchView) select.findViewById(R.id.select_followers_search)).setQuery("CAR", false);
        // The search matches regardless of case: "CAR" leaves one row.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1));
        // The check made on the unfiltered list is not carried over to the filtered one, so
        // position 0 there starts unchecked.
        assertEquals(0, list.getCheckedItemCount());
        // Position 0 is now the only filtered row, so only that follower is picked; the other
        // follower gets nothing.
        shadowOf(list).performItemClick(0);
        click(select, R.id.select_followers_send);
        pick(R.id.create_message_text);
        Activity create = nextParcelled();
        post(create, "just carl");
        assertTrue(waitFor(() -> server.messages("carl").size() == 1));
        assertEquals("just carl", server.messages("carl").get(0).get("text"));
        assertEquals("text", server.messages("carl").get(0).get("type"));
        assertEquals(0, server.messages("bob").size());

        // The user backs out of the camera: the message screen closes.
        click(select, R.id.select_followers_send);
        pick(R.id.create_message_camera);
        create = nextParcelled();
        // Answering the camera with RESULT_CANCELED closes the message screen.
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(create.isFinishing());

        // With the server gone the send fails, and the user is told.
        server.stop();
        // Picks the same recipients again and sends text while the server is down.
        click(select, R.id.select_followers_send);
        pick(R.id.create_message_text);
        post(nextParcelled(), "again");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The failure is reported as one notification, whose title is checked below.
        assertTrue(waitFor(() -> shadowOf(notifications).size() == 1));
        assertEquals("Upload failed.", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString());
    }

    @Test
    public void oneFingerKeepsItCoveredLettingGoPausesTheCountdownAndReplyReachesTheSender() throws Exception {
        JSONObject anna = account("anna"), bob = account("bob");
        send(bob, anna, "from bob");
        // Opens the only message in anna's inbox (row 0 of 1).
        Activity view = openMessage("anna", 0, 1);
        View cover = view.findViewById(R.id.view_message_cover);
        View reveal = view.findViewById(R.id.message_reveal_button);
        TextView countdown = (TextView) view.findViewById(R.id.view_message_countdown);
        // A single finger down keeps the cover over the message.
        reveal.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.VISIBLE, cover.getVisibility());
        reveal.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Lifting the second finger after 2.5 seconds covers the message again.
        reveal.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP));
        assertEquals(View.VISIBLE, cover.getVisibility());
        // Ten more seconds would pass the 5-second limit, but the screen stays open and the
        // countdown stays at 3, so lifting the finger paused it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(!view.isFinishing());
        assertEquals("3", countdown.getText().toString());

        // Reply opens the picker for a message back to the sender.
        click(view, R.id.message_reply);
        pick(R.id.create_message_text);
        post(nextParcelled(), "got it");
        assertTrue(waitFor(() -> server.messages("bob").size() == 1));
        assertEquals("got it", server.messages("bob").get(0).get("text"));
        // The reply reaches the original sender with the viewer's id as sender.
        assertEquals(anna.getString("user_id"), server.messages("bob").get(0).get("user_id"));
    }
}
