/*
 * Models a comment on a post and runs the comment requests against the REST API: listing a post's
 * comments, adding one and deleting one. Each request sets the current session's username and API
 * key as headers on the shared RestClient, then sends the call with a listener. On a 200 status
 * the listener reads the body and tells views by a broadcast intent. Any other status is dropped,
 * and exceptions while handling the body are only logged. The comment path is built from post_id,
 * so that field must be set before getURL is called.
 */
package com.milevo.android.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.vellevan.restclient.RCResponse;
import com.vellevan.restclient.RestClient;
import com.vellevan.restclient.RestResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Comment extends DataObject {

  /**
   * post_id picks the comment path in getURL; the other fields hold one comment's text and author
   * details.
   */
  private String post_id, message, user_id, user_image, username;
  /**
   * Static, so it holds the preferences last opened by setPref on any instance.
   */
  public static SharedPreferences comment_prefs;
  public final static String PREFERENCE_KEY = "CommentPreferences";

  public Comment() {
  }

  public String getPost_id() {
    return post_id;
  }

  public void setPost_id(String post_id) {
    this.post_id = post_id;
  }

  /**
   * Opens the CommentPreferences store on each call and writes one string; commit writes
   * synchronously and its boolean result is not checked.
   */
  private void setPref(String name, String value, Context context) {
    comment_prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);

    SharedPreferences.Editor mEditor = comment_prefs.edit();
    mEditor.putString(name, value);
    mEditor.commit();
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getUser_id() {
    return user_id;
  }

  public void setUser_id(String user_id) {
    this.user_id = user_id;
  }

  public String getUser_image() {
    return user_image;
  }

  public void setUser_image(String user_image) {
    this.user_image = user_image;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  /**
   * These four hooks are left empty; the request methods below report their outcomes through their
   * own broadcasts instead.
   */
  @Override
  protected void saveSuccessful() {

  }

  @Override
  protected void saveFailed() {

  }

  @Override
  protected void fetchSuccessful() {

  }

  @Override
  protected void fetchFailed() {

  }

  @Override
  public String getURL() {
    // Example: post_id "42" gives "/api/v2/posts/42/comments/"; a null post_id puts the text
    // "null" in the path.
    return "/api/v2/posts/" + post_id + "/comments/";
  }

  /**
   * Lists the comments of the given post: the post's id picks the path, the GET carries no query
   * parameters, and the result goes to both the post and the view.
   */
  public static void fetch(final Post post) {
    final Comment comment = new Comment();
    comment.setPost_id(post.getId());
    RestClient client = RestClient.sharedClient();

    Map<String, String> params = new HashMap<String, String>();

    Map<String, String> hparams = new HashMap<String, String>();
    hparams.put("username", Session.currentSession().getUsername());
    hparams.put("apikey", Session.currentSession().getApi_key());
    // Headers are set on the shared client, not per request, so they stay in effect for whatever
    // it sends next, this call included.
    client.setHeaders(hparams);

    /*
     * Create the response listener that handles the response from the API
     * server.
     */
    RestResponseListener list = new RestResponseListener() {
      public void processResponse(RCResponse response) {
        Log.e("****COMMENTS", "Status Code: " + response.getStatus_code());
        if (response.getStatus_code() == 200) {
          try {
            Log.e("****COMMENTS", "JSON Response: " + response.getContent());
            ArrayList comments = comment.fromJson(response.getContent());
            // The parsed list is stored on the post before the broadcast, so a receiver reading
            // the post sees the same list as the extra.
            post.setComments_list(comments);
            // notify view
            Intent broadcast = new Intent();
            broadcast.setAction("com.milevo.COMMENTS");
            broadcast.putExtra("comments", comments);
            Session.currentSession().getContext().sendBroadcast(broadcast);
          } catch (Exception e1) {
            Log.e("****ERROR", "message: " + e1);
          }
        }
      }
    };
    // make the call to the server
    client.get(comment.getURL(), params, list);

  }

  /**
   * Adds a comment: the text travels as the "message" parameter of a POST to the post's comment
   * path, and on 200 a POST_COMMENT broadcast follows.
   */
  public static void post_new(final Post post, final String message) {
    final Comment comment = new Comment();
    comment.setPost_id(post.getId());
    RestClient client = RestClient.sharedClient();

    Map<String, String> params = new HashMap<String, String>();

    Map<String, String> hparams = new HashMap<String, String>();
    hparams.put("username", Session.currentSession().getUsername());
    hparams.put("apikey", Session.currentSession().getApi_key());
    params.put("message", message);

    client.setHeaders(hparams);

    /*
     * Create the response listener that handles the response from the API
     * server.
     */
    RestResponseListener list = new RestResponseListener() {
      public void processResponse(RCResponse response) {
        Log.e("****COMMENTS", "Status Code: " + response.getStatus_code());
        if (response.getStatus_code() == 200) {
          try {
            Log.e("****COMMENTS", "JSON Response: " + response.getContent());
            // The return value of fromJson is not kept; the broadcast sends the Comment built
            // above, which carries the post_id.
            comment.fromJson(response.getContent());
            // notify view
            Intent broadcast = new Intent();
            broadcast.setAction("com.milevo.POST_COMMENT");
            broadcast.putExtra("comment", comment);
            Session.currentSession().getContext().sendBroadcast(broadcast);
          } catch (Exception e1) {
            Log.e("****ERROR", "message: " + e1);
          }
        }
      }
    };
    // make the call to the server
    client.post(comment.getURL(), params, list);

  }

  /**
   * Deletes this comment, so both post_id and getId must be set; the request is a GET, e.g.
   * post_id "42" and id "7" give "/api/v2/posts/42/comments/7/delete/".
   */
  public void delete() {
    RestClient client = RestClient.sharedClient();

    Map<String, String> params = new HashMap<String, String>();

    Map<String, String> hparams = new HashMap<String, String>();
    hparams.put("username", Session.currentSession().getUsername());
    hparams.put("apikey", Session.currentSession().getApi_key());

    client.setHeaders(hparams);

    /*
     * Create the response listener that handles the response from the API
     * server.
     */
    RestResponseListener list = new RestResponseListener() {
      public void processResponse(RCResponse response) {
        Log.e("****DELETE COMMENT", "Status Code: " + response.getStatus_code());
        if (response.getStatus_code() == 200) {
          try {
            Log.e("****DELETE COMMENT", "JSON Response: " + response.getContent());
            // The body must be a JSON object with a "deleted" key; without it getString throws,
            // the catch logs it, and no broadcast is sent.
            JSONObject obj = new JSONObject(response.getContent());
            Log.e("****FOLLOW USER", "Result: " + obj.getString("deleted"));
            // notify view
            Intent broadcast = new Intent();
            broadcast.setAction("com.milevo.DELETE_COMMENT");
            broadcast.putExtra("deleted", obj.getString("deleted"));
            Session.currentSession().getContext().sendBroadcast(broadcast);
          } catch (Exception e1) {
            Log.e("****ERROR", "message: " + e1);
          }
        }
      }
    };
    // make the call to the server
    Log.e("****DELETE COMMENT", "URL: " + getURL()+this.getId() + "/delete/");
    client.get(getURL() + this.getId() + "/delete/", params, list);

  }

}
