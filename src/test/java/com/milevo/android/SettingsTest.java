/*
 * Drives the settings screens under Robolectric and checks two things: what the test server
 * stores, and what the screens show when the values are read back. Each test logs in and opens
 * SettingsActivity with the same intent the profile menu sends. It then works the dialogs through
 * row, pick and tap, which act on whatever dialog ShadowDialog last saw. Tests poll with waitFor
 * before reading the server's settings map. The overridden logIn wipes the phone's session
 * preferences first, so a second log in within a test has to rebuild the session from the server.
 */
package com.milevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.milevo.android.models.Session;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Map;

import standin.Phone;

/** Settings: the choices, the notification switches, the about pages. */
public class SettingsTest extends AppTest {

    /** Logs in from the launcher on a phone that holds nothing: the log in's settings check fills the session. */
    @Override
    protected Activity logIn(String name) {
        // Wiping the preference file before the new process means the values checked after a
        // second log in cannot come from what the first log in wrote locally.
        app.getSharedPreferences(Session.PREFERENCE_KEY, 0).edit().clear().commit();
        newProcess();
        return super.logIn(name);
    }

    /** The intent the profile menu's "Settings" item sends. */
    private Activity openSettings() {
        // The session's context is used here, not an Activity, so the new-task flag is needed to
        // start an activity from it.
        return Phone.open(new Intent(Session.currentSession().getContext(), SettingsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Scrolls to the row at the position in the list of the dialog that is showing; the row. */
    private static View row(int listId, int position) {
        // Only the dialog shown last is searched, so a dialog opened earlier and still showing
        // cannot be reached through this helper.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(listId);
        list.setSelection(position);
        Phone.run(50);
        // A ListView only has children for visible rows, so the child index is the position minus
        // the first visible one; for example, position 4 with row 2 at the top is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the row at the position in the list of the dialog that is showing. */
    private static void pick(int listId, int position) {
        View row = row(listId, position);
        ((ListView) row.getParent()).performItemClick(row, position, position);
        Phone.run(300);
    }

    /** Clicks a view of the dialog that is showing. */
    private static void tap(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        Phone.run(300);
    }

    @Test
    public void shareWithOpensBeforeAnySettingsCheck() throws Exception {
        signIn("anna");
        // A new process right after sign-in leaves the session without settings, so the screen
        // shows its default "The World" and the dialog must still open.
        newProcess(); // the phone brings the app back on the settings screen
        Activity settings = openSettings();
        assertEquals("The World", text(settings, R.id.share_post_with_value));
        click(settings, R.id.share_post_with);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ListView_share_with) != null);
    }

    @Test
    public void choicesAreSavedAndReadBackAtTheNextSettingsCheck() throws Exception {
        account("anna");
        assertEquals(PostsActivity.class, logIn("anna").getClass());
        Activity settings = openSettings();
        assertEquals("none", text(settings, R.id.theme_value));

        // Share-to is the only dialog here that ends with the update button; each single-choice
        // pick below closes its own dialog.
        click(settings, R.id.share_post_to);
        pick(R.id.ListView_share_to, 1);
        tap(R.id.settings_update);
        click(settings, R.id.share_post_with);
        pick(R.id.ListView_share_with, 1);
        click(settings, R.id.expire_post);
        pick(R.id.ListView_expire_post, 3);
        click(settings, R.id.expire_message);
        pick(R.id.ListView_expire_message, 0);
        // The switch starts on and is turned off here, which is stored as is_private true and read
        // back as an unchecked switch, so the switch shows the opposite of is_private.
        assertTrue(((Switch) settings.findViewById(R.id.auto_accept_switch)).isChecked());
        click(settings, R.id.auto_accept_switch);
        Phone.run(300);
        click(settings, R.id.theme);
        pick(R.id.ListView_theme, 1);
        // Choosing a theme brings up a fresh SettingsActivity, so later checks must use the one
        // next() returns.
        settings = next();
        assertEquals(SettingsActivity.class, settings.getClass());

        // Polls on the theme, the last choice made, and then reads the other stored values without
        // waiting again.
        assertTrue(waitFor(() -> "cindy".equals(server.settings("anna").get("backpeddler"))));
        Map<String, Object> saved = server.settings("anna");
        // Share-with row 1 is stored as friends only and read back as "Followers Only".
        assertEquals(true, saved.get("default_post_friends_only"));
        // Expire-post row 3 is stored as 3600 and shown as "1 Hour" once read back.
        assertEquals(3600, saved.get("default_post_expires"));
        // Expire-message row 0 is stored as 5, shown as "5 Seconds".
        assertEquals(5, saved.get("default_message_duration"));
        assertEquals(true, saved.get("is_private"));
        // Share-to row 1, ticked earlier, is the Twitter flag.
        assertEquals(true, saved.get("share_twitter"));

        logIn("anna");
        settings = openSettings();
        assertEquals("cindy", text(settings, R.id.theme_value));
        assertEquals(true, Session.currentSession().getShare_twitter());
        assertEquals(true, Session.currentSession().getIs_private());
        assertEquals("Followers Only", text(settings, R.id.share_post_with_value));
        assertEquals("1 Hour", text(settings, R.id.expire_post_value));
        assertEquals("5 Seconds", text(settings, R.id.expire_message_value));
        assertEquals(false, ((Switch) settings.findViewById(R.id.auto_accept_switch)).isChecked());
        // The chosen theme's colour is applied to the back button's text.
        assertEquals(settings.getResources().getColor(R.color.cindy),
                ((TextView) settings.findViewById(R.id.settings_back)).getCurrentTextColor());
    }

    @Test
    public void shareToSignsInToTheNetworksAndAnUntickedOneIsSavedOff() throws Exception {
        account("ben");
        logIn("ben");
        Activity settings = openSettings();
        click(settings, R.id.share_post_to);

        // Facebook: the SDK's log in screen asks Facebook's servers for read permissions.
        pick(R.id.ListView_share_to, 0);
        // Ticking Facebook starts the SDK's login activity for a result rather than saving
        // straight away.
        Intent login = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        // Google+: the stand-in's client connects.
        pick(R.id.ListView_share_to, 2);
        assertTrue(ShadowLog.getLogsForTag("****GOOGLE+").stream().anyMatch(l -> l.msg.equals("Connected")));
        // Twitter ticked by mistake and unticked.
        pick(R.id.ListView_share_to, 1);
        // A second tap on the same row unticks it, so Twitter ends up stored as false while the
        // other two are true.
        pick(R.id.ListView_share_to, 1);
        tap(R.id.settings_update);
        assertTrue(waitFor(() -> Boolean.TRUE.equals(server.settings("ben").get("share_facebook"))));
        assertEquals(true, server.settings("ben").get("share_google"));
        assertEquals(false, server.settings("ben").get("share_twitter"));

        // Facebook's answer, through the SDK: an open session; ticking Facebook again asks to publish.
        com.facebook.Session.openActiveSessionWithAccessToken(app, AccessToken.createFromExistingAccessToken(
                "fb-token", null, null, AccessTokenSource.TEST_USER, Arrays.asList("email")), null);
        click(settings, R.id.share_post_to);
        pick(R.id.ListView_share_to, 0);
        // The first pick unticks Facebook and the second ticks it again; with an open session,
        // that second tick starts the login activity once more.
        pick(R.id.ListView_share_to, 0);
        Phone.run(200);
        login = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        assertTrue(com.facebook.Session.getActiveSession().isOpened());
        // The SDK keeps the active session in static state, so it is closed and cleared here to
        // keep it out of later tests.
        com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
        com.facebook.Session.setActiveSession(null);
    }

    @Test
    public void dialogsMarkTheCurrentChoiceNeverIsSavedAsNoExpiryAndBackSavesNothing() throws Exception {
        account("eve");
        logIn("eve");
        Activity settings = openSettings();
        assertEquals("Never", text(settings, R.id.expire_post_value));
        click(settings, R.id.expire_post);
        pick(R.id.ListView_expire_post, 6);
        // Row 6 is stored as 86400 and shown as "1 Day", with no update button needed.
        assertTrue(waitFor(() -> Integer.valueOf(86400).equals(server.settings("eve").get("default_post_expires"))));
        assertEquals("1 Day", text(settings, R.id.expire_post_value));

        click(settings, R.id.expire_post);
        assertTrue(marked(R.id.ListView_expire_post, 6));
        pick(R.id.ListView_expire_post, 9);
        // Row 9, "Never", is stored as no value at all rather than as a number.
        assertTrue(waitFor(() -> server.settings("eve").get("default_post_expires") == null));
        assertEquals("Never", text(settings, R.id.expire_post_value));

        // Opened by mistake: Back closes the dialog and nothing is saved.
        click(settings, R.id.expire_message);
        // The default message duration, 30 seconds, is marked at row 3.
        assertTrue(marked(R.id.ListView_expire_message, 3));
        tap(R.id.settings_back);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertEquals("30 Seconds", text(settings, R.id.expire_message_value));
        // Closing with Back leaves the server value at its default 30.
        assertEquals(30, server.settings("eve").get("default_message_duration"));
    }

    @Test
    @Config(qualifiers = "land") // a turned phone, where the theme list scrolls
    public void aThemeFurtherDownIsReplacedByTheFirst() throws Exception {
        // The theme is set on the server before logging in, so the first settings read already
        // carries it.
        call("POST", "/api/v2/user/settings/", account("kim"), "backpeddler", "ken");
        logIn("kim");
        Activity settings = openSettings();
        assertEquals("ken", text(settings, R.id.theme_value));
        click(settings, R.id.theme);
        // The preset theme is marked at row 4; in landscape that row sits below the fold, so row()
        // scrolls to reach it.
        assertTrue(marked(R.id.ListView_theme, 4));
        pick(R.id.ListView_theme, 0);
        // Row 0 is stored as the value "none".
        assertTrue(waitFor(() -> "none".equals(server.settings("kim").get("backpeddler"))));
    }

    /** Whether the row at the position of the showing dialog's list has the selected mark. */
    private static boolean marked(int listId, int position) {
        ImageView radio = (ImageView) row(listId, position).findViewById(R.id.radio_img);
        // The mark is checked through the resource the drawable was created from, since drawables
        // cannot be compared directly.
        return shadowOf(radio.getDrawable()).getCreatedFromResId() == R.drawable.settings_dialog_selected;
    }

    @Test
    public void notificationSwitchesAreSavedAndReadBack() throws Exception {
        account("cleo");
        logIn("cleo");
        click(openSettings(), R.id.push_notification);
        Activity notifications = next();
        assertEquals(SettingsNotificationsActivity.class, notifications.getClass());
        assertTrue(((Switch) notifications.findViewById(R.id.new_follower_switch)).isChecked());
        click(notifications, R.id.new_follower_switch);
        // The new-follower switch writes the push_new_friend_request setting.
        assertTrue(waitFor(() -> Boolean.FALSE.equals(server.settings("cleo").get("push_new_friend_request"))));
        click(notifications, R.id.notifications_wink);
        assertTrue(waitFor(() -> Boolean.FALSE.equals(server.settings("cleo").get("push_winks"))));
        // An untouched switch keeps its server value, true.
        assertEquals(true, server.settings("cleo").get("push_comments"));

        logIn("cleo");
        click(openSettings(), R.id.push_notification);
        notifications = next();
        assertEquals(false, Session.currentSession().getPush_winks());
        // After the second log in, the switches reflect the values the server stored.
        assertEquals(false, ((Switch) notifications.findViewById(R.id.new_follower_switch)).isChecked());
        assertEquals(false, ((Switch) notifications.findViewById(R.id.notifications_wink)).isChecked());
        assertEquals(true, ((Switch) notifications.findViewById(R.id.notifications_comment)).isChecked());
    }

    @Test
    public void aboutPagesComeFromTheServerAndFeedbackOpensAnEmail() throws Exception {
        account("dan");
        logIn("dan");
        click(openSettings(), R.id.about);
        Activity about = next();
        assertEquals(SettingsAboutActivity.class, about.getClass());
        WebView web = (WebView) about.findViewById(R.id.webview);
        String base = "http://127.0.0.1:" + server.port();
        int[] rows = {R.id.terms, R.id.use, R.id.privacy};
        String[] pages = {"/terms_of_service.html", "/acceptable_use.html", "/privacy.html"};
        String[] titles = {"Terms of Service", "Acceptable Use", "Privacy"};
        for (int i = 0; i < rows.length; i++) {
            click(about, rows[i]);
            // Each row loads its page from the local test server into the one WebView.
            assertEquals(base + pages[i], shadowOf(web).getLastLoadedUrl());
            // Fetches the same page directly to check that the server serves the expected title.
            assertTrue(call("GET", pages[i], null).contains("<h1>" + titles[i] + "</h1>"));
            click(about, R.id.close);
            // Closing a page blanks the WebView, so the next row's check is not satisfied by a
            // leftover URL.
            assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        }

        click(about, R.id.feedback);
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real e-mail intent in its EXTRA_INTENT extra.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertEquals("feedback@support.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
