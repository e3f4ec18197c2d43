/*
 * Fetches the signed-in user's settings from the server and pushes them into the Session
 * singleton. getUserSettings reads the username and API key stored by Session and sends them as
 * headers, with the app version and platform name as parameters, in a GET to the settings
 * endpoint. On a 200 reply it parses the JSON body into a new Setting and copies each of its
 * sixteen preference and push fields onto Session. A USER_SETTINGS broadcast then carries the
 * whole Setting object, including the update and upgrade flags that Session does not keep.
 * Session's Context must be set before the call.
 */
package com.milevo.android.models;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.vellevan.restclient.RCResponse;
import com.vellevan.restclient.RestClient;
import com.vellevan.restclient.RestResponseListener;

import java.util.HashMap;
import java.util.Map;

public class Setting extends DataObject {
	
	public static SharedPreferences setting_prefs;
	public static final String PREFERENCE_KEY = "SettingPreferences";

	/**
	 * Filled from the response only and not copied to Session, so receivers read it from the
	 * broadcast extra, as with upgrade.
	 */
	private Boolean update;
	private Boolean upgrade;
	/**
	 * Starts as "none", the same initial value Session uses.
	 */
	private String backpeddler = "none";
	private Boolean share_facebook;
	private Boolean share_twitter;
	private Boolean share_google;
	private Boolean share_milevo;
	private Boolean is_private;
	private Boolean default_post_friends_only;
	/**
	 * May stay null; Session.setDefault_post_expires turns a null from here into -1.
	 */
	private Integer default_post_expires;
	private Integer default_message_duration;

	private Boolean push_new_friend_request;
	private Boolean push_friend_request_accepted;
	private Boolean push_new_message;
	private Boolean push_message_screenshot;
	private Boolean push_friend_post_expiring;
	private Boolean push_winks;
	private Boolean push_comments;
	
	
	public Setting(){
		super();
	}

	public String getBackpeddler() {
		return backpeddler;
	}

	public void setBackpeddler(String backpeddler) {
		this.backpeddler = backpeddler;
	}

	public Boolean getShare_facebook() {
		return share_facebook;
	}

	public void setShare_facebook(Boolean share_facebook) {
		this.share_facebook = share_facebook;
	}

	public Boolean getShare_twitter() {
		return share_twitter;
	}

	public void setShare_twitter(Boolean share_twitter) {
		this.share_twitter = share_twitter;
	}

	public Boolean getShare_google() {
		return share_google;
	}

	public void setShare_google(Boolean share_google) {
		this.share_google = share_google;
	}

	public Boolean getShare_milevo() {
		return share_milevo;
	}

	public void setShare_milevo(Boolean share_milevo) {
		this.share_milevo = share_milevo;
	}

	public Boolean getIs_private() {
		return is_private;
	}

	public void setIs_private(Boolean is_private) {
		this.is_private = is_private;
	}

	public Boolean getDefault_post_friends_only() {
		return default_post_friends_only;
	}

	public void setDefault_post_friends_only(Boolean default_post_friends_only) {
		this.default_post_friends_only = default_post_friends_only;
	}

	public Integer getDefault_post_expires() {
		return default_post_expires;
	}

	public void setDefault_post_expires(Integer default_post_expires) {
		this.default_post_expires = default_post_expires;
	}

	public Integer getDefault_message_duration() {
		return default_message_duration;
	}

	public void setDefault_message_duration(Integer default_message_duration) {
		this.default_message_duration = default_message_duration;
	}

	public Boolean getPush_new_friend_request() {
		return push_new_friend_request;
	}

	public void setPush_new_friend_request(Boolean push_new_friend_request) {
		this.push_new_friend_request = push_new_friend_request;
	}

	public Boolean getPush_friend_request_accepted() {
		return push_friend_request_accepted;
	}

	public void setPush_friend_request_accepted(Boolean push_friend_request_accepted) {
		this.push_friend_request_accepted = push_friend_request_accepted;
	}

	public Boolean getPush_new_message() {
		return push_new_message;
	}

	public void setPush_new_message(Boolean push_new_message) {
		this.push_new_message = push_new_message;
	}

	public Boolean getPush_message_screenshot() {
		return push_message_screenshot;
	}

	public void setPush_message_screenshot(Boolean push_message_screenshot) {
		this.push_message_screenshot = push_message_screenshot;
	}

	public Boolean getPush_friend_post_expiring() {
		return push_friend_post_expiring;
	}

	public void setPush_friend_post_expiring(Boolean push_friend_post_expiring) {
		this.push_friend_post_expiring = push_friend_post_expiring;
	}

	public Boolean getPush_winks() {
		return push_winks;
	}

	public void setPush_winks(Boolean push_winks) {
		this.push_winks = push_winks;
	}

	public Boolean getPush_comments() {
		return push_comments;
	}

	public void setPush_comments(Boolean push_comments) {
		this.push_comments = push_comments;
	}
	
	public Boolean getUpdate() {
		return update;
	}

	public void setUpdate(Boolean update) {
		this.update = update;
	}

	public Boolean getUpgrade() {
		return upgrade;
	}

	public void setUpgrade(Boolean upgrade) {
		this.upgrade = upgrade;
	}

	
	/**
	 * Relative path used as the GET target in getUserSettings.
	 */
	@Override
	public String getURL() {
		return "/api/v2/user/settings/";
	}

	@Override
	protected void saveSuccessful() {
		

	}

	@Override
	protected void saveFailed() {

	}

	/**
	 * Broadcasts the same action as getUserSettings but with no "settings" extra, so a receiver of
	 * this action must allow for the extra to be absent.
	 */
	@Override
	protected void fetchSuccessful() {
		Intent i = new Intent();
		i.setAction("com.milevo.USER_SETTINGS");
		Session.currentSession().getContext().sendBroadcast(i);

	}

	@Override
	protected void fetchFailed() {

	}
	
	/**
	 * version is sent as a request parameter next to platform "android"; nothing is returned, so
	 * callers learn of the result only through the USER_SETTINGS broadcast or the failure branch.
	 */
	public static void getUserSettings(String version){
		final Session session = Session.currentSession();
		final Setting setting = new Setting();
		RestClient rc = RestClient.sharedClient();
		
		Map<String, String> parameters = new HashMap<String, String>();
		Map<String, String> headers = new HashMap<String, String>();
		// Both header values come from Session preferences; when logged out they are empty
		// strings, and the request is still sent.
		headers.put("username", Session.currentSession().getUsername());
		headers.put("apikey", Session.currentSession().getApi_key());
		parameters.put("version", version );
		parameters.put("platform", "android");
		// Replaces the shared client's headers, so later requests through it carry this username
		// and key until the headers are set again, as logout does.
		rc.setHeaders(headers);
		rc.get(setting.getURL(), parameters,
				new RestResponseListener() {
					@Override
					public void processResponse(RCResponse response) {
						// The status and, on success, the full JSON body are written to the log at
						// error level.
						Log.e("****USER SETTINGS", "Status Code: "
								+ response.getStatus_code());
						if (response.getStatus_code() == 200) {
							Log.e("****USER SETTINGS", "JSON Response: "
									+ response.getContent());
							// Parses into the Setting created above; the field copies below read
							// whatever this leaves in it.
							setting.fromJson(response.getContent());

							// Only the sixteen settings fields are copied; update and upgrade stay
							// on the Setting object.
							session.setBackpeddler(setting.getBackpeddler());
							session.setShare_facebook(setting.getShare_facebook());
							session.setShare_twitter(setting.getShare_twitter());
							session.setShare_google(setting.getShare_google());
							session.setShare_milevo(setting.getShare_milevo());
							session.setIs_private(setting.getIs_private());
							session.setDefault_post_friends_only(setting.getDefault_post_friends_only());
							// A null expiry becomes -1 inside Session's setter, while a null
							// duration on the next line is copied as null.
							session.setDefault_post_expires(setting.getDefault_post_expires());
							session.setDefault_message_duration(setting.getDefault_message_duration());

							session.setPush_new_friend_request(setting.getPush_new_friend_request());
							session.setPush_friend_request_accepted(setting.getPush_friend_request_accepted());
							session.setPush_new_message(setting.getPush_new_message());
							session.setPush_message_screenshot(setting.getPush_message_screenshot());
							session.setPush_friend_post_expiring(setting.getPush_friend_post_expiring());
							session.setPush_winks(setting.getPush_winks());
							session.setPush_comments(setting.getPush_comments());
						
							Intent i = new Intent();
							i.setAction("com.milevo.USER_SETTINGS");
							// The whole Setting travels as an extra, which putExtra accepts only
							// for a Serializable or Parcelable type; receivers read update and
							// upgrade from here.
							i.putExtra("settings", setting);
							session.getContext().sendBroadcast(i);

						} else
							User.fail("Login Error");
					}
				});
	}

}
