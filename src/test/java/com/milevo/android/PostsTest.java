package com.milevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.milevo.android.fragments.GridViewFragment;
import com.milevo.android.fragments.HorizontalViewFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.Phone;
import standin.StandInServer;

/** Posts: the dashboard's feeds, a user's posts, a hashtag link. */
public class PostsTest extends AppTest {

    @Test
    @Config(qualifiers = "w393dp-h851dp-xxhdpi") // where the bar at -4% of the height hides its top 34 dp
    public void dashboardShowsBothFeedsDragsThroughItsLayoutsAndRefreshes() throws Exception {
        JSONObject me = signIn("mia");
        JSONObject fran = account("fran");
        JSONObject walt = account("walt");
        follow(me, fran);
        post(server, fran, "beach");
        post(server, walt, "city");
        post(server, me, "garden");

        PostsActivity dashboard = (PostsActivity) dashboard();
        // bar_mode 3: the world feed as a grid on top, friends' feed as a strip below
        assertTrue(waitFor(() -> gridCount(dashboard, R.id.container_one) == 3 && stripCount(dashboard, R.id.container_two) == 2));
        assertEquals("The World", dashboard.mTitleTop.getText().toString());
        assertEquals("My Feed", dashboard.mTitleBottom.getText().toString());

        // a finger on the arrow where it shows, at each of the bar's four places
        View arrow = dashboard.findViewById(R.id.toolbar_arrow);
        swipe(arrow, -100); // up to 2: friends' grid, world strip
        assertEquals(2, gridCount(dashboard, R.id.container_two));
        assertEquals(3, stripCount(dashboard, R.id.container_one));
        swipe(arrow, -100); // up to 1: friends' grid alone
        assertEquals(2, gridCount(dashboard, R.id.container_two));
        assertEquals(0, ((ViewGroup) dashboard.findViewById(R.id.container_one)).getChildCount());
        swipe(arrow, -100); // the bar stops at the top
        assertEquals(2, gridCount(dashboard, R.id.container_two));
        assertEquals(0, ((ViewGroup) dashboard.findViewById(R.id.container_one)).getChildCount());
        swipe(arrow, 100);
        swipe(arrow, 100); // back to 3
        swipe(arrow, 100); // down to 4: world grid alone
        assertEquals(3, gridCount(dashboard, R.id.container_one));
        assertEquals(0, ((ViewGroup) dashboard.findViewById(R.id.container_two)).getChildCount());
        swipe(arrow, 100); // and at the bottom
        assertEquals(3, gridCount(dashboard, R.id.container_one));
        assertEquals(0, ((ViewGroup) dashboard.findViewById(R.id.container_two)).getChildCount());

        // refresh keeps the layout dragged to and shows what is new
        post(server, walt, "harbour");
        click(dashboard, R.id.home);
        assertTrue(waitFor(() -> gridCount(dashboard, R.id.container_one) == 4));
        assertEquals(4, dashboard.mData_World.size());
        assertEquals(2, dashboard.mData_Friends.size());
    }

    @Test
    public void aTurnedDashboardKeepsItsGridAndItsCreatePicker() throws Exception {
        JSONObject me = signIn("mia");
        post(server, me, "garden");
        ActivityController<PostsActivity> dashboard = Robolectric.buildActivity(PostsActivity.class, new Intent(app, PostsActivity.class)).setup();
        assertTrue(waitFor(() -> gridCount(dashboard.get(), R.id.container_one) == 1));
        click(dashboard.get(), R.id.create_post);
        server.stop(); // turned where the feeds can't be fetched again
        dashboard.recreate();
        // the grid and the picker with its audio choice, as they were
        assertEquals(1, gridCount(dashboard.get(), R.id.container_one));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.audio));
    }

    @Test
    public void myPostsGridSelectAndDeleteThenDeleteAllKeepGridAndServerInStep() throws Exception {
        JSONObject me = signIn("mia");
        List<String> ids = new ArrayList<>(); // oldest first
        for (int i = 0; i < 15; i++)
            ids.add(post(server, me, "post " + i));
        // as the profile's Posts count opens it
        Activity posts = Phone.open(new Intent(app, UserPostsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("user_id", me.getString("user_id")));
        GridView grid = (GridView) posts.findViewById(R.id.my_posts_grid);
        assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0));
        assertEquals(16, grid.getAdapter().getCount()); // the posts, newest first, and the Select cell
        assertTrue(grid.getChildCount() < 16); // more than fit on the screen

        // Select, then tap the newest and the third newest post, then Delete
        menu(posts, "Select");
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        assertEquals(3, grid.getCheckedItemCount());
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.delete_posts, 0);
        assertTrue(waitFor(() -> server.posts("mia").size() == 13));
        Phone.run(50);
        assertEquals(14, grid.getAdapter().getCount());
        assertNull(server.post(ids.get(14)));
        assertNull(server.post(ids.get(12)));
        assertEquals(ids.get(13), grid.getChildAt(0).getTag());
        assertEquals(ids.get(11), grid.getChildAt(1).getTag());
        grid.setSelection(13); // scrolled to the end, the Select cell is last
        Phone.run(50);
        assertEquals("0", grid.getChildAt(grid.getChildCount() - 1).getTag());
        assertEquals(13, grid.getLastVisiblePosition());

        // Delete All asks first; No keeps them, Yes deletes them all
        menu(posts, "Delete All");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.run(200);
        assertEquals(13, server.posts("mia").size());
        menu(posts, "Delete All");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> server.posts("mia").isEmpty()));
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void deleteAllWithNoPostsKeepsTheEmptyGrid() throws Exception {
        JSONObject me = signIn("mia");
        Activity posts = Phone.open(new Intent(app, UserPostsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("user_id", me.getString("user_id")));
        Phone.run(300);
        menu(posts, "Delete All");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(50);
        assertNull(((GridView) posts.findViewById(R.id.my_posts_grid)).getAdapter());
    }

    @Test
    public void anotherUsersPostsHaveNoMenuAndOpenTheirDetail() throws Exception {
        signIn("mia");
        JSONObject walt = account("walt");
        String id = post(server, walt, "city");
        Activity posts = Phone.open(new Intent(app, UserPostsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("user_id", walt.getString("user_id")));
        GridView grid = (GridView) posts.findViewById(R.id.my_posts_grid);
        assertTrue(waitFor(() -> grid.getChildCount() == 2));
        assertEquals(View.INVISIBLE, posts.findViewById(R.id.user_posts_menu).getVisibility());
        assertEquals(GridView.CHOICE_MODE_NONE, grid.getChoiceMode());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Activity detail = next();
        assertEquals(PostDetailActivity.class, detail.getClass());
        assertEquals("city", ((TextView) detail.findViewById(R.id.title_text_view)).getText().toString());
        assertEquals(id, ((com.milevo.android.models.Post) detail.getIntent().getSerializableExtra("post")).getId());
    }

    @Test
    public void hashtagLinkOpensTheTagsPage() throws Exception {
        signIn("mia");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("milevo://hashtag/sunset")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(HashtagPostsActivity.class.getName(), handler.activityInfo.name);
        Activity page = Phone.open(link.setClassName(handler.activityInfo.packageName, handler.activityInfo.name));
        assertEquals("sunset", ((TextView) page.findViewById(R.id.hash_posts_page_title)).getText().toString());
        // other links of the app's scheme are not hashtags
        assertNull(app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("milevo://posts/7")), 0));
    }

    /** Opens the posts menu and taps the item with that title. */
    private static void menu(Activity posts, String title) {
        click(posts, R.id.user_posts_menu);
        choose(ShadowPopupMenu.getLatestPopupMenu(), title);
    }

    /** Posts in the grid shown in the container, or -1 when it holds none. */
    private static int gridCount(FragmentActivity activity, int container) {
        if (!(activity.getSupportFragmentManager().findFragmentById(container) instanceof GridViewFragment))
            return -1;
        GridView grid = (GridView) activity.findViewById(container).findViewById(R.id.grid_container);
        return grid == null || grid.getAdapter() == null ? -1 : grid.getAdapter().getCount();
    }

    /** Posts in the strip shown in the container, or -1 when it holds none. */
    private static int stripCount(FragmentActivity activity, int container) {
        if (!(activity.getSupportFragmentManager().findFragmentById(container) instanceof HorizontalViewFragment))
            return -1;
        ViewGroup strip = (ViewGroup) activity.findViewById(container).findViewById(R.id.horizontal_container);
        return strip == null ? -1 : strip.getChildCount();
    }

    /**
     * Makes an image post as the given account over HTTP (multipart, as its phone would), with more form fields
     * (name, value, ...; a "video" field goes as a file of that content); the new post's id.
     */
    static String post(StandInServer server, JSONObject as, String message, String... params) throws Exception {
        String boundary = "----post" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StringBuilder form = new StringBuilder();
        form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"message\"\r\n\r\n").append(message).append("\r\n");
        for (int i = 0; i < params.length; i += 2)
            form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(params[i])
                    .append(params[i].equals("video") ? "\"; filename=\"clip.mp4\"\r\n\r\n" : "\"\r\n\r\n").append(params[i + 1]).append("\r\n");
        form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"image\"; filename=\"photo.png\"\r\n")
                .append("Content-Type: image/png\r\n\r\n");
        body.write(form.toString().getBytes(StandardCharsets.UTF_8));
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", body);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api/v2/posts/").openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("username", as.getString("username"));
        conn.setRequestProperty("apikey", as.getString("api_key"));
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            body.writeTo(out);
        }
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("id");
        }
    }
}
