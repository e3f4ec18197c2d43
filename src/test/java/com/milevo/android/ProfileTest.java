/*
 * Drives the app's profile screens in Robolectric against a local HTTP server: accounts, posts and
 * follows are set up through server calls, then my profile (reached from the dashboard), another
 * user's profile and the edit screen are opened, tapped through menus, dialogs and links, and
 * checked by their views, the intents they start, their toasts and the records the server keeps.
 * Screens that a test must pause, restart, recreate or destroy are built with an
 * ActivityController; the others are opened and picked up with next(). The default time zone,
 * which one test changes, is put back after every test.
 */
package com.milevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.milevo.android.helpers.DisplaySize;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import standin.Phone;

/** People: my profile, another user's profile, edit my profile. */
public class ProfileTest extends AppTest {

    /** My profile, reached from the dashboard after a relaunch with the stored key; its controller. */
    private ActivityController<MyProfileActivity> myProfile() {
        Activity dashboard = dashboard();
        click(dashboard, R.id.profile);
        // The intent started by the profile button is built into a controller rather than opened,
        // so callers can pause, restart, recreate and destroy my profile themselves.
        Intent intent = Phone.nextStarted(10000);
        ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class, intent).setup();
        // Waits for the following count view to exist, so every caller can read the header
        // straight after this returns.
        assertTrue(waitFor(() -> controller.get().findViewById(R.id.count_following) != null));
        return controller;
    }

    /**
     * Depth-first search of a view tree: returns the first TextView, in child order, whose whole
     * text equals the given text, or null when none does; a part such as "bob posted" does not
     * match "bob posted: Sunny day".
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static View withText(Activity activity, String text) {
        // Starting at the decor view searches the activity's whole window, not just one container.
        return withText(activity.getWindow().getDecorView(), text);
    }

    /** Opens the profile header's menu with a finger on its ⋮; the menu shown. */
    private static PopupMenu menu(Activity profile) {
        swipe(profile.findViewById(R.id.profile_menu), 0);
        // Only the most recently shown popup is returned, so after an item changes state the
        // caller opens the menu again to read the new items, as the follow test does.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    @Test
    public void myProfileShowsHeaderHappeningsAndLeadsOn() throws Exception {
        // Set up on the server before the screen opens: anna's about text, one post of hers, a
        // follow each way, and one post by bob that her happenings should list.
        JSONObject anna = signIn("anna");
        JSONObject bob = account("bob");
        call("POST", "/api/v2/user/" + anna.getString("user_id") + "/", anna, "about", "Hello there");
        call("POST", "/api/v2/posts/", anna, "message", "Mine");
        follow(bob, anna);
        follow(anna, bob);
        JSONObject post = new JSONObject(call("POST", "/api/v2/posts/", bob, "message", "Sunny day"));
        ActivityController<MyProfileActivity> controller = myProfile();
        MyProfileActivity profile = controller.get();
        // Each count is 1: anna's one post, bob following her, and her following bob.
        assertEquals("anna", text(profile, R.id.user_name));
        assertEquals("Hello there", text(profile, R.id.user_about));
        assertEquals("1", text(profile, R.id.count_posts));
        assertEquals("1", text(profile, R.id.count_followers));
        assertEquals("1", text(profile, R.id.count_following));
        // The happenings strip: a user opens the user, a post opens the post.
        assertTrue(waitFor(() -> withText(profile, "bob posted: Sunny day") != null));
        ((View) withText(profile, "bob started following you").getParent()).performClick();
        Activity user = next();
        assertEquals(UserProfileActivity.class, user.getClass());
        assertEquals(bob.getString("user_id"), user.getIntent().getStringExtra("user_id"));
        assertTrue(waitFor(() -> headerAndPostsShown(user))); // its user and posts are in before the post and All Posts ask for theirs
        ((View) withText(profile, "bob posted: Sunny day").getParent()).performClick();
        Activity detail = next();
        assertEquals(PostDetailActivity.class, detail.getClass());
        assertEquals(post.getString("id"), ((com.milevo.android.models.Post) detail.getIntent().getSerializableExtra("post")).getId());
        // Links: followers, all posts, find friends.
        click(profile, R.id.count_followers_container);
        Activity followers = next();
        assertEquals(FollowersActivity.class, followers.getClass());
        ListView list = (ListView) followers.findViewById(R.id.followers_container);
        // The followers list fills in after loading, so this waits for an adapter holding bob, her
        // one follower.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        withText(profile, "All Posts").performClick();
        Activity posts = next();
        assertEquals(UserPostsActivity.class, posts.getClass());
        assertEquals(anna.getString("user_id"), posts.getIntent().getStringExtra("user_id"));
        // On my profile this button leads to finding friends, not to creating a post.
        click(profile, R.id.create_post);
        assertEquals(FindFriendActivity.class, next().getClass());
        // The bar drags up from 61% of the height to 18%.
        swipe(profile.findViewById(R.id.toolbar_circle), -150);
        // getY is in pixels, so the expected place comes from DisplaySize's 18% of the height; the
        // float is cut to int before comparing.
        assertEquals(DisplaySize.getPercentageHeight(18), (int) profile.findViewById(R.id.layout_draggable).getY());
        // Turned where they can't be fetched again, it shows its header and happenings as they were.
        server.stop();
        // recreate makes a new activity instance, so the checks below go through controller.get()
        // and not the old profile reference; its top container comes back at 70% of the height.
        controller.recreate();
        assertEquals("anna", text(controller.get(), R.id.user_name));
        assertEquals(DisplaySize.getPercentageHeight(70), controller.get().findViewById(R.id.container_one).getLayoutParams().height);
        assertTrue(withText(controller.get(), "bob posted: Sunny day") != null);
    }

    @Test
    public void anotherUsersProfileFollowsShowsPostsAndFollowersAndMessages() throws Exception {
        JSONObject anna = signIn("anna");
        JSONObject bob = account("bob");
        // Two posts, so exactly two grid cells should carry a Post.
        call("POST", "/api/v2/posts/", bob, "message", "One");
        call("POST", "/api/v2/posts/", bob, "message", "Two");
        Activity profile = Phone.open(new Intent(app, UserProfileActivity.class).putExtra("user_id", bob.getString("user_id")));
        assertTrue(waitFor(() -> profile.findViewById(R.id.user_name) != null && profile.findViewById(R.id.grid_container) != null));
        assertEquals("bob", text(profile, R.id.user_name));
        GridLayout grid = (GridLayout) profile.findViewById(R.id.grid_container);
        // Cells tagged with a Post are bob's posts; the third cell carries something else, so the
        // grid holds one more cell after the posts.
        assertTrue(grid.getChildAt(0).getTag() instanceof com.milevo.android.models.Post && grid.getChildAt(1).getTag() instanceof com.milevo.android.models.Post);
        assertFalse(grid.getChildAt(2).getTag() instanceof com.milevo.android.models.Post);
        PopupMenu menu = menu(profile);
        // anna does not follow bob yet: Follow is offered and Message is hidden.
        assertTrue(menu.getMenu().findItem(R.id.action_follow_user).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.action_message_user).isVisible());
        choose(menu, "Follow");
        // The server's count is compared with the string "1", as the server keeps it.
        assertTrue(waitFor(() -> "1".equals(server.user("bob").get("follower_count"))));
        // Gives the screen time to handle the follow reply before the menu is opened again.
        Phone.run(200);
        assertTrue(menu(profile).getMenu().findItem(R.id.action_unfollow_user).isVisible());
        // the tap's receiver is gone with its answer
        assertEquals(0, shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.getIntentFilter().hasAction("com.milevo.USER_FOLLOW")).count());
        click(profile, R.id.count_followers_container);
        // listShown is read afresh on each poll, since the list appears in container_two only
        // after the tap is handled.
        assertTrue(waitFor(() -> listShown(profile) != null && listShown(profile).getAdapter() != null && listShown(profile).getAdapter().getCount() == 1));
        // Once bob follows anna, she can message him from his profile.
        follow(bob, anna);
        // A new profile screen is opened so its menu is built from the follow state now on the
        // server.
        Activity again = Phone.open(new Intent(app, UserProfileActivity.class).putExtra("user_id", bob.getString("user_id")));
        assertTrue(waitFor(() -> headerAndPostsShown(again)));
        PopupMenu second = menu(again);
        assertTrue(second.getMenu().findItem(R.id.action_message_user).isVisible());
        choose(second, "Message");
        // The text option of the message dialog starts the compose screen, whose intent carries
        // bob as the first User in USER_ID.
        ShadowDialog.getLatestDialog().findViewById(R.id.create_message_text).performClick();
        Intent compose = Phone.nextStarted(10000);
        assertEquals(CreateMessageActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(5, compose.getIntExtra("START_MODE", 0));
        assertEquals(bob.getString("user_id"), ((com.milevo.android.models.User) ((ArrayList<?>) compose.getSerializableExtra("USER_ID")).get(0)).getId());
    }

    @Test
    public void postsThatLoadWhileTheUserIsAwayShowOnReturnAndTheListsLetGo() throws Exception {
        signIn("anna");
        JSONObject bob = account("bob");
        call("POST", "/api/v2/posts/", bob, "message", "One");
        // Built with a controller so the test can move the screen through its lifecycle by hand.
        ActivityController<UserProfileActivity> screen = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(app, UserProfileActivity.class).putExtra("user_id", bob.getString("user_id"))).setup();
        Activity profile = screen.get();
        assertTrue(waitFor(() -> headerAndPostsShown(profile)));
        // Opening followers, then following, must swap container_two's list for a new ListView, so
        // the second wait checks for a different instance.
        click(profile, R.id.count_followers_container);
        assertTrue(waitFor(() -> listShown(profile) != null));
        ListView followers = listShown(profile);
        click(profile, R.id.count_following_container);
        assertTrue(waitFor(() -> listShown(profile) != null && listShown(profile) != followers));
        // The posts tap starts loading and the screen is stopped at once, so the posts arrive
        // while it is in the background; after 1000 ms it resumes and must show the grid.
        profile.findViewById(R.id.count_posts_container).performClick();
        screen.pause().saveInstanceState(new Bundle()).stop(); // another app comes to the front at once
        Phone.run(1000);
        screen.restart().resume();
        assertTrue(waitFor(() -> profile.findViewById(R.id.grid_container) != null));
        // After destroy, no receiver whose class is nested in UserProfileActivity may still be
        // registered with the application.
        screen.pause().stop().destroy();
        assertFalse(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver.getClass().getEnclosingClass() == UserProfileActivity.class));
    }

    /** The followers or following list that the profile shows under its header, if it shows one. */
    private static ListView listShown(Activity profile) {
        // Only the first child of container_two is looked at; anything other than a ListView
        // there, or no child, gives null.
        View shown = ((ViewGroup) profile.findViewById(R.id.container_two)).getChildAt(0);
        return shown instanceof ListView ? (ListView) shown : null;
    }

    @Test
    public void privateUsersArePendingAndTheirRequestsAcceptedOrRejected() throws Exception {
        // anna and carol are private; anna follows carol, so her request waits, and dave and erin
        // follow anna, so two requests wait on her.
        JSONObject anna = signIn("anna");
        call("POST", "/api/v2/user/settings/", anna, "is_private", "true");
        JSONObject carol = account("carol");
        call("POST", "/api/v2/user/settings/", carol, "is_private", "true");
        JSONObject dave = account("dave");
        JSONObject erin = account("erin");
        follow(anna, carol);
        follow(dave, anna);
        follow(erin, anna);
        // A request sent to a private user is pending.
        Activity carolProfile = Phone.open(new Intent(app, UserProfileActivity.class).putExtra("user_id", carol.getString("user_id")));
        assertTrue(waitFor(() -> headerAndPostsShown(carolProfile)));
        PopupMenu menu = menu(carolProfile);
        assertTrue(menu.getMenu().findItem(R.id.action_pending).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.action_follow_user).isVisible());
        choose(menu, "Follow Request Pending");
        assertEquals("Your request is pending acceptance", ShadowToast.getTextOfLatestToast());
        // Their requests to anna: accept one, reject the other.
        Activity daveProfile = Phone.open(new Intent(app, UserProfileActivity.class).putExtra("user_id", dave.getString("user_id")));
        assertTrue(waitFor(() -> headerAndPostsShown(daveProfile)));
        // A user whose request to anna is open shows the accept row on his profile; it hides once
        // accepted.
        assertEquals(View.VISIBLE, daveProfile.findViewById(R.id.user_accept_container).getVisibility());
        withText(daveProfile, "Accept").performClick();
        assertTrue(waitFor(() -> "accepted".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.INVISIBLE, daveProfile.findViewById(R.id.user_accept_container).getVisibility());
        Activity erinProfile = Phone.open(new Intent(app, UserProfileActivity.class).putExtra("user_id", erin.getString("user_id")));
        assertTrue(waitFor(() -> headerAndPostsShown(erinProfile)));
        withText(erinProfile, "Reject").performClick();
        assertTrue(waitFor(() -> "rejected".equals(ShadowToast.getTextOfLatestToast())));
        // Only dave's accepted request counts: one follower, and no requests left waiting.
        assertEquals("1", server.user("anna").get("follower_count"));
        assertEquals("[]", call("GET", "/api/v2/user/" + anna.getString("user_id") + "/follower-requests/", anna));
    }

    /**
     * JUnit makes a new instance for each test, so this holds the default zone from before the
     * test body runs.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // Without this, the Los Angeles zone set by a test would carry into later tests in the
        // same run.
        TimeZone.setDefault(zone);
    }

    @Test
    public void editMyProfileIsSavedAndShownAgain() throws Exception {
        // on a phone west of UTC, where a day read as UTC would show as the day before
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        JSONObject anna = signIn("anna");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media player made from here on reports a 3000 ms length and takes 500 ms to
        // prepare; the create listener keeps each player's shadow so the latest can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 500));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<MyProfileActivity> controller = myProfile();
        MyProfileActivity profile = controller.get();
        choose(menu(profile), "Edit Profile");
        Activity edit = next();
        // My profile is paused and stopped, as it would be behind the edit screen; restart and
        // resume later bring it back.
        controller.pause().stop();
        assertEquals(EditProfileActivity.class, edit.getClass());
        assertEquals("anna@mail.example", ((EditText) edit.findViewById(R.id.edit_profile_email)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_profile_first_name)).setText("Anna");
        ((EditText) edit.findViewById(R.id.edit_profile_last_name)).setText("Lind");
        ((EditText) edit.findViewById(R.id.edit_profile_about)).setText("Painter");
        // Date of birth from the date dialog.
        click(edit, R.id.edit_profile_edit_dob);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 4 is May: the field shows 1990-5-17 and the server
        // stores 1990-05-17, still the 17th although the phone is west of UTC.
        date.updateDate(1990, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(50);
        assertEquals("1990-5-17", text(edit, R.id.edit_profile_dob));
        // A photo picked from the gallery, which hands back its content Uri.
        click(edit, R.id.edit_profile_image);
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        // The gallery is started for a result; the answer is fed back by hand with a content Uri
        // whose stream is a 40 × 40 PNG registered with the content resolver.
        org.robolectric.shadows.ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // An audio bio, recorded by the microphone into the app's file.
        click(edit, R.id.audio_bio_record);
        // Five bytes go to the file named after anna's user id, so a recording exists under that
        // name when Stop and Update run.
        File recording = new File(Environment.getExternalStorageDirectory(), "audio_bio_" + anna.getString("user_id") + ".mp4");
        try (OutputStream out = new FileOutputStream(recording)) {
            out.write(new byte[] {1, 2, 3, 4, 5});
        }
        click(edit, R.id.audio_bio_stop);
        click(edit, R.id.edit_profile_update);
        // Update finishes the edit screen at once; the server values are waited for afterwards.
        assertTrue(edit.isFinishing());
        assertTrue(waitFor(() -> "Painter".equals(server.user("anna").get("about"))));
        assertEquals("Anna", server.user("anna").get("first_name"));
        assertEquals("Lind", server.user("anna").get("last_name"));
        assertEquals("1990-05-17", server.user("anna").get("dob"));
        assertTrue(((String) server.user("anna").get("image")).endsWith(".png"));
        assertTrue(((String) server.user("anna").get("audio_profile")).endsWith(".mp3"));
        // Back on my profile, the header shows them.
        controller.restart().resume();
        assertTrue(waitFor(() -> "Painter".equals(text(profile, R.id.user_about))));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.user_audio_bio).getVisibility());
        // A tap plays it, with the screen free while the player gets ready.
        long tapped = SystemClock.uptimeMillis();
        swipe(profile.findViewById(R.id.user_audio_bio), 0);
        assertTrue(SystemClock.uptimeMillis() - tapped < 500);
        ShadowMediaPlayer bio = players.get(players.size() - 1);
        // Idling the main looper for 500 ms completes the preparation, after which the player has
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ShadowMediaPlayer.State.STARTED, bio.getState());
        ImageView photo = (ImageView) profile.findViewById(R.id.user_image);
        // The image loader hands on its results in batches, after a short delay on the phone's clock.
        assertTrue(waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return photo.getDrawable() instanceof BitmapDrawable;
        }));
        // Editing again shows the saved values, and the current audio bio plays.
        choose(menu(profile), "Edit Profile");
        Activity again = next();
        assertEquals("Anna", ((EditText) again.findViewById(R.id.edit_profile_first_name)).getText().toString());
        assertEquals("1990-05-17", text(again, R.id.edit_profile_dob));
        // The current bio row shows because a bio is saved; playing it sets the status text and
        // starts a new player, the latest in the list.
        assertEquals(View.VISIBLE, again.findViewById(R.id.audio_bio_current).getVisibility());
        click(again, R.id.audio_bio_play_current);
        assertEquals("Playing...", text(again, R.id.audio_bio_play_status));
        assertTrue(players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        // My profile goes, and its audio bio with it.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, bio.getState());
    }

    @Test
    public void editWithNoPicturesFolderKeepsAnEmptyBirthDateTakesAGalleryFileAndEndsRecordingAndPlaying() throws Exception {
        JSONObject anna = signIn("anna");
        // storage where the app's media folder can't be made (it would go where nothing can be written)
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // A symbolic link under Pictures points into /proc, where nothing can be written, so the
        // app cannot make its MyCameraApp folder there.
        Files.createSymbolicLink(new File(pictures, "MyCameraApp").toPath(), Paths.get("/proc/no-storage/MyCameraApp"));
        ActivityController<MyProfileActivity> controller = myProfile();
        MyProfileActivity profile = controller.get();
        choose(menu(profile), "Edit Profile");
        Activity edit = next();
        controller.pause().stop();
        // With no date of birth saved the field is empty, and the server's dob is still null after
        // saving.
        assertEquals("", text(edit, R.id.edit_profile_dob));
        // A gallery app that hands back the photo's file Uri
        click(edit, R.id.edit_profile_image);
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        File photo = new File(app.getCacheDir(), "face.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This time the gallery answers with a file Uri to a PNG in the cache folder, not a
        // content Uri.
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        click(edit, R.id.audio_bio_record);
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "audio_bio_" + anna.getString("user_id") + ".mp4"))) {
            out.write(new byte[] {1, 2, 3, 4, 5});
        }
        click(edit, R.id.audio_bio_stop);
        ((EditText) edit.findViewById(R.id.edit_profile_about)).setText("Painter");
        click(edit, R.id.edit_profile_update);
        assertTrue(waitFor(() -> "Painter".equals(server.user("anna").get("about"))));
        assertTrue(((String) server.user("anna").get("image")).endsWith(".png"));
        assertEquals(null, server.user("anna").get("dob"));

        // Again: the bio can't be streamed; a recording still running ends with the screen
        controller.restart().resume();
        assertTrue(waitFor(() -> "Painter".equals(text(profile, R.id.user_about))));
        choose(menu(profile), "Edit Profile");
        // Built with a controller so it can be destroyed while recording.
        ActivityController<EditProfileActivity> again = Robolectric.buildActivity(EditProfileActivity.class, Phone.nextStarted(10000)).setup();
        click(again.get(), R.id.audio_bio_play_current);
        // The bio cannot be streamed, so Play leaves the status empty instead of showing
        // Playing...
        assertEquals("", text(again.get(), R.id.audio_bio_play_status));
        click(again.get(), R.id.audio_bio_record);
        // The recorder is taken from the field before Cancel and destroy, so its state can be
        // checked after the screen is gone.
        MediaRecorder mic = ReflectionHelpers.getField(again.get(), "mRecorder");
        click(again.get(), R.id.edit_profile_cancel);
        again.pause().stop().destroy();
        // Destroying the edit screen released the recorder that was still running.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).getState());
    }

    @Test
    public void theCameraPhotoShowsWhenTheScreenWasRecreatedMeanwhile() throws Exception {
        PhoneMediaStore.install();
        signIn("anna");
        choose(menu(myProfile().get()), "Edit Profile");
        ActivityController<EditProfileActivity> edit = Robolectric.buildActivity(EditProfileActivity.class, Phone.nextStarted(10000)).setup();
        click(edit.get(), R.id.edit_profile_image);
        ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(edit.get()).getNextStartedActivityForResult();
        // The camera intent names the Uri the photo is to be written to.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app takes a while, and the phone recreates the screen behind it
        Phone.run(1100);
        // The screen is recreated before the photo exists, as when the phone rebuilds it while the
        // camera app runs.
        edit.recreate();
        // The photo is written to the file behind the output Uri only after recreation.
        try (OutputStream out = new FileOutputStream(PhoneMediaStore.file(output))) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data, so the new instance can find the photo only through the
        // output Uri chosen by the instance that started the camera.
        shadowOf(edit.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        ImageView photo = (ImageView) edit.get().findViewById(R.id.profile_image);
        // Width 40 shows that the photo written above is the one displayed.
        assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void editProfileRefusesAnEmptyEmail() throws Exception {
        signIn("anna");
        MyProfileActivity profile = myProfile().get();
        choose(menu(profile), "Edit Profile");
        Activity edit = next();
        ((EditText) edit.findViewById(R.id.edit_profile_email)).setText("");
        ((EditText) edit.findViewById(R.id.edit_profile_about)).setText("Painter");
        click(edit, R.id.edit_profile_update);
        // An empty email is refused with a toast and the edit screen stays open.
        assertEquals("Error: Email is required", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // After 300 ms the server's about text is still empty, so nothing was sent.
        Phone.run(300);
        assertEquals("", server.user("anna").get("about"));
    }
}
