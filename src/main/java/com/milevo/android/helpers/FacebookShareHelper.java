/*
 * Posts a link for a Post to the feed of a caller-supplied Facebook session, building the picture
 * and link URLs from AppPreferences the same way FacebookHelper does. The completion callback
 * fills its result maps only locally; its sole visible output is a log line for a parsed post id
 * or a JSON error.
 */
package com.milevo.android.helpers;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.milevo.android.models.Post;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookShareHelper {

    private Activity mActivity;
    private Session.StatusCallback statusCallback;

    /**
     * The session comes from the caller, not from a shared field, so this method keeps no login
     * state between calls.
     */
    public void postMessage(final Session fbSession, final Post post) {

        AppPreferences preferences = new AppPreferences(com.milevo.android.models.Session.currentSession().getContext());
        String thumb = preferences.getAPIScheme()+"://"+preferences.getAPIHost()+":"+preferences.getAPIPort()+
                post.getImage();
        // The link pairs the web host with the API port; for post id 42 it ends in
        // ":443/content/42".
        String link = preferences.getAPIScheme()+"://"+preferences.getWebHost()+":"+preferences.getAPIPort()+"/content/"+post.getId();

        Bundle postParams = new Bundle();
        postParams.putString("name", "Milevo for Android");
        postParams.putString("caption", "Check out this Post I made on MileVo!");
        postParams.putString("description", post.getMessage());
        postParams.putString("link", link);
        postParams.putString("picture", thumb);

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
                        Log.i("****SHARE FACEBOOK", "Faceboook Post ID:"+postId);
                    }
                } catch (JSONException e) {
                    Log.i("****SHARE FACEBOOK",
                            "JSON error "+ e.getMessage());
                }
                FacebookRequestError error = response.getError();
                // Both branches build a map that goes out of scope when the callback returns, so
                // callers learn nothing of the error or the id.
                if (error != null) {
                    HashMap data = new HashMap();
                    data.put("error_message", error.getErrorMessage());
                    data.put("error_code", error.getErrorCode());
                } else {
                    HashMap data = new HashMap();
                    data.put("post_id", postId);
                }
            }
        };

        Request request = new Request(fbSession, "me/feed", postParams,
                HttpMethod.POST, callback);

        // The request runs asynchronously, so postMessage returns before the callback fires.
        RequestAsyncTask task = new RequestAsyncTask(request);
        task.execute();
    }

}
