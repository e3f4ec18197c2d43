/*
 * Drives the account screens end to end against the local server set up by AppTest. Each test
 * reaches the introduction through the launcher and types or taps as a user would. It then checks
 * the screen asked for next, the toast, the stored Session, the push alias and the server's
 * records. Facebook tests first swap the SDK's static executor for facebookCalls::add, so its
 * network work is queued and never run. facebookAnswers then opens a Facebook session through the
 * screen's own callback and answers the queued /me request with a canned HTTP reply.
 */
package com.milevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.milevo.android.models.Session;
import com.urbanairship.push.PushManager;
import com.vellevan.restclient.RestClient;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import standin.Phone;

/** Start and account: the introduction, log in, password reset, register, Facebook, log out. */
public class AccountTest extends AppTest {

    private final Executor facebookExecutor = Settings.getExecutor();
    /** The SDK's requests to Facebook's servers, held here: they can't be reached. */
    private final List<Runnable> facebookCalls = new CopyOnWriteArrayList<>();

    @After
    public void restoreFacebookExecutor() {
        Settings.setExecutor(facebookExecutor);
    }

    @Test
    public void logInWithUsernameLandsOnTheDashboard() throws Exception {
        account("anna");
        Activity intro = Phone.follow(Phone.launcher(), 3000);
        assertEquals(IntroductionActivity.class, intro.getClass());
        ((EditText) intro.findViewById(R.id.email)).setText("anna");
        ((EditText) intro.findViewById(R.id.password)).setText("secret");
        // The login field takes the bare username here; the next test logs in with the email
        // instead.
        click(intro, R.id.btnLogin);
        Activity dashboard = next();
        assertEquals(PostsActivity.class, dashboard.getClass());
        assertEquals("anna", Session.currentSession().getUsername());
        assertTrue(!Session.currentSession().isLoggedOut());
        // A finished login also sets the push alias to the username, the same as after
        // registering.
        assertEquals("anna", PushManager.shared().getAlias());
    }

    @Test
    public void aWrongPasswordShowsTheFailureAndTheEmailThenLogsIn() throws Exception {
        account("anna");
        Activity intro = introduction();
        ((EditText) intro.findViewById(R.id.email)).setText("anna@mail.example");
        ((EditText) intro.findViewById(R.id.password)).setText("wrong");
        click(intro, R.id.btnLogin);
        // The toast comes from the server's answer, so it is polled for; waitFor gives up after
        // 10000 ms.
        assertTrue(waitFor(() -> "Invalid Login".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Session.currentSession().isLoggedOut());
        // A refused login must not ask for any screen: nothing is started within 1000 ms.
        assertNull(Phone.nextStarted(1000));

        ((EditText) intro.findViewById(R.id.password)).setText("secret");
        // The retry uses the same introduction screen, so a failure must leave its fields and
        // button usable.
        click(intro, R.id.btnLogin);
        assertEquals(PostsActivity.class, next().getClass());
        assertEquals("anna", Session.currentSession().getUsername());
    }

    @Test
    public void introductionSlidesLinkToRegisterAndTheAboutPages() throws Exception {
        Activity intro = introduction();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
        DrawerLayout drawer = (DrawerLayout) intro.findViewById(R.id.drawer_layout);
        // The introduction has four slides, indices 0 to 3.
        assertEquals(4, pager.getAdapter().getCount());
        assertNotNull(intro.findViewById(R.id.page_indicator_intro));
        // On the last slide (index 3) the right drawer is locked closed; moving back to index 2
        // unlocks it. Phone.run(0) lets the page-change callbacks run before the lock mode is
        // read.
        pager.setCurrentItem(3);
        Phone.run(0);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.RIGHT));
        pager.setCurrentItem(2);
        Phone.run(0);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.RIGHT));

        click(intro, R.id.introRegister);
        assertEquals(RegisterActivity.class, next().getClass());

        // The about link is taken from the pager's first child view, not from the activity,
        // because it sits inside a slide.
        View about = pager.getChildAt(0).findViewById(R.id.about_link);
        about.performClick();
        Activity aboutScreen = next();
        assertEquals(SettingsAboutActivity.class, aboutScreen.getClass());
        click(aboutScreen, R.id.terms);
        WebView page = (WebView) aboutScreen.findViewById(R.id.webview);
        // The terms page is loaded into the about screen's WebView from RestClient.baseURL() plus
        // "/terms_of_service.html", not opened as a new screen.
        assertEquals(RestClient.baseURL() + "/terms_of_service.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void resetAPasswordByEmail() throws Exception {
        account("anna");
        Activity intro = introduction();
        View overlay = intro.findViewById(R.id.password_overlay);
        // The reset form is an overlay on the introduction, not a separate screen.
        click(intro, R.id.btnForgot_Password);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ((TextView) intro.findViewById(R.id.reset_email)).setText("anna@mail.example");
        click(intro, R.id.forgot_send);
        assertTrue(waitFor(() -> "Please check your email to complete the password reset process.".equals(ShadowToast.getTextOfLatestToast())));
        // A successful reset hides the overlay again; a failed one keeps it (see the next test).
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void aResetNeedsAKnownEmail() throws Exception {
        Activity intro = introduction();
        click(intro, R.id.btnForgot_Password);
        click(intro, R.id.forgot_send);
        // The empty email is refused at once, with no waitFor, so the check is made on the phone
        // before any request is sent.
        assertEquals("Please provide a valid email address.", ShadowToast.getTextOfLatestToast());
        ((TextView) intro.findViewById(R.id.reset_email)).setText("nobody@mail.example");
        click(intro, R.id.forgot_send);
        assertTrue(waitFor(() -> "No account with that email".equals(ShadowToast.getTextOfLatestToast())));
        // The server's refusal leaves the overlay shown so the user can correct the address.
        assertEquals(View.VISIBLE, intro.findViewById(R.id.password_overlay).getVisibility());
    }

    @Test
    public void registerChecksTheNameRegistersAndLogsIn() throws Exception {
        Activity intro = introduction();
        click(intro, R.id.btnlink_to_register);
        Activity register = next();
        assertEquals(RegisterActivity.class, register.getClass());
        fill(register, "carl", "carl@mail.example", "secret");
        click(register, R.id.btnRegister);
        assertEquals(PostsActivity.class, next().getClass());
        // The server's record shows the email given on the form was sent with the registration.
        assertEquals("carl@mail.example", server.user("carl").get("email"));
        assertEquals("carl", Session.currentSession().getUsername());
        assertEquals("carl", PushManager.shared().getAlias());
    }

    @Test
    public void registerRefusesAnEmptyFieldOrATakenName() throws Exception {
        account("anna");
        Activity register = introduction();
        click(register, R.id.introRegister);
        register = next();
        // A cancelled Facebook login comes first, to show that the form below still works after
        // it.
        backOutOfFacebook(register);
        fill(register, "dora", "anna@mail.example", "secret");
        click(register, R.id.btnRegister);
        // The email belongs to anna, so the server refuses it even though the name "dora" is free.
        assertTrue(waitFor(() -> "Error: That email is already registered".equals(ShadowToast.getTextOfLatestToast())));
        fill(register, "anna", "other@mail.example", "secret");
        click(register, R.id.btnRegister);
        assertTrue(waitFor(() -> "Error: This username is already in use".equals(ShadowToast.getTextOfLatestToast())));
        fill(register, "", "dora@mail.example", "secret");
        click(register, R.id.btnRegister);
        // Empty fields are refused on the phone: these toasts are checked without waiting.
        assertEquals("Error: Username is required", ShadowToast.getTextOfLatestToast());
        fill(register, "dora", "dora@mail.example", "");
        click(register, R.id.btnRegister);
        assertEquals("Error: Password is required", ShadowToast.getTextOfLatestToast());
        Phone.run(1000); // no name check, so nothing is sent to register
        // The same toast a second later shows that no server answer arrived to replace it.
        assertEquals("Error: Password is required", ShadowToast.getTextOfLatestToast());
        assertNull(server.user("dora"));
        assertNull(Phone.nextStarted(1000));
        // None of the refused attempts changed the existing account.
        assertEquals("anna@mail.example", server.user("anna").get("email"));

        // after the refusals, good input registers once and opens one dashboard
        fill(register, "dora", "dora@mail.example", "secret");
        click(register, R.id.btnRegister);
        assertEquals(PostsActivity.class, next().getClass());
        // Only one dashboard is asked for, so none of the refused attempts queued an extra
        // registration or screen.
        assertNull(Phone.nextStarted(1000));
    }

    @Test
    public void facebookLogInWhoseUserRequestFailsShowsTheFailure() throws Exception {
        // From here on the SDK's requests are only queued in facebookCalls; facebookAnswers hands
        // them their replies.
        Settings.setExecutor(facebookCalls::add);
        Activity intro = introduction();
        click(intro, R.id.login_to_facebook);
        assertEquals("com.facebook.LoginActivity", Phone.nextStarted(3000).getComponent().getClassName());
        // Status 500 with an OAuthException body: the app's /me request fails, so no account is
        // logged in.
        facebookAnswers(intro, "fb-token-eve", 500, "{\"error\":{\"message\":\"down\",\"type\":\"OAuthException\",\"code\":2}}");
        assertTrue(waitFor(() -> "Invalid Login".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Session.currentSession().isLoggedOut());
    }

    @Test
    public void facebookRegisterWithoutAUsernameShowsTheFailure() throws Exception {
        Settings.setExecutor(facebookCalls::add);
        Activity register = introduction();
        click(register, R.id.introRegister);
        register = next();
        click(register, R.id.login_to_facebook);
        assertEquals("com.facebook.LoginActivity", Phone.nextStarted(3000).getComponent().getClassName());
        // A /me reply with no username; the register screen refuses it with a toast instead of
        // registering.
        facebookAnswers(register, "fb-token-eve", null);
        assertTrue(waitFor(() -> "Access token and username are required".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Session.currentSession().isLoggedOut());
    }

    @Test
    public void facebookLogInRegistersANewUserThenLogsIn() throws Exception {
        Settings.setExecutor(facebookCalls::add);
        Activity intro = introduction();
        // A cancelled Facebook login first, so the second tap shows the login can be started again
        // after a cancel.
        backOutOfFacebook(intro);
        click(intro, R.id.login_to_facebook);
        // The SDK asks for its login screen, which talks to Facebook's servers.
        assertEquals("com.facebook.LoginActivity", Phone.nextStarted(3000).getComponent().getClassName());

        // No account named eve.fb exists, so the app registers it on the server and then logs it
        // in.
        facebookAnswers(intro, "fb-token-eve", "eve.fb");
        assertEquals(PostsActivity.class, next().getClass());
        // Exactly one screen follows: the dashboard.
        assertNull(Phone.nextStarted(1000));
        assertEquals("eve.fb", Session.currentSession().getUsername());
        assertEquals("eve.fb", server.user("eve.fb").get("username"));
    }

    @Test
    public void facebookRegisterRefusesATakenName() throws Exception {
        account("anna");
        Settings.setExecutor(facebookCalls::add);
        Activity register = introduction();
        click(register, R.id.introRegister);
        register = next();
        backOutOfFacebook(register);
        click(register, R.id.login_to_facebook);
        assertEquals("com.facebook.LoginActivity", Phone.nextStarted(3000).getComponent().getClassName());

        // The Facebook user's name matches the existing "anna" account, so registering it is
        // refused.
        facebookAnswers(register, "fb-token-anna", "anna");
        assertTrue(waitFor(() -> "That username is taken".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Session.currentSession().isLoggedOut());
        // The earlier cancelled login showed no toast: the refusal is the only one shown in this
        // test.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void logOutClearsTheKeysAndReturnsToTheIntroduction() throws Exception {
        // signIn stores the keys, so the launcher opens the dashboard directly instead of the
        // introduction.
        signIn("anna");
        Phone.open(Phone.launcher());
        assertEquals(PostsActivity.class, next().getClass());
        Activity settings = Phone.open(new Intent(Session.currentSession().getContext(), SettingsActivity.class));
        click(settings, R.id.logout);
        assertEquals(IntroductionActivity.class, next().getClass());
        // Logging out leaves the API key and username as empty strings, not null.
        assertEquals("", Session.currentSession().getApi_key());
        assertEquals("", Session.currentSession().getUsername());
        // The logout is also announced to the app with a "com.milevo.LOGOUT" broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.milevo.LOGOUT".equals(i.getAction())));

        // With the keys cleared, the next launch starts at the introduction again.
        Phone.open(Phone.launcher());
        assertEquals(IntroductionActivity.class, next().getClass());
    }

    /** The introduction, reached from the launcher as a logged-out phone opens the app. */
    private static Activity introduction() {
        Phone.open(Phone.launcher());
        return next();
    }

    /**
     * Fills all three fields each time, so an empty string in any argument tests that field's
     * check.
     */
    private static void fill(Activity register, String username, String email, String password) {
        ((EditText) register.findViewById(R.id.register_username)).setText(username);
        ((EditText) register.findViewById(R.id.register_email)).setText(email);
        ((EditText) register.findViewById(R.id.register_password)).setText(password);
    }

    /** Taps "Log in with Facebook", then backs out of Facebook's login screen. */
    private static void backOutOfFacebook(Activity screen) {
        click(screen, R.id.login_to_facebook);
        // Answers the request the tap made for Facebook's login screen with RESULT_CANCELED and no
        // data, as pressing back would.
        shadowOf(screen).receiveResult(Phone.nextStarted(3000), Activity.RESULT_CANCELED, null);
    }

    /**
     * What Facebook's servers would answer, handed over through the SDK's public API: the login gives the
     * screen's session callback an open session with a token, then the app's /me request is answered with
     * the user.
     */
    private void facebookAnswers(Activity screen, String token, String username) throws Exception {
        // A Graph user with only a username set; a null username gives a /me reply without one.
        GraphUser me = GraphObject.Factory.create(GraphUser.class);
        me.setUsername(username);
        // Status 200, with the user's JSON as the body.
        facebookAnswers(screen, token, 200, me.getInnerJSONObject().toString());
    }

    /** As above, with the /me request answered with this status and body. */
    private void facebookAnswers(Activity screen, String token, int status, String body) throws Exception {
        // Opens an active Facebook session with the given token, the WEB_VIEW source and the
        // "email" permission. The screen's own private statusCallback, read by reflection, is
        // passed in, so the screen reacts as if its login had just finished.
        com.facebook.Session.openActiveSessionWithAccessToken(screen,
                AccessToken.createFromExistingAccessToken(token, null, null, AccessTokenSource.WEB_VIEW, Arrays.asList("email")),
                (com.facebook.Session.StatusCallback) ReflectionHelpers.getField(screen, "statusCallback"));
        // The callback makes the app send its /me request through the SDK's executor, which only
        // queues it; this polls until the request task is there.
        assertTrue(waitFor(() -> facebookRequest() != null));
        // The queued task holds the batch it was given; it is read by reflection and then answered
        // here.
        RequestBatch meRequest = ReflectionHelpers.callInstanceMethod(facebookRequest(), "getRequests");
        // Runs the batch over a connection that never connects: the SDK reads the status and body
        // from the overrides below, and the app's callback then gets the response.
        Request.executeConnectionAndWait(new HttpURLConnection(new URL("http://127.0.0.1/")) {
            // never connected: the SDK reads the reply from it
            public int getResponseCode() { return status; }
            public InputStream getInputStream() { return new ByteArrayInputStream(body.getBytes()); }
            // The SDK may read a failed reply from the error stream, so it is given the same body
            // as a success; the 500 case depends on this.
            public InputStream getErrorStream() { return getInputStream(); }
            public void connect() { }
            public void disconnect() { }
            public boolean usingProxy() { return false; }
        }, meRequest);
    }

    /** The SDK's request task among the held calls (the others are its event logs), or null. */
    private Object facebookRequest() {
        // Only runnables declared inside AsyncTask are request tasks; the enclosing task is read
        // from the runnable's this$0 field.
        for (Runnable call : facebookCalls)
            if (call.getClass().getEnclosingClass() == AsyncTask.class)
                return ReflectionHelpers.getField(call, "this$0");
        // While nothing is queued the result is null, which keeps the waitFor in facebookAnswers
        // polling.
        return null;
    }
}
