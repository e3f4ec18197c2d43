/*
 * Connects a Facebook SDK session for read or publish permissions through one shared instance, and
 * posts a link for a Post to the user's feed. Each outcome goes out as a broadcast limited to this
 * app's package, with its action set to one of the public constants and details in a "data_map"
 * extra. setActivity must be called before connecting, because both open requests are built from
 * that activity. postMessage uses the session that statusCallback stored, so a connect whose
 * callback has already fired must come first.
 */
package com.milevo.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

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

public class FacebookHelper {

    private static String TAG = FacebookHelper.class.getName();

    /**
     * Listeners register for these action strings, so changing a value stops any receiver still
     * filtering on the old one.
     */
    public static String POST_SUCCESSFUL = "com.milevo.facebook.post.successful";
    public static String POST_FAILED = "com.milevo.facebook.post.failed";
    public static String ACCESS_GRANTED = "com.milevo.facebook.access.granted";
    public static String ACCESS_DENIED = "com.milevo.facebook.access.denied";
    public static String WRITE_PERMISSION_GIVEN = "com.milevo.facebook.access.write";

    private Activity activity;
    private Session fbSession;

    private static FacebookHelper instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FacebookHelper sharedInstance() {
        if(instance == null)
            instance = new FacebookHelper();
        return instance;
    }

    private FacebookHelper() {
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The activity is kept until it is replaced, and both connect methods build their open or
     * permission requests from it.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * One callback shared by the read and publish opens; it keeps the session for postMessage.
     * Without an exception, an open session sends WRITE_PERMISSION_GIVEN if publish_actions is
     * granted, otherwise ACCESS_GRANTED, each with the access token; a session still opening sends
     * nothing yet. Any exception, or a closed session, sends ACCESS_DENIED with an empty map.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            Log.e("****FACEBOOK STATUS CALLBACK", session.getPermissions().toString());
            com.milevo.android.models.Session.currentSession();
            // The field is assigned before any branch runs, so a session that is still opening,
            // closed or failed still replaces the one postMessage will use.
            fbSession = session;
            String message;
            HashMap data = new HashMap();
            if(exception == null && !session.isClosed()) {
                if(!session.isOpened()) {
                    return;
                }
                if(session.getPermissions().contains("publish_actions")) {
                    message = WRITE_PERMISSION_GIVEN;
                } else {
                    message = ACCESS_GRANTED;
                }
                // Only the token goes into the map, so receivers get an access token but never the
                // list of permissions.
                data.put("access_token", session.getAccessToken());
            } else {
                message = ACCESS_DENIED;
            }
            broadcastMessage(message, data);
        }
    };

    private void broadcastMessage(String message) {
        broadcastMessage(message, null);
    }

    /**
     * When data is null the intent carries no "data_map" extra at all, rather than an empty one.
     */
    private void broadcastMessage(String message, HashMap data) {
        Intent broadcast = new Intent();
        broadcast.setAction(message);
        if(data != null) {
            broadcast.putExtra("data_map", data);
        }
        Context tmpContext = com.milevo.android.models.Session.currentSession().getContext();
        // Restricting the package means only receivers inside this app get the result.
        broadcast.setPackage(tmpContext.getPackageName());
        tmpContext.sendBroadcast(broadcast);
    }

    /**
     * If the active session is neither opened nor closed, it is opened for read with basic_info,
     * email and user_birthday. Otherwise openActiveSession is asked to open one, allowing the
     * login UI. Both paths report back through statusCallback.
     */
    public void connectWithReadPremissions() {
        Log.e("****FACEBOOK HELPER", "Connect with read permission");
        // Java assertions run only when they are enabled, so this check may not stop a call made
        // with no activity.
        assert( this.activity != null );
        Session session = Session.getActiveSession();
        if(!session.isOpened() && !session.isClosed()) {
            Log.e("****FACEBOOK HELPER SESSION", "Open for read request");
            session.openForRead(new Session.OpenRequest(activity)
                    .setPermissions(Arrays.asList("basic_info", "email", "user_birthday"))
                    .setCallback(statusCallback));
        } else {
            Log.e("****FACEBOOK HELPER SESSION", "Open active session: "+session.getAccessToken());
            Session.openActiveSession(activity, true, statusCallback);
        }
    }

    public void connectWithWritePremissions() {
        Log.e("****FACEBOOK HELPER", "Connect with write permission");
        assert( this.activity != null );
        Session session = Session.getActiveSession();
        // An already open session is asked for publish_actions in place. A session that is not
        // open is opened for publish directly with statusCallback.
        if(session.isOpened()) {
            Log.e("****FACEBOOK HELPER SESSION", "Request write permission");
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this.activity, Arrays.asList("publish_actions"));
            session.requestNewPublishPermissions(newPermissionsRequest);
        } else {
            Log.e("****FACEBOOK HELPER SESSION", "Open for publish");
            session.openForPublish(new Session.OpenRequest(this.activity)
                .setPermissions("publish_actions")
                .setCallback(statusCallback));
        }
    }

    public void postMessage(final Post post) {
        
        AppPreferences preferences = new AppPreferences(com.milevo.android.models.Session.currentSession().getContext());
        String thumb = preferences.getAPIScheme()+"://"+preferences.getAPIHost()+":"+preferences.getAPIPort()+
		   	post.getImage();
        String link = preferences.getAPIScheme()+"://"+preferences.getWebHost()+":"+preferences.getAPIPort()+"/content/" + post.getId();

        Bundle postParams = new Bundle();
        postParams.putString("name", "Milevo for Android");
        postParams.putString("caption", "Check out this Post I made on MileVo!");
        postParams.putString("description", post.getMessage());
        postParams.putString("link", link);
        postParams.putString("picture", thumb);

        // A JSON error only logs, and success or failure is decided by response.getError() alone.
        // A response with no error but no readable id therefore broadcasts POST_SUCCESSFUL with a
        // null post_id.
        Request.Callback callback= new Request.Callback() {
            public void onCompleted(Response response) {
                // a failed request carries no graph object
                JSONObject graphResponse = response.getGraphObject() != null
                        ? response.getGraphObject().getInnerJSONObject()
                        : null;
                String postId = null;
                try {
                    if (graphResponse != null) {
                        postId = graphResponse.getString("id");
                        Log.i(TAG, "Faceboook Post ID:"+postId);
                    }
                } catch (JSONException e) {
                    Log.i(TAG,
                            "JSON error "+ e.getMessage());
                }
                FacebookRequestError error = response.getError();
                if (error != null) {
                    HashMap data = new HashMap();
                    data.put("error_message", error.getErrorMessage());
                    // The error code is stored as a boxed int, so receivers must read it as an
                    // Integer, not a String.
                    data.put("error_code", error.getErrorCode());
		    broadcastMessage(POST_FAILED, data);
                } else {
                    HashMap data = new HashMap();
                    data.put("post_id", postId);
		    broadcastMessage(POST_SUCCESSFUL, data);
                }
            }
        };

        // POSTs the bundle to the "me/feed" edge using the session stored by statusCallback.
        Request request = new Request(fbSession, "me/feed", postParams,
                HttpMethod.POST, callback);

        // RequestAsyncTask runs the request through an AsyncTask, so this method returns before
        // the post completes.
        RequestAsyncTask task = new RequestAsyncTask(request);
        task.execute();
    }

}
