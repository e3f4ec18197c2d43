package com.milevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.milevo.android.models.Session;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import standin.Phone;

/** People jobs: followers and following lists, follower requests, find friends, invites, happenings. */
public class FriendsTest extends AppTest {

    /** A new process has no current user; only the keys stored on the phone. */
    @Before
    public void freshProcess() {
        Session.currentSession().setCurrentUser(null);
    }

    private String follow(JSONObject who, JSONObject whom) throws Exception {
        return call("GET", "/api/v2/user/" + whom.getString("user_id") + "/follow/", who);
    }

    /** A relaunch with the stored key: the dashboard, opened with the intent the splash screen sends. */
    private Activity dashboard() {
        return Phone.open(new Intent(app, PostsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /** My profile, reached from the dashboard after a relaunch. */
    private Activity myProfile() {
        Activity dashboard = dashboard();
        click(dashboard, R.id.profile);
        Activity profile = next();
        assertEquals(MyProfileActivity.class, profile.getClass());
        assertTrue(waitFor(() -> profile.findViewById(R.id.count_following) != null));
        return profile;
    }

    private static ListView listOnceFilled(Activity activity, int id, int rows) {
        ListView list = (ListView) activity.findViewById(id);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows));
        shadowOf(list).populateItems();
        return list;
    }

    private static String rowName(ListView list, int position) {
        return ((TextView) ((ViewGroup) list.getChildAt(position)).getChildAt(1)).getText().toString();
    }

    private static View rowButton(ListView list, int position) {
        ViewGroup row = (ViewGroup) list.getChildAt(position);
        return row.getChildAt(row.getChildCount() - 1);
    }

    private static int icon(View button) {
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void followingListUnfollowsFromARow() throws Exception {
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
        assertTrue(waitFor(() -> icon(bobButton) == R.drawable.btn_add));
        assertEquals("1", server.user("anna").get("following_count"));
    }

    @Test
    public void aRowTapChangesOnlyItsOwnRow() throws Exception {
        JSONObject anna = signIn("anna");
        JSONObject bob = account("bob");
        JSONObject carol = account("carol");
        follow(anna, bob);
        follow(anna, carol);
        Activity following = Phone.open(new Intent(app, FollowingActivity.class).putExtra("user", Session.currentSession().getCurrentUser()));
        ListView list = listOnceFilled(following, R.id.following_container, 2);
        View bobButton = rowButton(list, 0), carolButton = rowButton(list, 1);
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
}
