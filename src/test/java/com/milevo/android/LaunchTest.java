/*
 * Checks where the launcher screen sends the user: the dashboard when signed in, the introduction
 * when signed out, the disconnect screen with no active network, an update or forced-upgrade
 * dialog when the server reports newer versions, and a post's detail screen for a post link. Each
 * test sets up accounts and server state through the inherited helpers, then opens the launcher
 * intent with Phone and reads the next started screen.
 */
package com.milevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.milevo.android.models.Post;
import com.urbanairship.push.PushManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Phone;

/** Launch: the splash screen's routes. */
public class LaunchTest extends AppTest {

    @Test
    public void loggedInLaunchOpensTheDashboardOnceAndSetsThePushAlias() throws Exception {
        signIn("anna");
        Activity splash = Phone.open(Phone.launcher());
        assertEquals(PostsActivity.class, next().getClass());
        // A null from nextStarted within 2000 ms means no second screen follows, so the dashboard
        // is opened exactly once.
        assertNull(Phone.nextStarted(2000));
        assertTrue(splash.isFinishing()); // back from the dashboard leaves the app
        assertEquals("anna", PushManager.shared().getAlias());
    }

    @Test
    public void offlineOrLoggedOutLaunches() {
        Activity splash = Phone.open(Phone.launcher());
        assertEquals(IntroductionActivity.class, next().getClass());
        assertNull(Phone.nextStarted(2000));
        assertTrue(splash.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the same launch goes to the disconnect screen instead of
        // the introduction.
        shadowOf(cm).setActiveNetworkInfo(null);
        Phone.open(Phone.launcher());
        assertEquals(DisconnectActivity.class, next().getClass());
    }

    @Test
    public void anOlderVersionIsOfferedAnUpdateOrMadeToUpgrade() throws Exception {
        signIn("anna");
        // Only the latest version is raised; the minimum stays lower, so the dialog just offers
        // the update and its negative button lets the launch go on to the dashboard.
        server.setLatestVersion("1.1");
        AlertDialog update = launchToDialog();
        assertEquals("Would you like to update to the latest version of Milevo?", shadowOf(update).getMessage());
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(PostsActivity.class, next().getClass());

        // Once the minimum also reaches 1.1, the user can't continue without updating, and the
        // positive button leads to the store page for this package.
        server.setMinimumVersion("1.1");
        AlertDialog upgrade = launchToDialog();
        assertEquals("You MUST update Milevo to the latest version to continue.", shadowOf(upgrade).getMessage());
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work posted by the click, so the store intent is recorded before it
        // is read.
        Phone.run(0);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.milevo.android"), store.getData());
    }

    @Test
    public void aPostLinkOpensThatPost() throws Exception {
        signIn("anna");
        JSONObject bob = account("bob");
        String id = new JSONObject(call("POST", "/api/v2/posts/", bob, "message", "Hello from bob", "type", "image")).getString("id");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://secure.app.example/posts/" + id + "/"));
        // Targets the component the package manager resolves for this URL, so the test opens the
        // activity the app registers for post links.
        link.setComponent(app.getPackageManager().resolveActivity(link, 0).getComponentInfo().getComponentName());
        Phone.open(link);
        Intent detail = Phone.nextStarted(10000);
        assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
        Post post = (Post) detail.getSerializableExtra("post");
        assertEquals(id, post.getId());
        assertEquals("Hello from bob", post.getMessage());
    }

    private static AlertDialog launchToDialog() {
        // Resets the shadow's record first, so the wait below only ends on a dialog shown by this
        // launch and not on one left by an earlier launch in the same test.
        ShadowAlertDialog.reset();
        Phone.open(Phone.launcher());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
