/*
 * Shares a post to the user's Facebook feed, then hands off to the other share targets listed on
 * that post. onCreate restores or creates the Facebook session, and onStart calls onConnected,
 * which reads the post from the launching intent, starts opening the session and sets readyToPost.
 * The shared status callback asks for publish permission when it is missing and, once the session
 * is open and readyToPost is set, calls postMessage. The post's completion callback calls
 * finish(), which starts the Google Plus or Twitter share activities before closing.
 * onActivityResult and onSaveInstanceState pass login results and session state back to the
 * Facebook SDK.
 */
package com.milevo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.milevo.android.helpers.AppPreferences;
import com.milevo.android.helpers.Shares;
import com.milevo.android.models.Post;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookShareActivity extends Activity {
    private static String TAG = "com.milevo.android.FacebookShareActivity";

    /**
     * One callback instance is passed to every session open and restore, so all state changes land
     * in the same handler.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    private Post post;
    /**
     * onConnected sets this flag and the status callback clears it before posting, so a later
     * state change on an already open session does not post the same message again.
     */
    private Boolean readyToPost = false;
    private Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_share);

        // An existing active session is reused as is; only when there is none is one restored from
        // state saved by onSaveInstanceState, or else newly created.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            // CREATED_TOKEN_LOADED means a cached token was found, so opening here reuses it
            // without showing a login screen.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
            }
        }
        Log.e("****FACEBOOK SHARE ACTIVITY", "On Create");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because this runs on every start, returning to the activity re-reads the post and sets
        // readyToPost again.
        onConnected();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MilevoApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MilevoApp.activityPaused();
    }

    public void onConnected() {
        // The post arrives as a Serializable extra under "post_detail"; finish() reads the same
        // extra.
        post = (Post) getIntent().getSerializableExtra("post_detail");
        Session session = Session.getActiveSession();
        // A missing session, or one without an access token, is replaced by a new active session.
        if (session == null || session.getAccessToken().equals("")) {
            Log.e("****FACEBOOK SESSION", "NULL so start new");
            session = new Session(this);
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
            }
        }
        // A session that is neither opened nor closed has not been opened yet, so a read open with
        // basic_info, email and user_birthday is requested; otherwise openActiveSession with true
        // reopens it and may show the login screen.
        if (!session.isOpened() && !session.isClosed()) {
            Log.e("****FACEBOOK SESSION", "Open for read request");
            session.openForRead(new Session.OpenRequest(activity).setPermissions(Arrays.asList("basic_info", "email", "user_birthday")).setCallback(statusCallback));
        } else {
            Log.e("****FACEBOOK SESSION", "Open active session");
            Log.e("****FACEBOOK SESSION", "Permissions: " + session.getPermissions());
            Session.openActiveSession(activity, true, statusCallback);
        }
        // Set after the open has been started; the status callback checks it before posting.
        readyToPost = true;
    }

    /**
     * Called on every session state change; only an open session leads to a post.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            Log.e("****FACEBOOK CALLBACK", "State: " + state);
            if (session.isOpened()) {
                Log.e("****FACEBOOK CALLBACK", "Session Open");
                session.getAccessToken();

                // Publishing to the feed needs publish_actions; the user's answer comes back
                // through onActivityResult and brings the session back into this callback.
                if (!session.getPermissions().contains("publish_actions")) {
                    Log.e("****FACEBOOK CALLBACK", "Request Publish Permissions");
                    Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
                            FacebookShareActivity.this, Arrays.asList("publish_actions"));
                    session.requestNewPublishPermissions(newPermissionsRequest);
                }
                // Testing and clearing the flag before posting keeps repeated state changes from
                // sending the post twice.
                if (readyToPost) {
                    readyToPost = false;
                    postMessage(session, post);
                }
            } else {
                Log.e("****FACEBOOK CALLBACK", "Session Not Open");
            }
        }
    }

    /**
     * Builds the feed story from the post and sends it on a background task; the callback below
     * handles the reply and always calls finish().
     */
    public void postMessage(Session session, Post post) {
        new AppPreferences(com.milevo.android.models.Session.currentSession().getContext());
        post.createImageURL();
        // The share URL is used as the story's link and also logged below.
        String link = post.createShareURL();
        Bundle postParams = new Bundle();
        postParams.putString("name", "Milevo for Android");
        postParams.putString("caption", "Check out this Post I made on MileVo! ");
        postParams.putString("description", post.getMessage());
        postParams.putString("link", link);
        Request.Callback callback = new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                Log.e("****FACEBOOK POST CALLBACK", "Response: " + response);
                // A graph object means Facebook returned a body, whose "id" is the new feed post's
                // id; without one the user sees a toast instead.
                if (response.getGraphObject() != null) {
                    JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                    String postId = null;
                    try {
                        postId = graphResponse.getString("id");
                        Log.i(TAG, "Faceboook Post ID:" + postId);
                    } catch (JSONException e) {
                        Log.i(TAG, "JSON error " + e.getMessage());
                    }
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        HashMap data = new HashMap();
                        data.put("error_message", error.getErrorMessage());
                        data.put("error_code", error.getErrorCode());
                    } else {
                        HashMap data = new HashMap();
                        data.put("post_id", postId);
                    }
                } else {
                    Toast.makeText(FacebookShareActivity.this, "Could not share to Facebook", Toast.LENGTH_LONG).show();
                }
                // Runs after success and after failure, so the other share targets are started
                // either way.
                finish();
            }
        };

        Session fbsession = Session.getActiveSession();
        Log.e("****FACEBOOK POST REQUEST", "Session Open");
        Log.e("****FACEBOOK POST REQUEST", "Link: " + link);
        // The request goes to "me/feed" on the currently active session, not on the session
        // argument.
        Request request = new Request(fbsession, "me/feed", postParams, HttpMethod.POST, callback);
        // RequestAsyncTask runs the request off the main thread and calls onCompleted back on it.
        RequestAsyncTask task = new RequestAsyncTask(request);
        task.execute();


    }

    /**
     * Walks post.getShares() in order: each GOOGLE_PLUS entry starts its activity on a new thread
     * and the loop goes on, other entries are skipped, and the first TWITTER entry starts its
     * activity and ends the loop. For example, shares [GOOGLE_PLUS, FACEBOOK, TWITTER,
     * GOOGLE_PLUS] start Google Plus once and Twitter once.
     */
    @Override
    public void finish() {
        final Post post = (Post) getIntent().getSerializableExtra("post_detail");
        for (final Shares shareType : post.getShares()) {
            switch (shareType) {
                case TWITTER:
                    Thread thread_twitter = new Thread(new Runnable() {
                        public void run() {
                            Intent i = new Intent(getApplicationContext(), TwitterShareActivity.class);
                            i.putExtra("post_detail", post).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    });
                    thread_twitter.start();
                    break;
                case GOOGLE_PLUS:
                    Log.e("****SHARE", "Google");
                    Thread thread_google = new Thread(new Runnable() {
                        public void run() {
                            Intent i = new Intent(getApplicationContext(), GooglePlusShareActivity.class);
                            i.putExtra("post_detail", post).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Started from the session's stored context rather than this activity;
                            // FLAG_ACTIVITY_NEW_TASK is set for this.
                            com.milevo.android.models.Session.currentSession().getContext().startActivity(i);
                        }
                    });
                    thread_google.start();
                    continue;
                default:
                    continue;
            }
            // Stop looking at further shares once Twitter has been launched
            break;
        }
        super.finish();
    } // public void finish()

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("****FACEBOOK SHARE", "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.e("****FACEBOOK SHARE", "onSaveInstanceState outState: " + outState);
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
    }
}
