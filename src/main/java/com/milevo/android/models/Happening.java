/*
 * Models one happening and fetches the signed-in user's happenings from the REST API, optionally
 * narrowed to a group. fetch sets the session's username and API key as headers on the shared
 * RestClient, sends a GET to a path built from the session's user id, and on a 200 status
 * broadcasts the parsed list together with the group. Other statuses are dropped and exceptions
 * are only logged. fetchSuccessful broadcasts a single happening as a detail instead.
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

public class Happening extends DataObject {

  /**
   * getURL uses none of these fields; the path depends only on the session's user id.
   */
  private String message, user_image, username, sort_by, pkey, type;
  public static SharedPreferences happening_prefs;
  public final static String PREFERENCE_KEY = "HappeningPreferences";

  public Happening() {

  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getUser_image() {
    return user_image;
  }

  public void setUser_image(String user_image) {
    this.user_image = user_image;
  }

  public String getPkey() {
    return pkey;
  }

  public void setPkey(String pkey) {
    this.pkey = pkey;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getSort_by() {
    return sort_by;
  }

  public void setSort_by(String sort_by) {
    this.sort_by = sort_by;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  /**
   * Opens the HappeningPreferences store on each call, keeps it in the static field, and commits
   * one string synchronously.
   */
  private void setPref(String name, String value, Context context) {
    happening_prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);

    SharedPreferences.Editor mEditor = happening_prefs.edit();
    mEditor.putString(name, value);
    mEditor.commit();
  }

  @Override
  protected void saveSuccessful() {

  }

  @Override
  protected void saveFailed() {

  }

  /**
   * Broadcasts this instance under HAPPENING_DETAIL so that a view can show the one item.
   */
  @Override
  protected void fetchSuccessful() {
    Intent broadcast = new Intent();
    broadcast.setAction("com.milevo.HAPPENING_DETAIL");
    broadcast.putExtra("happening_detail", this);
    Session.currentSession().getContext().sendBroadcast(broadcast);
  }

  @Override
  protected void fetchFailed() {

  }

  @Override
  public String getURL() {
    // Example: session user id "15" gives "/api/v2/happenings/15/".
    return "/api/v2/happenings/" + Session.currentSession().getUser_id() + "/";
  }

  public static void fetch(String group) {

    final Happening happening = new Happening();
    RestClient client = RestClient.sharedClient();

    Map<String, String> params = new HashMap<String, String>();
    Map<String, String> hparams = new HashMap<String, String>();

    // A null group sends no group parameter, so the request is unfiltered; the broadcast then
    // carries a null group extra.
    if (group != null) {
      params.put("group", group);
    }

    hparams.put("username", Session.currentSession().getUsername());
    hparams.put("apikey", Session.currentSession().getApi_key());
    // These headers stay on the shared client for later requests too.
    client.setHeaders(hparams);

    /*
     * Create the response listener that handles the response from the API
     * server.
     */
    RestResponseListener list = new RestResponseListener() {
      public void processResponse(RCResponse response) {
        Log.e("****HAPPENINGS", "Status Code: " + response.getStatus_code());
        if (response.getStatus_code() == 200) {
          try {
            Log.e("****HAPPENINGS", "JSON Response: " + response.getContent());
            // The Happening built above serves only to call fromJson and getURL; the list it
            // returns is what gets broadcast.
            ArrayList happenings = happening.fromJson(response.getContent());
            // notify view; the group tells which list the answer is for
            Intent broadcast = new Intent();
            broadcast.setAction("com.milevo.HAPPENINGS");
            broadcast.putExtra("happenings", happenings);
            broadcast.putExtra("group", group);
            Session.currentSession().getContext().sendBroadcast(broadcast);
          } catch (Exception e1) {
            Log.e("****ERROR", "message: " + e1);
          }
        }
      }
    };
    // make the call to the server
    client.get(happening.getURL(), params, list);

  }
}
