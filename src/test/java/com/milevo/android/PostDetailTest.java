/*
 * Opens posts from the dashboard and checks the detail screen: comments, winks, following the
 * author, sharing, the full-size photo and video, the wink list, what only the owner sees, and the
 * expiry board. Posts, comments and winks are set up through server calls as other accounts before
 * the dashboard is opened, then reached by tapping the world grid or the owner's strip. Some tests
 * build the detail screen with a controller so they can stop and restart it around the full-size
 * view. The helpers at the end find the world grid and the comments list and draw a view onto
 * white for pixel comparisons.
 */
package com.milevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import com.milevo.android.models.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.Phone;

/** Posts: a post's detail screen. */
public class PostDetailTest extends AppTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void postFromTheWorldFeedShowsCommentsWinksFollowShareFullViewAndWinkList() throws Exception {
        signIn("mia");
        JSONObject walt = account("walt");
        JSONObject fran = account("fran");
        String id = PostsTest.post(server, walt, "city at night");
        call("POST", "/api/v2/posts/" + id + "/comments/", walt, "message", "first!");
        call("POST", "/api/v2/posts/" + id + "/wink/", fran);

        PostsActivity dashboard = (PostsActivity) Phone.open(new Intent(app, PostsActivity.class));
        // The grid can be absent until the world feed loads, so it is checked for null first.
        assertTrue(waitFor(() -> worldGrid(dashboard) != null && worldGrid(dashboard).getChildCount() == 1));
        GridView grid = worldGrid(dashboard);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Activity detail = next();
        assertEquals(PostDetailActivity.class, detail.getClass());
        assertEquals("walt", text(detail, R.id.username_text_view));
        assertEquals("city at night", text(detail, R.id.title_text_view));
        // The post's one existing comment must show before commenting begins.
        assertTrue(waitFor(() -> comments(detail) == 1));

        // a blank comment the server refuses, then add a comment once, then delete it from its row
        ((EditText) detail.findViewById(R.id.comment_field)).setText("   ");
        click(detail, R.id.comment_post_button);
        // Leaves time for the refused blank comment to come back before the next step.
        Phone.run(500);
        EditText field = (EditText) detail.findViewById(R.id.comment_field);
        InputMethodManager keyboard = (InputMethodManager) detail.getSystemService(Activity.INPUT_METHOD_SERVICE);
        swipe(field, 0); // a finger on the field, below the post on this small phone
        // Touching the comment field is expected to bring up the soft keyboard.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        field.setText("lovely");
        click(detail, R.id.comment_post_button);
        // The count going from 1 to 2 means the comment was added once, not twice.
        assertTrue(waitFor(() -> comments(detail) == 2));
        Phone.run(300);
        assertEquals("2", server.post(id).get("comments"));
        assertEquals("Comments 2", text(detail, R.id.comments_text_view));
        ListView list = commentsList(detail);
        Phone.run(50);
        // The newest comment is row 0 and is the user's own; the child with id 2 is its Delete
        // control.
        list.getChildAt(0).findViewById(2).performClick();
        assertTrue(waitFor(() -> "1".equals(server.post(id).get("comments")) && "Comments 1".equals(text(detail, R.id.comments_text_view))));
        assertEquals(1, list.getAdapter().getCount());

        // wink, unwink and wink again; the button shows on the white header, off and on each its own way
        Bitmap off = drawn(detail.findViewById(R.id.btn_wink));
        Bitmap white = off.copy(Bitmap.Config.ARGB_8888, true);
        white.eraseColor(Color.WHITE);
        // The unwinked button doesn't draw as plain white, so it shows on the white header.
        assertFalse(off.sameAs(white));
        click(detail, R.id.btn_wink);
        assertTrue(waitFor(() -> "Winks 2".equals(text(detail, R.id.winks_text_view))));
        // Winked, it draws differently from unwinked; the count goes from 1 (the earlier wink) to
        // 2.
        assertFalse(drawn(detail.findViewById(R.id.btn_wink)).sameAs(off));
        assertEquals("2", server.post(id).get("winks"));
        click(detail, R.id.btn_wink);
        assertTrue(waitFor(() -> "Winks 1".equals(text(detail, R.id.winks_text_view))));
        assertEquals("1", server.post(id).get("winks"));
        click(detail, R.id.btn_wink);
        assertTrue(waitFor(() -> "2".equals(server.post(id).get("winks"))));
        // Lets the display catch up with the third tap before checking the label.
        Phone.run(200);
        assertEquals("Winks 2", text(detail, R.id.winks_text_view));

        // follow the author from the menu
        Phone.run(200);
        click(detail, R.id.post_detail_menu);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the follow item, as tapping it in the popup would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_follow_user));
        assertTrue(waitFor(() -> "1".equals(server.user("walt").get("follower_count"))));

        // share the link
        click(detail, R.id.btn_share);
        // A one-element array lets the lambda store the intent it found, since a captured local
        // can't be reassigned.
        Intent[] chooser = new Intent[1];
        assertTrue(waitFor(() -> (chooser[0] = shadowOf(app).getNextStartedActivity()) != null));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the post's web link on the test server.
        assertEquals("http://127.0.0.1:" + server.port() + "/posts/" + id, send.getStringExtra(Intent.EXTRA_TEXT));

        // the full-size image
        click(detail, R.id.post_photo);
        Activity full = next();
        assertEquals(PostFullActivity.class, full.getClass());
        // A photo post opens full-size as an ImageView in the container.
        assertTrue(((ViewGroup) full.findViewById(R.id.post_full_container)).getChildAt(0) instanceof ImageView);

        // who winked
        click(detail, R.id.total_img);
        Activity winks = next();
        assertEquals(WinkListActivity.class, winks.getClass());
        ListView winkers = (ListView) winks.findViewById(R.id.wink_list_container);
        assertTrue(waitFor(() -> winkers.getAdapter() != null && winkers.getAdapter().getCount() == 2));
        // getView with no view to reuse builds a fresh row, so rows are checked without needing
        // them laid out.
        ViewGroup row = (ViewGroup) winkers.getAdapter().getView(0, null, winkers);
        assertEquals("fran", ((TextView) row.getChildAt(1)).getText().toString());
        row = (ViewGroup) winkers.getAdapter().getView(1, null, winkers);
        // Winkers are listed in the order they winked: the earlier account first, then the viewer.
        assertEquals("mia", ((TextView) row.getChildAt(1)).getText().toString());
    }

    @Test
    public void winkListRowsFollowAndUnfollowOnlyTheirOwnUser() throws Exception {
        signIn("mia");
        String id = PostsTest.post(server, account("walt"), "city at night");
        call("POST", "/api/v2/posts/" + id + "/wink/", account("fran"));
        call("POST", "/api/v2/posts/" + id + "/wink/", account("gus"));
        PostsActivity dashboard = (PostsActivity) Phone.open(new Intent(app, PostsActivity.class));
        assertTrue(waitFor(() -> worldGrid(dashboard) != null && worldGrid(dashboard).getChildCount() == 1));
        worldGrid(dashboard).performItemClick(worldGrid(dashboard).getChildAt(0), 0, 0);
        click(next(), R.id.total_img);
        ListView list = (ListView) next().findViewById(R.id.wink_list_container);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        // Builds the list's child rows so their buttons can be clicked.
        shadowOf(list).populateItems();
        ImageView fran = lastChild(list, 0), gus = lastChild(list, 1);
        // follow fran, unfollow her, then follow gus: fran's row stays unfollowed
        fran.performClick();
        assertTrue(waitFor(() -> icon(fran) == R.drawable.icon_happening_ken_follow_accept));
        fran.performClick();
        assertTrue(waitFor(() -> icon(fran) == R.drawable.btn_add));
        gus.performClick();
        assertTrue(waitFor(() -> icon(gus) == R.drawable.icon_happening_ken_follow_accept));
        Phone.run(300);
        // After following the second user, the first row still shows the add icon and the server
        // still counts no followers for that user.
        assertEquals(R.drawable.btn_add, icon(fran));
        assertEquals("0", server.user("fran").get("follower_count"));
    }

    private static ImageView lastChild(ListView list, int position) {
        ViewGroup row = (ViewGroup) list.getChildAt(position);
        // The follow button is the last child of a wink-list row.
        return (ImageView) row.getChildAt(row.getChildCount() - 1);
    }

    private static int icon(ImageView button) {
        // Compares icons by the resource id each drawable was created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void commentsAndAuthorThatArriveLateStillShowAfterTheFullView() throws Exception {
        signIn("mia");
        JSONObject walt = account("walt");
        String id = PostsTest.post(server, walt, "city at night");
        call("POST", "/api/v2/posts/" + id + "/comments/", walt, "message", "first!");
        PostsActivity dashboard = (PostsActivity) Phone.open(new Intent(app, PostsActivity.class));
        assertTrue(waitFor(() -> worldGrid(dashboard) != null && worldGrid(dashboard).getChildCount() == 1));
        worldGrid(dashboard).performItemClick(worldGrid(dashboard).getChildAt(0), 0, 0);
        Intent open = Phone.nextStarted(10000);
        ActivityController<PostDetailActivity> controller;
        Activity full;
        // Holds the server object's lock while the screen is built, menu is tapped and the full
        // view opens, per the slow-server note below.
        synchronized (server) { // a slow server: the comments and the author are not in yet
            controller = Robolectric.buildActivity(PostDetailActivity.class, open).setup();
            click(controller.get(), R.id.post_detail_menu); // nothing to show yet
            click(controller.get(), R.id.post_photo);
            full = next();
            // Pausing and stopping the detail screen, as the full-size view covering it would.
            controller.pause().stop();
        }
        Phone.run(500); // they arrive while the full-size image covers the post
        click(full, R.id.post_back);
        // Back from the full view, the detail screen restarts and must now show the late comments
        // and offer Follow.
        controller.restart().start().resume();
        Activity detail = controller.get();
        assertTrue(waitFor(() -> comments(detail) == 1));
        click(detail, R.id.post_detail_menu);
        choose(ShadowPopupMenu.getLatestPopupMenu(), "Follow");
        assertTrue(waitFor(() -> "1".equals(server.user("walt").get("follower_count"))));
    }

    @Test
    public void ownerCountsAViewAndSetsTheExpiryOnTheBoard() throws Exception {
        JSONObject me = signIn("mia");
        String id = PostsTest.post(server, me, "my garden");
        PostsActivity dashboard = (PostsActivity) Phone.open(new Intent(app, PostsActivity.class));
        ViewGroup strip = (ViewGroup) dashboard.findViewById(R.id.container_two);
        // The owner's own post appears as a thumbnail in the dashboard strip.
        assertTrue(waitFor(() -> strip.findViewById(R.id.post_thumb_image) != null));
        strip.findViewById(R.id.post_thumb_image).performClick();
        ActivityController<PostDetailActivity> controller = Robolectric.buildActivity(PostDetailActivity.class, Phone.nextStarted(10000)).setup();
        Activity detail = controller.get();
        // Opening one's own post is still counted as one view.
        assertTrue(waitFor(() -> "1".equals(server.post(id).get("views"))));
        // The owner doesn't get the menu with Follow.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.post_detail_menu).getVisibility());

        // a look at the full-size image covers the screen; back from it, the board still works
        click(detail, R.id.post_photo);
        Activity full = next();
        controller.pause().stop();
        click(full, R.id.post_back);
        controller.restart().start().resume();

        click(detail, R.id.milevo_corner);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.milevo_board).getVisibility());
        click(detail, R.id.peddle_board_seven_days);
        assertTrue(waitFor(() -> "days".equals(text(detail, R.id.post_expires_label))));
        long left = Long.parseLong((String) server.post(id).get("expires_in"));
        // Seven days is 7 × 24 × 3600 × 1000 = 604,800,000 ms; the lower bound allows up to 100
        // seconds to pass before the check.
        assertTrue(left > 604700000L && left <= 604800000L);

        click(detail, R.id.milevo_corner); // hides the board
        // A second tap shows the board again.
        click(detail, R.id.milevo_corner);
        click(detail, R.id.peddle_board_never);
        assertTrue(waitFor(() -> "".equals(text(detail, R.id.post_expires_label))));
        assertEquals("", text(detail, R.id.post_expires));
        // Never clears both labels and removes the expiry on the server.
        assertNull(server.post(id).get("expires_in"));
    }

    @Test
    public void othersPostsHaveNoBoardOnlyOwnCommentsDeleteAndVideoPlaysFull() throws Exception {
        signIn("mia");
        JSONObject walt = account("walt");
        JSONObject fran = account("fran");
        String id = PostsTest.post(server, walt, "clip", "video", "not really a video");
        // Posted as a video with placeholder text in place of media.
        call("POST", "/api/v2/posts/" + id + "/comments/", fran, "message", "wow");

        PostsActivity dashboard = (PostsActivity) Phone.open(new Intent(app, PostsActivity.class));
        assertTrue(waitFor(() -> worldGrid(dashboard) != null && worldGrid(dashboard).getChildCount() == 1));
        worldGrid(dashboard).performItemClick(worldGrid(dashboard).getChildAt(0), 0, 0);
        Activity detail = next();
        // On another user's post the board corner is hidden and tapping it doesn't show the board.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.milevo_corner).getVisibility());
        click(detail, R.id.milevo_corner);
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.milevo_board).getVisibility());

        // fran's comment on walt's post: no Delete for mia; her own comment has one
        ((EditText) detail.findViewById(R.id.comment_field)).setText("mine");
        click(detail, R.id.comment_post_button);
        // The new comment makes two.
        assertTrue(waitFor(() -> comments(detail) == 2));
        Phone.run(50);
        ListView list = commentsList(detail);
        assertEquals("Delete", ((TextView) list.getChildAt(0).findViewById(2)).getText().toString());
        // getView builds row 1, the other user's comment, fresh; its Delete text is empty.
        assertEquals("", ((TextView) list.getAdapter().getView(1, null, list).findViewById(2)).getText().toString());

        assertEquals(View.VISIBLE, detail.findViewById(R.id.post_play_icon).getVisibility());
        click(detail, R.id.post_play_icon);
        Activity full = next();
        VideoView video = (VideoView) ((ViewGroup) full.findViewById(R.id.post_full_container)).getChildAt(0);
        // The video is streamed from the server with the session's api key and the username as
        // query parameters.
        assertEquals("http://127.0.0.1:" + server.port() + server.post(id).get("video") + "?api_key="
                + Session.currentSession().getApi_key() + "&username=mia", shadowOf(video).getVideoURIString());
        // the video fails to load: the wait dialog closes
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // An unknown media error is reported to the listener as the player would.
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(wait.isShowing());
    }

    static GridView worldGrid(Activity dashboard) {
        // The world grid sits inside the first container of the dashboard.
        return (GridView) dashboard.findViewById(R.id.container_one).findViewById(R.id.grid_container);
    }

    /** The view as it draws on the white post header. */
    private static Bitmap drawn(View view) {
        // The bitmap takes the view's laid-out size, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White is painted first so transparent pixels read as the header's white.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    private static ListView commentsList(Activity detail) {
        ViewGroup holder = (ViewGroup) detail.findViewById(R.id.post_comments);
        // The list appears as the holder's first child only once comments are shown; until then
        // this returns null.
        return holder.getChildCount() == 0 ? null : (ListView) holder.getChildAt(0);
    }

    private static int comments(Activity detail) {
        ListView list = commentsList(detail);
        // -1 while there is no list or adapter yet, so waits comparing to a count keep waiting
        // rather than failing.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }
}
