package com.milevo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.models.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import standin.Phone;
import standin.StandInServer;

/**
 * Base of the app tests: a fresh stand-in server for each test, with the app pointed at it.
 * Other people's accounts and posts are made over HTTP, as their own phones would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;
    protected Application app;

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        newProcess();
        server = StandInServer.start(0);
        Phone.pointAt(server);
    }

    /**
     * What a new process of the app starts with: the singletons that outlive a test here (the session with its
     * settings and current user, the display that DisplaySize measures, Facebook's session) are made anew;
     * only what is stored on the phone stays.
     */
    protected void newProcess() {
        ReflectionHelpers.setStaticField(Session.class, "instance", null);
        Session.currentSession().setContext(app.getApplicationContext());
        ReflectionHelpers.setStaticField(DisplaySize.class, "display", ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
        com.facebook.Session.setActiveSession(null);
        ReflectionHelpers.setStaticField(com.facebook.Session.class, "staticContext", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Calls the server with form parameters (name, value, ...), as the given account or none; the reply. */
    protected String call(String method, String path, JSONObject as, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2)
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        String url = "http://127.0.0.1:" + server.port() + path;
        if (method.equals("GET") && form.length() > 0)
            url += "?" + form;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (as != null) {
            conn.setRequestProperty("username", as.getString("username"));
            conn.setRequestProperty("apikey", as.getString("api_key"));
        }
        if (method.equals("POST")) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
        }
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        return body.toString("UTF-8");
    }

    /** Registers an account on the server and logs it in there; its user record with api_key. */
    protected JSONObject account(String username) throws Exception {
        call("POST", "/api/v2/user/register/normal/", null, "username", username, "email", username + "@mail.example", "password", "secret");
        return new JSONObject(call("POST", "/api/v2/user/auth/normal/", null, "email", username, "password", "secret"));
    }

    /** Stores the account's keys on the phone, as a finished log in leaves them. */
    protected JSONObject signIn(String username) throws Exception {
        JSONObject user = account(username);
        Session session = Session.currentSession();
        session.setUsername(user.getString("username"));
        session.setUser_id(user.getString("user_id"));
        session.setApi_key(user.getString("api_key"));
        session.setEmail(user.getString("email"));
        return user;
    }

    /** Makes the one account follow the other on the server; its answer. */
    protected String follow(JSONObject who, JSONObject whom) throws Exception {
        return call("GET", "/api/v2/user/" + whom.getString("user_id") + "/follow/", who);
    }

    /** Logs in from the introduction, as the user does; the screen the app then opens. */
    protected Activity logIn(String username) {
        Activity intro = Phone.follow(Phone.launcher(), 3000);
        ((EditText) intro.findViewById(R.id.email)).setText(username);
        ((EditText) intro.findViewById(R.id.password)).setText("secret");
        click(intro, R.id.btnLogin);
        return next();
    }

    /** A relaunch with the stored key: the dashboard, opened with the intent the splash screen sends. */
    protected Activity dashboard() {
        return Phone.open(new Intent(app, PostsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks the item with this title from a popup menu. */
    protected static void choose(PopupMenu menu, String title) {
        for (int i = 0; i < menu.getMenu().size(); i++)
            if (menu.getMenu().getItem(i).getTitle().toString().equals(title))
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
        Phone.run(50);
    }

    protected static boolean waitFor(BooleanSupplier condition) {
        return Phone.waitFor(condition, 10000);
    }

    /**
     * Whether another user's profile shows both its answers: the user in its header and the posts in its grid.
     * Until then its one-shot receivers wait, and the same kind of answer for another screen would reach them too.
     */
    protected static boolean headerAndPostsShown(Activity userProfile) {
        return userProfile.findViewById(R.id.profile_menu) != null && userProfile.findViewById(R.id.grid_container) != null;
    }

    /** The next screen the app asks for, opened as the phone would. */
    protected static Activity next() {
        Intent intent = Phone.nextStarted(10000);
        return intent == null ? null : Phone.open(intent);
    }

    /**
     * A finger put on the window in the middle of the view's visible part, moved by dy pixels and lifted: it
     * lands on whatever is drawn on top there.
     */
    protected static void swipe(View view, int dy) {
        Rect visible = new Rect();
        Assert.assertTrue("shown on the screen", view.getGlobalVisibleRect(visible));
        View window = view.getRootView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, visible.centerX(), visible.centerY(), 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, visible.centerX(), visible.centerY() + dy, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, visible.centerX(), visible.centerY() + dy, 0));
        Phone.run(50);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
