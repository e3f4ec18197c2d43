/*
 * Holds app-wide session state in one lazily created Session object. The login identity (username,
 * user id, email and API key) is read from and written to a private SharedPreferences file on
 * every call. User settings and push flags live only in memory fields, which are filled from
 * outside through setters. setContext must run before any preference-backed getter or setter,
 * isLoggedOut, getCurrentUser or logout, because each of them reaches the preferences or
 * broadcasts through the stored Context.
 */
package com.milevo.android.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.vellevan.restclient.RestClient;

public class Session {
	/**
	 * Refreshed on every setPref call; reads go through getSessionPref directly rather than
	 * through this field.
	 */
	public static SharedPreferences session_prefs;
	/**
	 * Name of the preferences file that holds the username, user id, email and API key entries.
	 */
	public static final String PREFERENCE_KEY = "com.milevo.sessionPreferences";
	public static final String USERNAME_KEY = "com.milevo.UserName";
	public static final String USERID_KEY = "com.milevo.UserID";
	public static final String EMAIL_KEY = "com.milevo.Email";
	public static final String API_KEY = "com.milevo.API_Key";

	public static final String IS_ACTIVE = "Is_Active";
	
	/**
	 * Created on the first currentSession call and then returned by every later call.
	 */
	private static Session instance = null;
	
	/**
	 * Set by setCurrentUser or built lazily by getCurrentUser.
	 */
	private User currentUser;

	private String backpeddler = "none";
	
	private Boolean share_facebook;
	private Boolean share_twitter;
	private Boolean share_google;
	private Boolean share_milevo;
	private Boolean is_private;
	private Boolean default_post_friends_only;
	/**
	 * -1 is the value kept when no expiry has been given; the setter below also turns null into
	 * -1.
	 */
	private Integer default_post_expires = -1;
	private Integer default_message_duration = -1;
	
	private Boolean push_new_friend_request;
	private Boolean push_friend_request_accepted;
	private Boolean push_new_message;
	private Boolean push_message_screenshot;
	private Boolean push_friend_post_expiring;
	private Boolean push_winks;
	private Boolean push_comments;
		
	
	/**
	 * Null until setContext is called; getSessionPref and logout dereference it without a check,
	 * so calling them first throws NullPointerException.
	 */
	private Context context = null;
			
	private Session(){
				
	}
	
	public static Session currentSession(){
		if (instance == null)
			instance = new Session();
		return instance;
	}
	
	public Context getContext(){
		return context;
	}
	
	public void setContext(final Context ctx){
		context=ctx;
	}
	
	/**
	 * Only a log in sets the current user; after a start with a stored key it is made here from
	 * the stored user id.
	 */
	public User getCurrentUser() {
		if (currentUser == null && !isLoggedOut()) {
			currentUser = new User();
			currentUser.setId(getUser_id());
			currentUser.setUser_id(getUser_id());
		}
		return currentUser;
	}

	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}

	/*
	 * USER SETTINGS
	 */
	
	
	private void setPref(String name, String value){
		// Stores the prefs in the static field as a side effect, then writes one string with
		// commit, which writes to storage synchronously before returning; its boolean result is
		// ignored.
		session_prefs = getSessionPref();
		SharedPreferences.Editor mEditor = session_prefs.edit();
	    mEditor.putString(name, value);
	    mEditor.commit();
	}
	
	
	/**
	 * MODE_PRIVATE limits the file to this app; each call looks the file up again from the current
	 * Context.
	 */
	private SharedPreferences getSessionPref(){
		return getContext().getSharedPreferences(
				Session.PREFERENCE_KEY,
				Context.MODE_PRIVATE);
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
		// A null from the caller, for example a settings response with no expiry, is stored as -1,
		// so the getter does not return null for a value set through here.
		if (default_post_expires == null){
			this.default_post_expires = -1;
		} else {
			this.default_post_expires = default_post_expires;
		}
	}

	public Integer getDefault_message_duration() {
		return default_message_duration;
	}

	public void setDefault_message_duration(Integer default_message_duration) {

		// Unlike the expiry setter, null is stored as given, so the getter can return null after
		// settings with no duration are copied in.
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

	public String getUsername(){
		// A key that was never written returns the "" default, so callers get an empty string
		// rather than null.
		return getSessionPref().getString(Session.USERNAME_KEY, "");
	}
	public void setUsername(String username){
		setPref(Session.USERNAME_KEY, username);
	}
	public String getUser_id(){
		return getSessionPref().getString(Session.USERID_KEY, "");
	}
	public void setUser_id(String user_id){
		setPref(Session.USERID_KEY, user_id);
	}
	public String getEmail(){
		return getSessionPref().getString(Session.EMAIL_KEY, "");
	}
	public void setEmail(String email){
		setPref(Session.EMAIL_KEY, email);
	}
	public String getApi_key(){
		return getSessionPref().getString(Session.API_KEY, "");
	}
	public void setApi_key(String api_key){
		setPref(Session.API_KEY, api_key);
	}
	/**
	 * True when no API key is stored or it was cleared; login state rests only on the API key, not
	 * on the username or user id.
	 */
	public Boolean isLoggedOut(){
		return (getApi_key().equals(""));
	}
	
	
	/**
	 * Clearing the API key is what makes isLoggedOut true afterwards; the user id and the
	 * in-memory current user are left unchanged.
	 */
	public void logout(){
		currentSession().setUsername("");
		currentSession().setApi_key("");
		currentSession().setEmail("");
	    // Passes null in place of the headers map that getUserSettings installs with the username
	    // and API key.
	    RestClient.sharedClient().setHeaders(null);
	    Intent i = new Intent();
		// Receivers registered for this action learn of the logout; the intent carries no extras.
		i.setAction("com.milevo.LOGOUT");
		currentSession().getContext().sendBroadcast(i);
		
	}

	
	
	
}
