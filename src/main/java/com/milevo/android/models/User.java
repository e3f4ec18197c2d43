/*
 * Models a user account on the server's user endpoint and wraps the account requests: login by
 * email and password or by a Facebook access token, registration, password reset, username checks,
 * user search, invites, and the follow, unfollow, accept and reject actions. Each request goes
 * through the shared RestClient. Its listener reports back by sending a broadcast Intent, limited
 * to the app's own package, that uses the action constants declared here and puts the result in
 * extras; many failures go out through fail as a USER_FAIL broadcast. The login calls copy the
 * returned username, user id, API key and email into the current Session. The authenticated calls
 * later read the username and API key from there into request headers, so a login must succeed
 * before they are used. Profile data is held in string fields, and save attaches any image or
 * audio file before handing off to the inherited save.
 */
package com.milevo.android.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.vellevan.restclient.RCAttachement;
import com.vellevan.restclient.RCResponse;
import com.vellevan.restclient.RestClient;
import com.vellevan.restclient.RestResponseListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is either a profile filled from JSON by fromJson, or a handle whose inherited id
 * picks the target user in paths such as /api/v2/user/42/follow/.
 */
public class User extends DataObject {

	/* state variables */
	private RCAttachement image_file;
	
	/**
	 * Audio to upload on save as the audio_profile attachment. Being transient, it is left out by
	 * Java serialization, unlike image_file.
	 */
	private transient RCAttachement audio_file;
	
    /**
     * The action strings below name the Intents the request listeners broadcast; receivers must
     * register for these exact values.
     */
    public static final String INVITE_USER = "com.milevo.INVITE_USER";
	
    public static final String NAME_CHECK = "com.milevo.NAME_CHECK";
    
    public static final String FIND_USER = "com.milevo.FIND_USER";
    
	/**
	 * Action of the broadcast fail sends, with the reason in the message extra. Many request
	 * methods share it, so a receiver cannot tell from the action alone which request failed.
	 */
	public static final String USER_FAIL = "com.milevo.USER_FAIL";
	
	/**
	 * Name of the private SharedPreferences store that setPref writes to. The key constants below
	 * name entries in it; register and registerFacebook store the IS_ACTIVE value there.
	 */
	public static final String PREFERENCE_KEY = "UserPreferences";
	public static final String EMAIL_KEY = "Email";
	public static final String USERNAME_KEY = "UserName";
	public static final String API_KEY = "UserAPI_Key";
	public static final String IS_ACTIVE = "Is_Active";

	/**
	 * Actions for the results of getFollowers and getFollowing; the lists travel as
	 * ArrayList<User> extras under followers and following.
	 */
	public static final String FOLLOWERS_SUCCESS = "com.milevo.FOLLOWERS";
	public static final String FOLLOWING_SUCCESS = "com.milevo.FOLLOWING";
	
	/**
	 * Actions for the results of accept and reject, each carrying result and user_id extras.
	 */
	public static final String USER_ACCEPT = "com.milevo.USER_ACCEPT";
	public static final String USER_REJECT = "com.milevo.USER_REJECT";
	/**
	 * Action for getFollowerRequests, with the list under the requests extra.
	 */
	public static final String FOLLOWERS_REQUEST_SUCCESS = "com.milevo.FOLLOWER_REQUESTS";
	/**
	 * Static handle that each setPref call reassigns, so it stays null until setPref first runs.
	 */
	public static SharedPreferences user_prefs = null;
	
	public RCAttachement getImage_file() {
		return this.image_file;
	}

	public void setImage_file(RCAttachement value) {
		this.image_file = value;
	}

	/**
	 * Builds the RCAttachement from a file name and its bytes, replacing any image attached
	 * before.
	 */
	public void setImage_file(String fileName, byte[] bytes) {
		this.image_file = new RCAttachement(fileName, bytes);
	}
	
	public RCAttachement getAudio_file() {
		return this.audio_file;
	}

	public void setAudio_file(RCAttachement value) {
		this.audio_file = value;
	}

	/**
	 * Builds the audio attachment from a file name and its bytes, replacing any set before.
	 */
	public void setAudio_file(String fileName, byte[] bytes) {
		this.audio_file = new RCAttachement(fileName, bytes);
	}
	
	/**
	 * The string fields start as the empty string, so their getters give an empty value, not null,
	 * until set. audio_profile and the two Date fields start as null.
	 */
	private String username = "";
	private String user_id = "";
	private String about = "";
	private String email = "";
	private String api_key = "";
	private String is_active = "";
	private String email_is_verified = "";
	private String is_verified_person = "";
	private String twitter_id = "";
	private String facebook_id = "";
	private Date date_joined = null;
	private Date dob = null;
	private String first_name = "";
	private String last_name = "";
	private String gender = "";
	private String age = "";
	/**
	 * Counts and relationship flags are stored as strings, not numbers or booleans, so callers
	 * must parse them before adding or testing.
	 */
	private String follower_count = "";
	private String following_count = "";
	private String image = "";
	private String is_follower = "";
	private String is_following = "";
	private String is_friend = "";
	private String is_self = "";
	private String friend_count = "";
	private String post_count = "";
	private String private_message_sent_to_count = "";
	private String sent_friend_request = "";
	private String received_friend_request = "";
	
	private String audio_profile;
	private String error = "";

	public String getIs_active() {
		return is_active;
	}
	
	public void setIs_active(String is_active) {
		this.is_active = is_active;
	}

	public String getEmail_is_verified() {
		return email_is_verified;
	}
	
	public void setEmail_is_verified(String email_is_verified) {
		this.email_is_verified = email_is_verified;
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String value) {
		this.username = value;
	}

	public String getUser_id() {
		return this.user_id;
	}

	public void setUser_id(String value) {
		this.user_id = value;
	}

	public String getAbout() {
		return this.about;
	}

	public void setAbout(String value) {
		this.about = value;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String value) {
		this.email = value;
	}

	public String getApi_key() {
		return this.api_key;
	}

	public void setApi_key(String value) {
		this.api_key = value;
	}

	public String getTwitter_id() {
		return this.twitter_id;
	}

	public void setTwitter_id(String value) {
		this.twitter_id = value;
	}

	public String getFacebook_id() {
		return this.facebook_id;
	}

	public void setFacebook_id(String value) {
		this.facebook_id = value;
	}

	public Date getDate_joined() {
		return this.date_joined;
	}

	public void setDate_joined(Date value) {
		this.date_joined = value;
	}

	public Date getDob() {
		return this.dob;
	}

	public void setDob(Date value) {
		this.dob = value;
	}

	public String getFirst_name() {
		return this.first_name;
	}

	public void setFirst_name(String value) {
		this.first_name = value;
	}

	public String getLast_name() {
		return this.last_name;
	}

	public void setLast_name(String value) {
		this.last_name = value;
	}

	public String getGender() {
		return this.gender;
	}

	public void setGender(String value) {
		this.gender = value;
	}

	public String getAge() {
		return this.age;
	}

	public void setAge(String value) {
		this.age = value;
	}

	public String getFollower_count() {
		return this.follower_count;
	}

	public void setFollower_count(String value) {
		this.follower_count = value;
	}

	public String getFollowing_count() {
		return this.following_count;
	}

	public void setFollowing_count(String value) {
		this.following_count = value;
	}

	public String getImage() {
		return this.image;
	}

	public void setImage(String value) {
		this.image = value;
	}

	public String getIs_follower() {
		return this.is_follower;
	}

	public void setIs_follower(String value) {
		this.is_follower = value;
	}

	public String getIs_following() {
		return this.is_following;
	}

	public void setIs_following(String value) {
		this.is_following = value;
	}

	public String getIs_self() {
		return this.is_self;
	}

	public void setIs_self(String value) {
		this.is_self = value;
	}

	public String getIs_friend() {
		return this.is_friend;
	}

	public void setIs_friend(String value) {
		this.is_friend = value;
	}

	public String getFriend_count() {
		return this.friend_count;
	}

	public void setFriend_count(String value) {
		this.friend_count = value;
	}

	public String getPost_count() {
		return this.post_count;
	}

	public void setPost_count(String value) {
		this.post_count = value;
	}

	public String getPrivate_message_sent_to_count() {
		return this.private_message_sent_to_count;
	}

	public void setPrivate_message_sent_to_count(String value) {
		this.private_message_sent_to_count = value;
	}

	public String getSent_friend_request() {
		return this.sent_friend_request;
	}

	public void setSent_friend_request(String value) {
		this.sent_friend_request = value;
	}

	public String getReceived_friend_request() {
		return this.received_friend_request;
	}

	public void setReceived_friend_request(String value) {
		this.received_friend_request = value;
	}

	public String getAudio_profile() {
		return audio_profile;
	}
	
	public void setAudio_profile(String audio_profile) {
		this.audio_profile = audio_profile;
	}

	public String getIs_verified_person() {
		return this.is_verified_person;
	}

	public void setIs_verified_person(String value) {
		this.is_verified_person = value;
	}

	public String getError() {
		return error;
	}
	
	public void setError(String error) {
		this.error = error;
	}
	
	/**
	 * Base path for the requests in this class; each method appends its endpoint suffix, so
	 * authenticate posts to /api/v2/user/auth/normal/.
	 */
	@Override
	public String getURL(){
		return "/api/v2/user";
	}
	
	@Override
	protected void saveSuccessful() {
		
	}
	
	@Override
	protected void saveFailed() {
		
	}
	
	/**
	 * Announces a completed fetch by broadcasting this object under the user_detail extra with the
	 * USER_DETAIL action. setPackage keeps the broadcast inside the app's own package.
	 */
	@Override
	protected void fetchSuccessful() {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.milevo.USER_DETAIL");
		resultIntent.setPackage(Session.currentSession().getContext().getPackageName());
		resultIntent.putExtra("user_detail", this);
		Session.currentSession().getContext().sendBroadcast(resultIntent);
	}
	
	@Override
	protected void fetchFailed() {
		
	}
	
	/**
	 * Logs in with an email and password. The User returned is the same object the listener fills,
	 * so its fields keep their defaults until a 200 reply has been parsed; the filled object
	 * arrives in the user extra of the USER_AUTH broadcast.
	 */
	public static User authenticate(String ue, String password){
		final User user = new User();
		final Session session = Session.currentSession();
    	RestClient client = RestClient.sharedClient();
    	Map params = new HashMap<String, String>();
    	params.put("email", ue);
    	params.put("password", password);
    	// Clears the headers on the shared client before this unauthenticated post; the
    	// authenticated methods further down put username and apikey headers on the same client.
    	client.setHeaders(null);
    	client.post(user.getURL()+"/auth/normal/", params, new RestResponseListener(){

    		public void processResponse(RCResponse response)
    		{
    			Log.e("****AUTHENTICATE", "Status Code: "+response.getStatus_code());
    			// Only a 200 counts as success. Any other status, and any exception while parsing
    			// or storing, ends in the same Invalid Login broadcast, so both cases reach the
    			// receiver alike.
    			if(response.getStatus_code() == 200){
                	try{
                    	// Fills this user from the reply body; any field the body lacks keeps its
                    	// default.
                    	user.fromJson(response.getContent());
                		// Session receives the identity and API key that later authenticated calls
                		// send as headers. The user id is also copied into the inherited id, so
                		// the URL-building methods work on this object.
                		session.setUsername(user.getUsername());
                		session.setUser_id(user.getUser_id());
                		user.setId(user.getUser_id());
                		session.setApi_key(user.getApi_key());
                		session.setEmail(user.getEmail());
                		Intent resultIntent = new Intent();
    	    			resultIntent.setAction("com.milevo.USER_AUTH");
    	    			resultIntent.setPackage(session.getContext().getPackageName());
    	    			resultIntent.putExtra("user", user);
                		session.getContext().sendBroadcast(resultIntent);
                		// The session's current user is set only after parsing and the broadcast
                		// have both gone through; an exception before this line leaves the
                		// previous current user in place.
                		session.setCurrentUser(user);
                	}catch(Exception e)
                	{
                		User.fail("Invalid Login");
                	}
                	
                }else{
                	User.fail("Invalid Login");
                }
    		}
    	});
		return user;
	}
	
	/**
	 * Logs in with a Facebook access token. A 500 reply passes the same token and username on to
	 * registerFacebook instead of failing; other non-200 codes end in Invalid Login.
	 */
	public static User authenticateFacebook(String access_token, String username){
		final User user = new User();
		final Session session = Session.currentSession();
    	RestClient client = RestClient.sharedClient();
    	// Copies kept for the listener, which needs the token and username only on the 500 path.
    	final String at = access_token;
    	final String un = username;
    	Map params = new HashMap<String, String>();
    	params.put("access_token", access_token);
    	client.setHeaders(null);
    	client.post(user.getURL()+"/auth/facebook/", params, new RestResponseListener(){

    		public void processResponse(RCResponse response)
    		{
    			Log.e("****AUTHENTICATE FACEBOOK", "Status Code: "+response.getStatus_code());
    			if(response.getStatus_code() == 200){
                	try{
                    	user.fromJson(response.getContent());
                		session.setUsername(user.getUsername());
                		session.setUser_id(user.getUser_id());
                		user.setId(user.getUser_id());
                		session.setApi_key(user.getApi_key());
                		session.setEmail(user.getEmail());
                		Intent resultIntent = new Intent();
    	    			resultIntent.setAction("com.milevo.USER_AUTH");
    	    			resultIntent.setPackage(session.getContext().getPackageName());
    	    			resultIntent.putExtra("user", user);
                		session.getContext().sendBroadcast(resultIntent);
                		session.setCurrentUser(user);
                	}catch(Exception e)
                	{
                		User.fail("Invalid Login");
                	}
                	
                }else{
                	// A 500 starts a second request, so the outcome arrives later as a USER_REG or
                	// USER_FAIL broadcast from registerFacebook, not as USER_AUTH.
                	if(response.getStatus_code() == 500)
                	{
                		User.registerFacebook(at, un);
                	}
                	else
                	{
                		User.fail("Invalid Login");
                	}
                }
    		}
    	});
		return user;
	}
	
	/**
	 * Registers by username, email and password. On success it broadcasts USER_REG and then logs
	 * in through authenticate, so a receiver sees USER_REG first and the login outcome later.
	 */
	public static User register(final String username, final String email, final String password ){
		final User user = new User();
		final Session session = Session.currentSession();
    	RestClient client = RestClient.sharedClient();
    	Map params = new HashMap<String, String>();
    	params.put("username", username);
    	params.put("email", email);
    	params.put("password", password);
    	client.setHeaders(null);
    	client.post(user.getURL()+"/register/normal/", params, new RestResponseListener(){

    		public void processResponse(RCResponse response)
    		{
    			if(response.getStatus_code() == 200){
                	try{
                    	user.fromJson(response.getContent());
                    	// Stores the server's is_active value under IS_ACTIVE in the preferences
                    	// store before the broadcast, so it can already be read from there when
                    	// USER_REG arrives.
                    	user.setPref(IS_ACTIVE, user.getIs_active(), session.getContext());
                		Intent resultIntent = new Intent();
    	    			resultIntent.setAction("com.milevo.USER_REG");
    	    			resultIntent.setPackage(session.getContext().getPackageName());
    	    			resultIntent.putExtra("user", user);
                		session.getContext().sendBroadcast(resultIntent);
                		// The username is passed as the first credential, which authenticate posts
                		// under its email key. An exception thrown here is caught below and
                		// reported as Invalid Registration after USER_REG has already been sent.
                		User.authenticate(username, password);
                	}catch(Exception e)
                	{
                		User.fail("Invalid Registration");
                	}
                }else{
                	// Non-200 bodies are expected in the form {"error": {"message": ...}}, and the
                	// server's message is passed on through fail. A body that is not JSON, or
                	// lacks either key, ends in Unknown Error.
                	try{
                		Log.e("register", response.getContent());
                		JSONObject jobj = new JSONObject(response.getContent());
                		Log.e("register", jobj.toString());
                		JSONObject err = jobj.getJSONObject("error");
                		Log.e("register", err.toString());
                		String message = err.getString("message");
                		Log.e("register", message);
                		User.fail(message);
                	} catch(JSONException je){
                		Log.e("register", "Failed Register", je);
                		User.fail("Unknown Error");
                	}
                }
    		}
    	});
		return user;
	}
	
	/**
	 * Creates an account from a Facebook access token. Unlike register, it makes no login call
	 * afterwards; the token travels on the USER_REG broadcast instead. A null username throws
	 * before any request is made.
	 */
	public static User registerFacebook(String access_token, String username ){
		final User user = new User();
		final Session session = Session.currentSession();
    	RestClient client = RestClient.sharedClient();
    	final String fb_username = username;
    	final String at = access_token;
    	Map params = new HashMap<String, String>();
    	params.put("access_token", at);
    	
    	// Usernames longer than 15 characters are cut to their first 15; for example, the
    	// 20-character abcdefghijklmnopqrst is sent as abcdefghijklmno. Shorter names are sent
    	// unchanged.
    	if(fb_username.length() > 15)
    	{
    		params.put("username", fb_username.substring(0, 15));
    	}
    	else
    	{
    		params.put("username", fb_username);
    	}
    	client.setHeaders(null);
    	client.post(user.getURL()+"/register/facebook/", params, new RestResponseListener(){

    		public void processResponse(RCResponse response)
    		{
    			Log.e("****REGISTER FACEBOOK", "Status Code: "+response.getStatus_code());
    			if(response.getStatus_code() == 200){
                	try{
                    	user.fromJson(response.getContent());
                		user.setPref(IS_ACTIVE, user.getIs_active(), session.getContext());
                		Intent resultIntent = new Intent();
    	    			resultIntent.setAction("com.milevo.USER_REG");
    	    			resultIntent.setPackage(session.getContext().getPackageName());
    	    			resultIntent.putExtra("user", user);
    	    			// Extra carried only by this method's USER_REG broadcast, so a receiver
    	    			// can tell a Facebook registration from a normal one by its presence.
    	    			resultIntent.putExtra("access_token", at);
                		session.getContext().sendBroadcast(resultIntent);
                	}catch(Exception e)
                	{
                		User.fail("Invalid Registration");
                	}
                	
                }else{
                	// Same error-body handling as register: the server's message if it can be
                	// found, otherwise Unknown Error.
                	try{
                		Log.e("register", response.getContent());
                		JSONObject jobj = new JSONObject(response.getContent());
                		Log.e("register", jobj.toString());
                		JSONObject err = jobj.getJSONObject("error");
                		Log.e("register", err.toString());
                		String message = err.getString("message");
                		Log.e("register", message);
                		User.fail(message);
                	} catch(JSONException je){
                		Log.e("register", "Failed Register", je);
                		User.fail("Unknown Error");
                	}
                }
    		}
    	});
		return user;
	}
	
	/**
	 * Asks the server to send a password reset for the email. A 200 reply broadcasts PASS_RESET
	 * with the sent text as message, and a 500 with the nested error message. Any other code still
	 * broadcasts PASS_RESET, but with no message extra.
	 */
	public static void resetPassword(final String email){
		final User user = new User();
		final Session session = Session.currentSession();
    	RestClient client = RestClient.sharedClient();
    	Map params = new HashMap<String, String>();
    	params.put("email", email);
    	client.setHeaders(null);
    	client.post(user.getURL()+"/reset-password/", params, new RestResponseListener(){

    		public void processResponse(RCResponse response)
    		{
    			Log.e("****RESET PASSWORD", "Status Code: "+response.getStatus_code());
    			Log.e("****AUTHENTICATE", "JSON Response: "+response.getContent());
            	// The body is parsed before the status is checked. A reply that is not JSON, or
            	// lacks the key its branch reads, ends in fail with password reset error instead
            	// of a PASS_RESET broadcast.
            	try{
            		JSONObject jobj = new JSONObject(response.getContent());
            		Intent resultIntent = new Intent();
	    			resultIntent.setAction("com.milevo.PASS_RESET");
	    			if(response.getStatus_code() == 200)
	    			{
	    				resultIntent.putExtra("message", jobj.getString("sent"));
	    			}
	    			else if(response.getStatus_code() == 500)
	    			{
	    				// The error value is read back as text and parsed again as its own object
	    				// before its message is taken.
	    				JSONObject error = new JSONObject(jobj.getString("error"));
	    				resultIntent.putExtra("message", error.getString("message"));
	    			}
            		resultIntent.setPackage(session.getContext().getPackageName());
            		session.getContext().sendBroadcast(resultIntent);
            	}catch(Exception e)
            	{
            		User.fail("password reset error");
            	}
    		}
    	});
	}
	
	/**
	 * Asks whether a username is taken. Returns false at once without waiting; the answer arrives
	 * as the boolean exists extra on a NAME_CHECK broadcast, and errors are reported as Invalid
	 * Registration.
	 */
	public static Boolean name_check(final String un){
		final User user = new User();
		final Session session = Session.currentSession();
    	RestClient client = RestClient.sharedClient();
    	Map params = new HashMap<String, String>();
    	params.put("username", un);
    	client.setHeaders(null);
    	client.post(user.getURL()+"/name-check/", params, new RestResponseListener(){

    		public void processResponse(RCResponse response)
    		{
    			if(response.getStatus_code() == 200){
                	try{
                    	Log.e("****NAME CHECK", "JSON Response: "+response.getContent());
                    	JSONObject jobj = new JSONObject(response.getContent());
                    	Log.e("****NAME CHECK", "Result: "+jobj.getBoolean("exists"));
                    	Intent resultIntent = new Intent();
        				resultIntent.setAction(NAME_CHECK);
        				resultIntent.putExtra("exists", jobj.getBoolean("exists"));
                		resultIntent.setPackage(session.getContext().getPackageName());
                		session.getContext().sendBroadcast(resultIntent);
                	}catch(Exception e)
                	{
                		User.fail("Invalid Registration");
                	}
                }else
                {
                	User.fail("Invalid Registration");
                }
    		}
    	});
		return false;
	
	}
	/**
	 * Fetches the users this user follows. With id 42 the GET goes to /api/v2/user/42/following/.
	 * A 200 reply is turned into a list and broadcast as FOLLOWING_SUCCESS; any other status sends
	 * nothing, and parse errors are only logged.
	 */
	public void getFollowing(){
    	RestClient client = RestClient.sharedClient();
    	Map params = new HashMap<String, String>();
    	Map<String, String> hparams = new HashMap<String, String>();
    	// The header values come from the Session that authenticate fills, so before any login
    	// they hold whatever the Session held.
    	hparams.put("username", Session.currentSession().getUsername());
    	hparams.put("apikey", Session.currentSession().getApi_key());
    	client.setHeaders(hparams);
    	Log.e("****FOLLOWING", "URL: "+this.getURL()+"/"+this.getId()+"/following/");
    	client.get(this.getURL()+"/"+this.getId()+"/following/", params, new RestResponseListener() {
        	
    	    @SuppressWarnings("unchecked")
    		public void processResponse(RCResponse response)
    	    {
    	    	Log.e("****FOLLOWING", "Status Code: "+response.getStatus_code());
         		if(response.getStatus_code() == 200){
                	try{
                    	Log.e("****FOLLOWING", "JSON Response: "+response.getContent());
                    	// The cast assumes fromJson yields a list for this reply. If it yields
                    	// anything else, the ClassCastException is caught below and only logged,
                    	// and no broadcast goes out.
                    	ArrayList<User> users = (ArrayList<User>) User.this.fromJson(response.getContent());
                		Intent resultIntent = new Intent();
        	    		resultIntent.setAction(FOLLOWING_SUCCESS);
        	    		resultIntent.putExtra("following", users);
                	    resultIntent.setPackage(Session.currentSession().getContext().getPackageName());
                	    Session.currentSession().getContext().sendBroadcast(resultIntent);
                	}catch(Exception e)
                	{
                		Log.e("****ERROR", "message: "+e);
                	}
                }
    	    }
    	});
	}
	
	/**
	 * Same flow as getFollowing against the follower path, broadcasting FOLLOWERS_SUCCESS with the
	 * list under followers.
	 */
	public void getFollowers(){
    	RestClient client = RestClient.sharedClient();
    	Map params = new HashMap<String, String>();
    	Map<String, String> hparams = new HashMap<String, String>();
    	hparams.put("username", Session.currentSession().getUsername());
    	hparams.put("apikey", Session.currentSession().getApi_key());
    	client.setHeaders(hparams);
    	client.get(this.getURL()+"/"+this.getId()+"/follower/", params, new RestResponseListener() {
        	
    	    @SuppressWarnings("unchecked")
    		public void processResponse(RCResponse response)
    	    {
    	    	Log.e("****FOLLOWERS", "Status Code: "+response.getStatus_code());
    	    	if(response.getStatus_code() == 200){
                	try{
                    	Log.e("****FOLLOWERS", "JSON Response: "+response.getContent());
                    	ArrayList<User> users = (ArrayList<User>) User.this.fromJson(response.getContent());
                		Intent resultIntent = new Intent();
        	    		resultIntent.setAction(FOLLOWERS_SUCCESS);
        	    		resultIntent.putExtra("followers", users);
                	    resultIntent.setPackage(Session.currentSession().getContext().getPackageName());
                	    Session.currentSession().getContext().sendBroadcast(resultIntent);
                	}catch(Exception e)
                	{
                		Log.e("****ERROR", "message: "+e);
                	}
                }
    	    }
    	});
	}
	
	/**
	 * Searches users by name, posting it under uname. The username header still names the
	 * logged-in user. Matches arrive as FIND_USER with the list under users; a non-200 reply sends
	 * nothing.
	 */
	public void findUsername(String username){
    	RestClient client = RestClient.sharedClient();
    	Map params = new HashMap<String, String>();
    	params.put("uname", username);
    	Map<String, String> hparams = new HashMap<String, String>();
    	hparams.put("username", Session.currentSession().getUsername());
    	hparams.put("apikey", Session.currentSession().getApi_key());
    	client.setHeaders(hparams);
    	client.post(this.getURL()+"/find/username/", params, new RestResponseListener() {
        	
    	    @SuppressWarnings("unchecked")
    		public void processResponse(RCResponse response)
    	    {
    	    	Log.e("****FIND USERNAME", "Status Code: "+response.getStatus_code());
    	    	if(response.getStatus_code() == 200){
                	try{
                    	Log.e("****FIND USERNAME", "JSON Response: "+response.getContent());
                    	ArrayList<User> users = (ArrayList<User>) User.this.fromJson(response.getContent());
                		Intent resultIntent = new Intent();
        	    		resultIntent.setAction(FIND_USER);
        	    		resultIntent.putExtra("users", users);
                	    resultIntent.setPackage(Session.currentSession().getContext().getPackageName());
                	    Session.currentSession().getContext().sendBroadcast(resultIntent);
                	}catch(Exception e)
                	{
                		Log.e("****ERROR", "message: "+e);
                	}
                }
    	    }
    	});
	}
	
	/**
	 * Searches by email and broadcasts on the same FIND_USER action as findUsername, so a receiver
	 * registered for it gets results from both searches and cannot tell them apart by action.
	 */
	public void findEmail(String email){
    	RestClient client = RestClient.sharedClient();
    	Map params = new HashMap<String, String>();
    	params.put("email", email);
    	Map<String, String> hparams = new HashMap<String, String>();
    	hparams.put("username", Session.currentSession().getUsername());
    	hparams.put("apikey", Session.currentSession().getApi_key());
    	client.setHeaders(hparams);
    	client.post(this.getURL()+"/find/email/", params, new RestResponseListener() {
        	
    	    @SuppressWarnings("unchecked")
    		public void processResponse(RCResponse response)
    	    {
    	    	Log.e("****FIND EMAIL", "Status Code: "+response.getStatus_code());
    	    	if(response.getStatus_code() == 200){
                	try{
                    	Log.e("****FIND EMAIL", "JSON Response: "+response.getContent());
                    	ArrayList<User> users = (ArrayList<User>) User.this.fromJson(response.getContent());
                		Intent resultIntent = new Intent();
        	    		resultIntent.setAction(FIND_USER);
        	    		resultIntent.putExtra("users", users);
                	    resultIntent.setPackage(Session.currentSession().getContext().getPackageName());
                	    Session.currentSession().getContext().sendBroadcast(resultIntent);
                	}catch(Exception e)
                	{
                		Log.e("****ERROR", "message: "+e);
                	}
                }
    	    }
    	});
	}
	
	/**
	 * Asks the server to invite the given address. Success broadcasts INVITE_USER with no extras,
	 * and any other status sends nothing; the body is logged but not parsed.
	 */
	public void inviteEmail(String email){
	    	RestClient client = RestClient.sharedClient();
	    	Map params = new HashMap<String, String>();
	    	params.put("email", email);
	    	Map<String, String> hparams = new HashMap<String, String>();
	    	hparams.put("username", Session.currentSession().getUsername());
	    	hparams.put("apikey", Session.currentSession().getApi_key());
	    	client.setHeaders(hparams);
	    	client.post(this.getURL()+"/invite/email/", params, new RestResponseListener() {
	        	
	    	    public void processResponse(RCResponse response)
	    	    {
	    	    	Log.e("****INVITE EMAIL", "Status Code: "+response.getStatus_code());
	    	    	if(response.getStatus_code() == 200){
	                	try{
	                    	Log.e("****INVITE EMAIL", "JSON Response: "+response.getContent());
	                		Intent resultIntent = new Intent();
	        	    		resultIntent.setAction(INVITE_USER);
	                	    resultIntent.setPackage(Session.currentSession().getContext().getPackageName());
	                	    Session.currentSession().getContext().sendBroadcast(resultIntent);
	                	}catch(Exception e)
	                	{
	                		Log.e("****ERROR", "message: "+e);
	                	}
	                }
	    	    }
	    	});
	}
	
	/**
	 * Lists the pending follower requests for this user's id and broadcasts them as
	 * FOLLOWERS_REQUEST_SUCCESS under requests. As with the other list calls, a non-200 reply
	 * sends no broadcast.
	 */
	public void getFollowerRequests(){
    	RestClient client = RestClient.sharedClient();
    	Map params = new HashMap<String, String>();
    	Map<String, String> hparams = new HashMap<String, String>();
    	hparams.put("username", Session.currentSession().getUsername());
    	hparams.put("apikey", Session.currentSession().getApi_key());
    	client.setHeaders(hparams);
    	client.get(this.getURL()+"/"+this.getId()+"/follower-requests/", params, new RestResponseListener() {
        	
    	    @SuppressWarnings("unchecked")
    		public void processResponse(RCResponse response)
    	    {
    	    	Log.e("****FOLLOWER REQUESTS", "Status Code: "+response.getStatus_code());
    	    	if(response.getStatus_code() == 200){
                	try{
                    	Log.e("****FOLLOWER REQUESTS", "JSON Response: "+response.getContent());
                    	ArrayList<User> users = (ArrayList<User>) User.this.fromJson(response.getContent());
                		Intent resultIntent = new Intent();
        	    		resultIntent.setAction(FOLLOWERS_REQUEST_SUCCESS);
        	    		resultIntent.putExtra("requests", users);
                	    resultIntent.setPackage(Session.currentSession().getContext().getPackageName());
                	    Session.currentSession().getContext().sendBroadcast(resultIntent);
                	}catch(Exception e)
                	{
                		Log.e("****ERROR", "message: "+e);
                	}
                }
    	    }
    	});
	}
	
	/**
	 * Follows the user whose inherited id this object holds, using a GET to .../{id}/follow/. A
	 * 200 reply broadcasts USER_FOLLOW with the server's result text and the id. Other codes go to
	 * fail as Login Error, while a 200 body without a result key is only logged.
	 */
	public void follow(){
		final Session session = Session.currentSession();
    	RestClient client = RestClient.sharedClient();
    	Map params = new HashMap<String, String>();
    	Map<String, String> hparams = new HashMap<String, String>();
    	hparams.put("username", Session.currentSession().getUsername());
    	hparams.put("apikey", Session.currentSession().getApi_key());
    	client.setHeaders(hparams);
    	Log.e("****FOLLOW USER", "GET URL: "+this.getURL()+"/"+this.getId()+"/follow/");
    	client.get(this.getURL()+"/"+this.getId()+"/follow/", params, new RestResponseListener() {
        	
    	    
    		public void processResponse(RCResponse response)
    	    {
    	    	Log.e("****FOLLOW USER", "Status Code: "+response.getStatus_code());
    	    	if(response.getStatus_code() == 200){
                	try{
                    	Log.e("****FOLLOW USER", "JSON Response: "+response.getContent());
                		JSONObject jobj = new JSONObject(response.getContent());
                		Log.e("****FOLLOW USER", "Result: "+jobj.getString("result"));
                		Intent resultIntent = new Intent();
        	    		resultIntent.setAction("com.milevo.USER_FOLLOW");
        	    		resultIntent.putExtra("result", jobj.getString("result"));
        	    		// id is this User's inherited field. It is read when the response arrives,
        	    		// not when the request was made, so changing it in between changes the
        	    		// extra.
        	    		resultIntent.putExtra("user_id", id);
                	    resultIntent.setPackage(session.getContext().getPackageName());
                	    session.getContext().sendBroadcast(resultIntent);
                	}catch(Exception e)
                	{
                		Log.e("****ERROR", "message: "+e);
                	}
                }else{
                	User.fail("Login Error");
                }
    	    }
    	});
	}
	
	/**
	 * Mirrors follow on the unfollow path and broadcasts USER_UNFOLLOW with the same result and
	 * user_id extras.
	 */
	public void unfollow(){
		final Session session = Session.currentSession();
    	RestClient client = RestClient.sharedClient();
    	Map params = new HashMap<String, String>();
    	Map<String, String> hparams = new HashMap<String, String>();
    	hparams.put("username", Session.currentSession().getUsername());
    	hparams.put("apikey", Session.currentSession().getApi_key());
    	client.setHeaders(hparams);
    	Log.e("****UNFOLLOW USER", "GET URL: "+this.getURL()+"/"+this.getId()+"/unfollow/");
    	client.get(this.getURL()+"/"+this.getId()+"/unfollow/", params, new RestResponseListener() {
        	
    	    
    		public void processResponse(RCResponse response)
    	    {
    	    	Log.e("****UNFOLLOW USER", "Status Code: "+response.getStatus_code());
    	    	if(response.getStatus_code() == 200){
                	try{
                    	Log.e("****UNFOLLOW USER", "JSON Response: "+response.getContent());
                		JSONObject jobj = new JSONObject(response.getContent());
                		Log.e("****UNFOLLOW USER", "Result: "+jobj.getString("result"));
                		Intent resultIntent = new Intent();
        	    		resultIntent.setAction("com.milevo.USER_UNFOLLOW");
        	    		resultIntent.putExtra("result", jobj.getString("result"));
        	    		resultIntent.putExtra("user_id", id);
                	    resultIntent.setPackage(session.getContext().getPackageName());
                	    session.getContext().sendBroadcast(resultIntent);
                	}catch(Exception e)
                	{
                		Log.e("****ERROR", "message: "+e);
                	}
                }else{
                	User.fail("Login Error");
                }
    	    }
    	});
	}
	
	/**
	 * Accepts this user's follow request through .../{id}/following/accept/ and broadcasts
	 * USER_ACCEPT with the result and id; a non-200 reply goes to fail as Login Error.
	 */
	public void accept(){
		final Session session = Session.currentSession();
    	RestClient client = RestClient.sharedClient();
    	Map params = new HashMap<String, String>();
    	Map<String, String> hparams = new HashMap<String, String>();
    	hparams.put("username", Session.currentSession().getUsername());
    	hparams.put("apikey", Session.currentSession().getApi_key());
    	client.setHeaders(hparams);
    	Log.e("****ACCEPT USER", "GET URL: "+this.getURL()+"/"+this.getId()+"/following/accept/");
    	client.get(this.getURL()+"/"+this.getId()+"/following/accept/", params, new RestResponseListener() {
        	
    	    
    		public void processResponse(RCResponse response)
    	    {
    	    	Log.e("****ACCEPT USER", "Status Code: "+response.getStatus_code());
    	    	if(response.getStatus_code() == 200){
                	try{
                    	Log.e("****ACCEPT USER", "JSON Response: "+response.getContent());
                		JSONObject jobj = new JSONObject(response.getContent());
                		Log.e("****ACCEPT USER", "Result: "+jobj.getString("result"));
                		Intent resultIntent = new Intent();
        	    		resultIntent.setAction(USER_ACCEPT);
        	    		resultIntent.putExtra("result", jobj.getString("result"));
        	    		resultIntent.putExtra("user_id", id);
                	    resultIntent.setPackage(session.getContext().getPackageName());
                	    session.getContext().sendBroadcast(resultIntent);
                	}catch(Exception e)
                	{
                		Log.e("****ERROR", "message: "+e);
                	}
                }else{
                	User.fail("Login Error");
                }
    	    }
    	});
	}
	
	/**
	 * Rejects this user's follow request through .../{id}/following/reject/ and broadcasts
	 * USER_REJECT with the result and id; a non-200 reply goes to fail as Login Error.
	 */
	public void reject(){
		final Session session = Session.currentSession();
    	RestClient client = RestClient.sharedClient();
    	Map params = new HashMap<String, String>();
    	Map<String, String> hparams = new HashMap<String, String>();
    	hparams.put("username", Session.currentSession().getUsername());
    	hparams.put("apikey", Session.currentSession().getApi_key());
    	client.setHeaders(hparams);
    	Log.e("****REJECT USER", "GET URL: "+this.getURL()+"/"+this.getId()+"/following/reject/");
    	client.get(this.getURL()+"/"+this.getId()+"/following/reject/", params, new RestResponseListener() {
        	
    	    
    		public void processResponse(RCResponse response)
    	    {
    	    	Log.e("****REJECT USER", "Status Code: "+response.getStatus_code());
    	    	if(response.getStatus_code() == 200){
                	try{
                    	Log.e("****REJECT USER", "JSON Response: "+response.getContent());
                		JSONObject jobj = new JSONObject(response.getContent());
                		Log.e("****REJECT USER", "Result: "+jobj.getString("result"));
                		Intent resultIntent = new Intent();
        	    		resultIntent.setAction(USER_REJECT);
        	    		resultIntent.putExtra("result", jobj.getString("result"));
        	    		resultIntent.putExtra("user_id", id);
                	    resultIntent.setPackage(session.getContext().getPackageName());
                	    session.getContext().sendBroadcast(resultIntent);
                	}catch(Exception e)
                	{
                		Log.e("****ERROR", "message: "+e);
                	}
                }else{
                	User.fail("Login Error");
                }
    	    }
    	});
	}
	
	/**
	 * Writes one string to the private preferences store using commit, which writes synchronously
	 * on the calling thread. As a side effect, it reassigns the static user_prefs to that store.
	 */
	private void setPref(String key, String value, Context context){
		user_prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = user_prefs.edit();
		mEditor.putString(key, value).commit();
	}
	
	/**
	 * Shared failure report: sends USER_FAIL with the message extra to the app's own package. Like
	 * the success paths, it needs Session.currentSession() to have a context.
	 */
	public static void fail(String error_message){
		Intent resultIntent = new Intent();
		resultIntent.setAction(USER_FAIL);
		resultIntent.putExtra("message", error_message);
		resultIntent.setPackage(Session.currentSession().getContext().getPackageName());
		Session.currentSession().getContext().sendBroadcast(resultIntent);
	}
	
	/**
	 * Loads a user from an id given as text. Integer.parseInt throws NumberFormatException for a
	 * value such as abc or an empty string before any request is made; after that, the inherited
	 * fetch produces the result.
	 */
	public static User fetch(String value){
		return (User) fetch(User.class, Integer.parseInt(value));
	}
	
	/**
	 * Builds the field map from the inherited one. The attachment object is never sent as a field,
	 * image is dropped while a new image file is set, and dob is replaced by a yyyy-MM-dd string
	 * or left out when null.
	 */
	public Map toMap(){
		Map values = super.toMap();
		values.remove("image_file");
		if(this.image_file != null){
			values.remove("image");
		}
		// SimpleDateFormat uses the device's default time zone, so the day written is dob's
		// calendar day in local time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		values.remove("dob");
		if(dob != null){
			values.put("dob", sdf.format(dob));
		}
		return values;
	}
	
	/**
	 * Puts any image and audio files on the shared client as attachments under the image and
	 * audio_profile keys, then runs the inherited save. The map is set before the inherited save
	 * is called; when neither file is set, an empty map is passed.
	 */
	public void save(){
		HashMap<String, RCAttachement> attachment = new HashMap<String, RCAttachement>();
		RestClient client = RestClient.sharedClient();
		if (this.image_file != null){
			attachment.put("image", this.getImage_file());
		}
		if (this.audio_file != null){
			attachment.put("audio_profile", this.getAudio_file());
		}
		client.setAttachements(attachment);
		super.save();
	}
	
}
