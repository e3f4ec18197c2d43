/*
 * Robolectric tests that drive the app's people screens against a test server. Each test creates
 * accounts, follows, settings and posts through server calls, then opens a screen through the
 * dashboard, Phone.open or a Robolectric controller. It waits until a list adapter holds an exact
 * row count, then taps rows and checks button icons, server counters and the app's broadcasts. The
 * row helpers read children by position: the name is child 1 and the action button is the last
 * child. A nested content provider serves the contacts e-mail rows, and it must be registered
 * before contacts are inserted.
 */
package com.milevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.widget.WebDialog;
import com.milevo.android.models.Post;
import com.milevo.android.models.Session;
import com.milevo.android.models.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.Phone;
import standin.StandInServer;

/** People: followers and following lists, follower requests, find friends, invites, happenings. */
public class FriendsTest extends AppTest {
    /** My profile, reached from the dashboard after a relaunch. */
    private Activity myProfile() {
        // The wait on count_following lets callers click the following counter as soon as this
        // returns.
        Activity dashboard = dashboard();
        click(dashboard, R.id.profile);
        Activity profile = next();
        assertEquals(MyProfileActivity.class, profile.getClass());
        assertTrue(waitFor(() -> profile.findViewById(R.id.count_following) != null));
        return profile;
    }

    /** Find friends, as my profile's toolbar starts it, tapped at once after a relaunch (before any fetch of mine). */
    private Activity findFriends() {
        // The flag is needed because the intent starts from the application context rather than
        // from an activity.
        return Phone.open(new Intent(app, FindFriendActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The count must match exactly, so a list that settles at 3 rows when 2 are expected fails the
     * wait. populateItems then makes Robolectric build the row views, so getChildAt works on every
     * position.
     */
    private static ListView listOnceFilled(Activity activity, int id, int rows) {
        ListView list = (ListView) activity.findViewById(id);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows));
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Assumes the row's second child is the name TextView. Position is a child index, valid only
     * after the rows are populated.
     */
    private static String rowName(ListView list, int position) {
        return ((TextView) ((ViewGroup) list.getChildAt(position)).getChildAt(1)).getText().toString();
    }

    /**
     * Takes the row's last child as its action button, whatever the row's child count.
     */
    private static View rowButton(ListView list, int position) {
        ViewGroup row = (ViewGroup) list.getChildAt(position);
        return row.getChildAt(row.getChildCount() - 1);
    }

    /**
     * Returns the resource id the ImageView's drawable was loaded from, so it can be compared with
     * R.drawable ids.
     */
    private static int icon(View button) {
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    /** Whether the app sent answers of these actions, each to its own receivers alone. */
    private boolean keptToTheApp(String... actions) {
        // Matching broadcasts are filtered by action only, then each must name the app's package.
        // With no matching broadcast this returns false, so a passing check also proves something
        // was sent. One matching intent with no package makes it false.
        List<Intent> sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Arrays.asList(actions).contains(i.getAction())).collect(Collectors.toList());
        return !sent.isEmpty() && sent.stream().allMatch(i -> app.getPackageName().equals(i.getPackage()));
    }

    @Test
    public void followingListUnfollowsFromARow() throws Exception {
        // Anna follows bob and carol, so the following list holds exactly those two rows in that
        // order.
        JSONObject anna = signIn("anna");
        JSONObject bob = account("bob");
        JSONObject carol = account("carol");
        follow(anna, bob);
        follow(anna, carol);
        Activity profile = myProfile();
        click(profile, R.id.count_following_container);
        Activity following = next();
        assertEquals(FollowingActivity.class, following.getClass());
        ListView list = listOnceFilled(following, R.id.following_container, 2);
        assertEquals("bob", rowName(list, 0));
        assertEquals("carol", rowName(list, 1));
        View bobButton = rowButton(list, 0);
        assertEquals(R.drawable.icon_happening_ken_follow_accept, icon(bobButton));
        bobButton.performClick();
        // Unfollowing swaps bob's icon to btn_add, and the server count drops from 2 to 1.
        assertTrue(waitFor(() -> icon(bobButton) == R.drawable.btn_add));
        assertEquals("1", server.user("anna").get("following_count"));
        assertTrue(keptToTheApp(User.FOLLOWING_SUCCESS, "com.milevo.USER_UNFOLLOW"));
    }

    @Test
    public void aRowTapChangesOnlyItsOwnRow() throws Exception {
        JSONObject anna = signIn("anna");
        JSONObject bob = account("bob");
        JSONObject carol = account("carol");
        follow(anna, bob);
        follow(anna, carol);
        // Opened directly with the current user as extra, skipping the dashboard and profile.
        Activity following = Phone.open(new Intent(app, FollowingActivity.class).putExtra("user", Session.currentSession().getCurrentUser()));
        ListView list = listOnceFilled(following, R.id.following_container, 2);
        View bobButton = rowButton(list, 0), carolButton = rowButton(list, 1);
        // Bob is unfollowed and followed again, then carol is unfollowed. Bob's icon must still
        // read as followed after late answers have had 300 ms to arrive.
        bobButton.performClick();
        assertTrue(waitFor(() -> icon(bobButton) == R.drawable.btn_add));
        bobButton.performClick();
        assertTrue(waitFor(() -> icon(bobButton) == R.drawable.icon_happening_ken_follow_accept));
        carolButton.performClick();
        assertTrue(waitFor(() -> icon(carolButton) == R.drawable.btn_add));
        Phone.run(300);
        assertEquals(R.drawable.icon_happening_ken_follow_accept, icon(bobButton));
        assertEquals("true", new JSONObject(call("GET", "/api/v2/user/" + bob.getString("user_id") + "/", anna)).getString("is_following"));
    }

    @Test
    public void followerRequestsAreAcceptedOrRejected() throws Exception {
        JSONObject anna = signIn("anna");
        // With anna private, the two follows below become pending requests, which is why the
        // requests list holds 2 rows.
        call("POST", "/api/v2/user/settings/", anna, "is_private", "true");
        JSONObject carol = account("carol");
        JSONObject dave = account("dave");
        follow(carol, anna);
        follow(dave, anna);
        Activity requests = Phone.open(new Intent(app, FollowerRequestsActivity.class).putExtra("user", Session.currentSession().getCurrentUser()));
        ListView list = listOnceFilled(requests, R.id.requests_container, 2);
        list.requestLayout(); // laid out as the screen shows it, for the finger taps below
        // Idling the main looper lets the requested layout pass run before the swipes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("carol", rowName(list, 0));
        ViewGroup carolRow = (ViewGroup) list.getChildAt(0), daveRow = (ViewGroup) list.getChildAt(1);
        // In a request row, child 2 is the accept icon and child 3 the reject icon.
        View carolAccept = carolRow.getChildAt(2), carolReject = carolRow.getChildAt(3), daveReject = daveRow.getChildAt(3);
        assertEquals(R.drawable.icon_happening_ken_follow_request, icon(carolAccept));
        swipe(carolAccept, 0); // a finger on the accept icon accepts, and the reject icon beside it rejects
        assertTrue(waitFor(() -> icon(carolAccept) == R.drawable.icon_happening_ken_follow_accept));
        // Rejecting a request already accepted: the server has none left, and nothing changes.
        swipe(carolReject, 0);
        // Waiting here lets any answer to the rejected, already accepted request land before
        // dave's row is touched.
        Phone.run(300);
        swipe(daveReject, 0);
        // The server lists no requests once carol is accepted and dave rejected.
        assertTrue(waitFor(() -> "[]".equals(requestsOf(anna))));
        Phone.run(300);
        assertEquals(R.drawable.icon_happening_ken_follow_accept, icon(carolAccept));
        // Only carol counts as a follower. Dave was rejected, and the later reject on carol
        // changed nothing.
        assertEquals("1", server.user("anna").get("follower_count"));
        assertEquals("true", new JSONObject(call("GET", "/api/v2/user/" + carol.getString("user_id") + "/", anna)).getString("is_follower"));
    }

    /**
     * Checked exceptions are rethrown unchecked so the call can sit inside a waitFor lambda.
     */
    private String requestsOf(JSONObject who) {
        try {
            return call("GET", "/api/v2/user/" + who.getString("user_id") + "/follower-requests/", who);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void findFriendsByUsernameOrEmailAndFollow() throws Exception {
        signIn("anna");
        account("bob");
        account("bert");
        account("carol");
        Activity find = findFriends();
        SearchView search = (SearchView) find.findViewById(R.id.find_search);
        // Passing false changes the query text without submitting it.
        search.setQuery("b", false);
        Thread.sleep(500); // "bo" is typed after the answer for "b" came in, before the screen handles it
        search.setQuery("bo", false);
        // "b" would match both bob and bert. A single bob row shows the later "bo" query won over
        // the stale "b" answer.
        ListView list = listOnceFilled(find, R.id.find_container, 1);
        assertEquals("bob", rowName(list, 0));
        View bobButton = rowButton(list, 0);
        bobButton.performClick();
        assertTrue(waitFor(() -> icon(bobButton) == R.drawable.icon_happening_ken_follow_accept));
        // Following from the search row raises bob's follower count on the server to 1.
        assertEquals("1", server.user("bob").get("follower_count"));
        // Switches the search to e-mail mode before the address query below.
        click(find, R.id.find_by_email);
        search.setQuery("carol@mail.example", false);
        // Both count and name are polled, since the list may still show bob's single row from the
        // username search. populated rebuilds the row views on each poll.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1 && "carol".equals(rowName(populated(list), 0))));
        // An empty search clears the results.
        search.setQuery("", false);
        // Checked without waiting: clearing the query must empty the list at once.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(keptToTheApp(User.FIND_USER, "com.milevo.USER_FOLLOW"));
    }

    /**
     * Returns the list so populating can be chained inside a lambda expression.
     */
    private static ListView populated(ListView list) {
        shadowOf(list).populateItems();
        return list;
    }

    /** A tiny contacts provider for the phone's e-mail rows, filled by the test. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * In-memory database created per provider instance, so its rows vanish with it.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Columns use the Email constants' names, so projections and selections written
            // against ContactsContract resolve against this table.
            db.execSQL("CREATE TABLE data (" + Email._ID + " INTEGER PRIMARY KEY, " + Email.DISPLAY_NAME + " TEXT, "
                    + Email.PHOTO_ID + " INTEGER, " + Email.DATA + " TEXT, " + Email.CONTACT_ID + " INTEGER)");
            return true;
        }

        /**
         * Static and overwritten by every query, so it holds only the latest cursor. Tests use it
         * to check the caller closed it.
         */
        static Cursor last;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return last = db.query("data", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The uri is ignored except as the base for the new row id. A failed insert returns
            // -1, which is appended as is.
            return ContentUris.withAppendedId(uri, db.insert("data", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Delete and update report zero rows and change nothing.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Inserts through the app's content resolver, so ContactsProvider must be registered first.
     * PHOTO_ID and CONTACT_ID stay null.
     */
    private void contact(String name, String email) {
        ContentValues values = new ContentValues();
        values.put(Email.DISPLAY_NAME, name);
        values.put(Email.DATA, email);
        app.getContentResolver().insert(Email.CONTENT_URI, values);
    }

    @Test
    public void inviteContactsByEmail() throws Exception {
        signIn("anna");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        contact("Zoe", "zoe@mail.example");
        contact("Yann", "yann@mail.example");
        // A contact with an empty address should be left out, so only 2 rows are expected.
        contact("No Mail", "");
        Activity find = findFriends();
        click(find, R.id.find_invite);
        Activity invite = next();
        assertEquals(InviteActivity.class, invite.getClass());
        ListView list = listOnceFilled(invite, R.id.invite_container, 2);
        // The screen must have closed its contacts cursor once the list filled.
        assertTrue(ContactsProvider.last.isClosed());
        // Yann comes first though inserted after Zoe, so rows are not in insertion order.
        assertEquals("Yann [yann@mail.example]", ((TextView) list.getChildAt(0)).getText().toString());
        // Position 1 is Zoe's row, and her address becomes the e-mail recipient.
        list.performItemClick(list.getChildAt(1), 1, 0);
        click(invite, R.id.invite_send);
        // Sending starts a chooser that wraps the e-mail intent under EXTRA_INTENT.
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("zoe@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(waitFor(() -> server.invites().equals(Arrays.asList("zoe@mail.example"))));
    }

    @Test
    public void inviteFacebookFriendsUpToFacebooksServers() throws Exception {
        signIn("anna");
        // Clearing the SDK's active session forces the first tap to start its log in screen.
        com.facebook.Session.setActiveSession(null);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Activity invite = Phone.open(new Intent(app, InviteActivity.class));
        // Not logged in to Facebook: the SDK asks for its log in screen, which needs Facebook's servers.
        click(invite, R.id.invite_by_facebook);
        // The log in screen is started for a result, so it is read from the started-for-result
        // queue.
        Intent login = shadowOf(invite).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Once logged in (through the SDK's public API, as the log in screen would leave it), the request dialog shows.
        com.facebook.Session.openActiveSessionWithAccessToken(app,
                AccessToken.createFromExistingAccessToken("fb-token", null, null, AccessTokenSource.WEB_VIEW, Arrays.asList("basic_info")), null);
        // The second tap, now with an open session, opens the SDK's request WebDialog instead.
        click(invite, R.id.invite_by_facebook);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof WebDialog));
        // Gives the dialog time to load its page before the last loaded URL is read.
        Phone.run(200);
        WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL must target the requests dialog, carry the session token and hold the
        // URL-encoded invite message.
        assertTrue(url, url.contains("/dialog/apprequests") && url.contains("access_token=fb-token") && url.contains("message=Join%20me%20at%20MileVo"));
    }

    /**
     * Depth-first search that checks the view itself, then its children in order. It returns the
     * first match, or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void followingTappedBeforeMineIsInShowsFollowing() throws Exception {
        JSONObject anna = signIn("anna");
        JSONObject bob = account("bob");
        // Bob following anna produces anna's "mine" happening. Anna following bob lets bob's post
        // show under Following.
        follow(bob, anna);
        follow(anna, bob);
        call("POST", "/api/v2/posts/", bob, "message", "Sunny day", "type", "image");
        // A server started on a free port and stopped at once leaves an address that refuses
        // connections.
        StandInServer gone = StandInServer.start(0);
        gone.stop();
        Phone.pointAt(gone); // the phone is offline as the screen opens, so "mine" never answers
        Activity happenings = Phone.open(new Intent(app, HappeningsActivity.class));
        // The real server is back before Following is tapped, so only the first "mine" fetch
        // failed.
        Phone.pointAt(server);
        click(happenings, R.id.happening_following);
        // Following shows two happenings and mine shows one.
        listOnceFilled(happenings, R.id.happening_container, 2);
        click(happenings, R.id.happening_mine);
        listOnceFilled(happenings, R.id.happening_container, 1);
        click(happenings, R.id.happening_mine);
        Thread.sleep(500); // the answer for "mine" came in; the tap on Following is handled first
        click(happenings, R.id.happening_following);
        ListView list = listOnceFilled(happenings, R.id.happening_container, 2);
        assertEquals("bob posted: Sunny day", ((TextView) list.getChildAt(0).findViewById(R.id.happening_message)).getText().toString());
        // After late answers have had 300 ms, the list must still hold Following's 2 rows, not
        // mine's 1.
        Phone.run(300);
        assertEquals(2, list.getAdapter().getCount());
    }

    /** The list screens hold their receiver on the app while shown, once, and let it go when stopped. */
    @Test
    public void listScreensLetGoOfTheirReceiverWhenStopped() throws Exception {
        JSONObject anna = signIn("anna");
        // The created post's id goes into the extras that screens such as WinkListActivity and
        // SelectFollowersActivity read.
        String id = new JSONObject(call("POST", "/api/v2/posts/", anna, "message", "Hi", "type", "image")).getString("id");
        Post post = new Post();
        post.setId(id);
        Intent me = new Intent().putExtra("user", Session.currentSession().getCurrentUser()).putExtra("post", post);
        for (Class<? extends Activity> type : Arrays.asList(FollowersActivity.class, FollowingActivity.class,
                FollowerRequestsActivity.class, WinkListActivity.class, SelectFollowersActivity.class)) {
            // Each screen gets its own copy of the shared extras, with the component set to that
            // screen.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, new Intent(me).setClass(app, type)).setup();
            // A full stop and restart cycle must leave exactly one receiver, not a second one
            // registered on resume.
            screen.pause().stop().restart().resume();
            assertEquals(type.getSimpleName(), 1, receiversOf(type));
            screen.pause().stop().destroy();
            assertEquals(type.getSimpleName(), 0, receiversOf(type));
        }
    }

    /**
     * Counts only receivers whose class is nested in the screen class, so a receiver declared
     * elsewhere is not counted.
     */
    private int receiversOf(Class<?> screen) {
        return (int) shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getEnclosingClass() == screen).count();
    }

    @Test
    public void happeningsOpenTheUserOrThePost() throws Exception {
        JSONObject anna = signIn("anna");
        JSONObject bob = account("bob");
        follow(bob, anna);
        follow(anna, bob);
        JSONObject post = new JSONObject(call("POST", "/api/v2/posts/", bob, "message", "Sunny day", "type", "image"));
        click(dashboard(), R.id.happenings);
        Activity happenings = next();
        assertEquals(HappeningsActivity.class, happenings.getClass());
        ListView list = listOnceFilled(happenings, R.id.happening_container, 1);
        // Happenings opens on the "mine" tab, which shows bob's follow of anna.
        assertEquals("bob started following you", ((TextView) list.getChildAt(0).findViewById(R.id.happening_message)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity user = next();
        assertEquals(UserProfileActivity.class, user.getClass());
        assertEquals(bob.getString("user_id"), user.getIntent().getStringExtra("user_id"));
        assertTrue(waitFor(() -> headerAndPostsShown(user))); // before the post's screen asks for its user
        // The old adapter is kept so the wait can detect the Following tab replacing it.
        Object mine = list.getAdapter();
        click(happenings, R.id.happening_following);
        assertTrue(waitFor(() -> list.getAdapter() != mine));
        shadowOf(list).populateItems();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("bob posted: Sunny day", ((TextView) list.getChildAt(0).findViewById(R.id.happening_message)).getText().toString());
        // The top Following row is bob's post, and tapping it opens its detail screen with that
        // post's id.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity detail = next();
        assertEquals(PostDetailActivity.class, detail.getClass());
        assertEquals(post.getString("id"), ((Post) detail.getIntent().getSerializableExtra("post")).getId());
    }
}
