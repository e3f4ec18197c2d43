/*
 * Holds one post's fields and sends its network calls to the REST API under /api/v2/posts. Results
 * come back as broadcast intents, not return values. Each request method puts the current
 * session's username and API key into the shared RestClient's headers, sends the request and
 * returns at once. Later the listener callback checks for status 200, parses the body with
 * fromJson (or JSONObject), and broadcasts an intent limited to the app's own package. Instance
 * calls such as wink, delete and milevo build their path from getId(), so the post must carry a
 * server id first. Only save also sets file attachments on the shared client.
 */
package com.milevo.android.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.milevo.android.helpers.Shares;
import com.vellevan.restclient.RCAttachement;
import com.vellevan.restclient.RCResponse;
import com.vellevan.restclient.RestClient;
import com.vellevan.restclient.RestResponseListener;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Post extends DataObject{
	/**
	 * Receivers match these action strings exactly, so a listener must use these constants rather
	 * than retyped literals.
	 */
	public static final String LIST_SUCCESSFUL = "com.milevo.post.list.successful";
	public static final String LIST_FAILED = "com.milevo.post.list.failed";
	public static final String SAVE_SUCCESSFUL = "com.milevo.post.save.successful" ;
	public static final String SAVE_FAILED = "com.milevo.post.save.failed" ;
	public static final String FETCH_SUCCESSFUL = "com.milevo.post.fetch.successful" ;
	public static final String FETCH_FAILED = "com.milevo.post.fatch.failed" ;
	public static final String SEEN_SUCCESSFUL = "com.milevo.post.seen.successful" ;
	public static final String SEEN_FAILED = "com.milevo.post.seen.failed" ;
	public static final String GET_WINK_LIST = "com.milevo.post.GET_WINK_LIST" ;

	
	public static final String PREFERENCE_KEY = "PostPreferences";
	/**
	 * Static, so it is shared by every Post; setPref replaces it with the preferences instance
	 * each time it runs.
	 */
	public static SharedPreferences post_prefs;
	
	
	private static final String TAG = Post.class.getSimpleName();

	private String friends_only;
	private String type;
	private String video;
	private String image;
	private String message;
	private String created;
	private String comments;
	/**
	 * Starts as "0", so a post that has never loaded its views still reports a count instead of
	 * null.
	 */
	private String views = "0";
	private String winks;
	private String winked_at;
	/**
	 * Starts as an empty set rather than null, but setShares can replace it with null.
	 */
	private EnumSet<Shares>shares = EnumSet.noneOf(Shares.class);
	private String username;
	private String user_image;
	private String user_id;
	/**
	 * The transient attachments stay out of serialized copies of the post, such as the one
	 * saveSuccessful puts into its broadcast. toMap also strips them from the request parameters.
	 */
	private transient RCAttachement image_file;
	private transient RCAttachement video_file;
	private ArrayList comments_list;
	private String expires;
	private String expires_in;
	private String share_milevo;
	
	
	public Post(){
		
	}
	
	public RCAttachement getImage_file() {
		return image_file;
	}


	public void setImage_file(RCAttachement image) {
		this.image_file = image;
		
	}

	/**
	 * Wraps the raw bytes under the given file name; save later sends them under the "image" key.
	 */
	public void setImage_file(String fileName, byte[] bytes) {
		this.image_file = new RCAttachement(fileName, bytes);
		
	}

	public RCAttachement getVideo_file() {
		return video_file;
	}


	public void setVideo_file(RCAttachement video_file) {
		this.video_file = video_file;
	}
	
	public void setVideo_file(String fileName, byte[] bytes) {
		this.video_file = new RCAttachement(fileName, bytes);
		
	}
	
	public ArrayList getComments_list() {
		return comments_list;
	}


	public void setComments_list(ArrayList comments_list) {
		this.comments_list = comments_list;
	}

	public String getExpires() {
		return expires;
	}


	public void setExpires(String expires) {
		this.expires = expires;
	}


	public String getShare_milevo() {
		return share_milevo;
	}


	public void setShare_milevo(String share_milevo) {
		this.share_milevo = share_milevo;
	}


	@Override
	protected void saveSuccessful() {
		Intent i = new Intent();
		i.setAction(Post.SAVE_SUCCESSFUL);
		i.setPackage(Session.currentSession().getContext().getPackageName());
		// The whole post goes into the broadcast, so receivers see the id and image that save's
		// callback set just before.
		i.putExtra("post_detail",this);
		Session.currentSession().getContext().sendBroadcast(i);
		
	}

	@Override
	protected void saveFailed() {
		Intent i = new Intent();
		i.setAction(Post.SAVE_FAILED);
		i.setPackage(Session.currentSession().getContext().getPackageName());
		Session.currentSession().getContext().sendBroadcast(i);
	}

	@Override
	protected void fetchSuccessful() {
		Intent i = new Intent();
		i.setAction(Post.FETCH_SUCCESSFUL);
		i.setPackage(Session.currentSession().getContext().getPackageName());
		i.putExtra("post_detail",this);
		Session.currentSession().getContext().sendBroadcast(i);
		
	}

	@Override
	protected void fetchFailed() {
		// Unlike the other failure hooks, this one also logs before broadcasting.
		Log.e("****POST", "Fetch Failed ");
		Intent i = new Intent();
		i.setAction(Post.FETCH_FAILED);
		i.setPackage(Session.currentSession().getContext().getPackageName());
		Session.currentSession().getContext().sendBroadcast(i);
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

	public String getExpires_in() {
		return expires_in;
	}


	public void setExpires_in(String expires_in) {
		// Each call logs the value before storing it.
		Log.e("****POST", "Expires: " + expires_in);
		this.expires_in = expires_in;
	}


	public String getFriends_only() {
		return friends_only;
	}

	public void setFriends_only(String friends_only) {
		this.friends_only = friends_only;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getViews() {
		return views;
	}

	public void setViews(String views) {
		this.views = views;
	}

	public String getWinks() {
		return winks;
	}

	public void setWinks(String winks) {
		this.winks = winks;
	}

	public String getWinked_at() {
		return winked_at;
	}

	public void setWinked_at(String winked_at) {
		this.winked_at = winked_at;
	}

	public EnumSet<Shares> getShares() {
		return shares;
	}

	public void setShares(EnumSet<Shares> shares) {
		this.shares = shares;
	}

	private void setPref(String name, String value, Context context){
		// Commits synchronously, so the value is on disk before the method returns.
		post_prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = post_prefs.edit();
		mEditor.putString(name, value);
		mEditor.commit();
	}
	
	@Override
	public String getURL() {
		return "/api/v2/posts";
	}

	/**
	 * Offset and limit are passed through as strings without checks.
	 */
	public static void getWorldFeed(String offset, String limit){
		// This fresh Post serves only as the parser for the response. It is final so the anonymous
		// listener can use it.
		final Post post = new Post();
		RestClient client = RestClient.sharedClient();
		Map params = new HashMap();
		params.put("offset",offset);
		params.put("limit", limit);
		Map headers = new HashMap();
		headers.put("username", Session.currentSession().getUsername());
		headers.put("apikey", Session.currentSession().getApi_key());
		// The headers go on the shared client instance, so they must be set before the request on
		// every call.
		client.setHeaders(headers);
		client.get(post.getURL()+"/world/",params,new RestResponseListener(){

			public void processResponse(RCResponse response) {
				try{
					Log.e("****WORLD FEED", "Status Code: " + response.getStatus_code());					
					// Any status other than 200 sends no broadcast, so receivers get no failure
					// signal from these feed calls.
					if (response.getStatus_code() == 200){
						try{
							Log.e("****WORLD FEED", "JSON Response: " + response.getContent());
							// fromJson returns an ArrayList, which putExtra accepts as a
							// Serializable extra.
							ArrayList feed = post.fromJson(response.getContent());
							Intent i = new Intent();
							i.setAction("com.milevo.FEED_WORLD");
							i.setPackage(Session.currentSession().getContext().getPackageName());
							i.putExtra("feed_world", feed);
							Session.currentSession().getContext().sendBroadcast(i);
						} catch (Exception e){
							Log.e("****ERROR","message: " + e);
						}					
					}					
				} catch (Exception e){
					e.printStackTrace();					
				}		
			}			
		});
	}
	
	/**
	 * Works like getWorldFeed, but requests the /feed/ path and broadcasts under its own action
	 * and extra key.
	 */
	public static void getFriendsFeed(String offset, String limit){
		final Post post = new Post();
		RestClient client = RestClient.sharedClient();
		Map params = new HashMap();
		params.put("offset",offset);
		params.put("limit", limit);
		Map headers = new HashMap();
		headers.put("username", Session.currentSession().getUsername());
		headers.put("apikey", Session.currentSession().getApi_key());
		client.setHeaders(headers);
		client.get(post.getURL()+"/feed/",params,new RestResponseListener(){

			public void processResponse(RCResponse response) {
				try{
					Log.e("****FRIENDS FEED", "Status Code: " + response.getStatus_code());					
					if (response.getStatus_code() == 200){
						try{
							Log.e("****FRIENDS FEED", "JSON Response: " + response.getContent());
							ArrayList feed = post.fromJson(response.getContent());
							Intent i = new Intent();
							i.setAction("com.milevo.FEED_FRIENDS");
							i.setPackage(Session.currentSession().getContext().getPackageName());
							i.putExtra("feed_friends", feed);
							Session.currentSession().getContext().sendBroadcast(i);
						} catch (Exception e){
							Log.e("****ERROR","message: " + e);
						}					
					}					
				} catch (Exception e){
					e.printStackTrace();					
				}		
			}			
		});
	}
	
	/**
	 * No paging parameters are sent; the user id goes straight into the path, for example
	 * /api/v2/posts/user/7/.
	 */
	public static void getUserFeed(String user_id){
		final Post post = new Post();
		RestClient client = RestClient.sharedClient();
		Map params = new HashMap();
		Map headers = new HashMap();
		headers.put("username", Session.currentSession().getUsername());
		headers.put("apikey", Session.currentSession().getApi_key());
		client.setHeaders(headers);
		client.get(post.getURL()+"/user/"+ user_id +"/",params,new RestResponseListener(){

			public void processResponse(RCResponse response) {
				try{
					Log.e("****USER FEED", "Status Code: " + response.getStatus_code());					
					if (response.getStatus_code() == 200){
						try{
							Log.e("****USER FEED", "JSON Response: " + response.getContent());
							ArrayList feed = post.fromJson(response.getContent());
							Intent i = new Intent();
							i.setAction("com.milevo.FEED_USER");
							i.setPackage(Session.currentSession().getContext().getPackageName());
							i.putExtra("feed_user", feed);
							Session.currentSession().getContext().sendBroadcast(i);
						} catch (Exception e){
							Log.e("****ERROR","message: " + e);
						}					
					}					
				} catch (Exception e){
					e.printStackTrace();					
				}		
			}			
		});
	}

	/**
	 * Parses the response into this same post, then broadcasts whatever getViews holds after the
	 * parse.
	 */
	public void getPostViews(){
		final Post post = this;
		RestClient client = RestClient.sharedClient();
		Map params = new HashMap();
		Map headers = new HashMap();
		headers.put("username", Session.currentSession().getUsername());
		headers.put("apikey", Session.currentSession().getApi_key());
		client.setHeaders(headers);
		client.get(post.getURL() +"/"+ post.getId() +"/view/" ,params,new RestResponseListener(){

			public void processResponse(RCResponse response) {
				Log.e("****POST VIEWS", "Status Code: " + response.getStatus_code());
				if (response.getStatus_code() == 200){
					try{
						Log.e("****POST VIEWS", "JSON Response: " + response.getContent());
						post.fromJson(response.getContent());
						Intent i = new Intent();
						i.setAction("com.milevo.GET_VIEWS");
						i.setPackage(Session.currentSession().getContext().getPackageName());
						i.putExtra("views", post.getViews());
						Session.currentSession().getContext().sendBroadcast(i);
					} catch (Exception e){
						Log.e("****ERROR","message: " + e);
					}
				}	
			}			
		});
	}
	
	public void getWinkList(){
		final Post post = this;
		// The wink list is parsed with a User instance, so the broadcast list is built by User's
		// fromJson and not Post's.
		final User user = new User();
		RestClient client = RestClient.sharedClient();
		Map params = new HashMap();
		Map headers = new HashMap();
		headers.put("username", Session.currentSession().getUsername());
		headers.put("apikey", Session.currentSession().getApi_key());
		client.setHeaders(headers);
		client.get(post.getURL() +"/"+ post.getId() +"/winks/" ,params,new RestResponseListener(){

			public void processResponse(RCResponse response) {
				Log.e("****WINK LIST", "Status Code: " + response.getStatus_code());
				if (response.getStatus_code() == 200){
					try{
						Log.e("****WINK LIST", "JSON Response: " + response.getContent());
						ArrayList wink_list = user.fromJson(response.getContent());
						Intent i = new Intent();
						i.setAction(Post.GET_WINK_LIST);
						i.setPackage(Session.currentSession().getContext().getPackageName());
						i.putExtra("winks", wink_list);
						Session.currentSession().getContext().sendBroadcast(i);
					} catch (Exception e){
						Log.e("****ERROR","message: " + e);
					}
				}	
			}			
		});
	}

	/**
	 * Sends a POST with an empty body to /api/v2/posts/{id}/wink/, then broadcasts winked_at as
	 * read from this post after parsing.
	 */
	public void wink(){
		final Post post = this;
		RestClient client = RestClient.sharedClient();
		Map params = new HashMap();
		Map headers = new HashMap();
		headers.put("username", Session.currentSession().getUsername());
		headers.put("apikey", Session.currentSession().getApi_key());
		client.setHeaders(headers);
		client.post(post.getURL() +"/"+ post.getId() +"/wink/" ,params,new RestResponseListener(){

			public void processResponse(RCResponse response) {
				Log.e("****WINK", "Status Code: " + response.getStatus_code());
				if (response.getStatus_code() == 200){
					try{
						Log.e("****WINK FEED", "JSON Response: " + response.getContent());
						post.fromJson(response.getContent());
						Intent i = new Intent();
						i.setAction("com.milevo.WINK");
						i.setPackage(Session.currentSession().getContext().getPackageName());
						i.putExtra("winked_at", post.getWinked_at());
						Session.currentSession().getContext().sendBroadcast(i);
					} catch (Exception e){
						Log.e("****ERROR","message: " + e);
					}
				}	
			}			
		});
	}

	/**
	 * The same as wink except for the /unwink/ path and the action name.
	 */
	public void unwink(){
		final Post post = this;
		RestClient client = RestClient.sharedClient();
		Map params = new HashMap();
		Map headers = new HashMap();
		headers.put("username", Session.currentSession().getUsername());
		headers.put("apikey", Session.currentSession().getApi_key());
		client.setHeaders(headers);
		client.post(post.getURL() +"/"+ post.getId() +"/unwink/" ,params,new RestResponseListener(){

			public void processResponse(RCResponse response) {
				Log.e("****UNWINK", "Status Code: " + response.getStatus_code());
				if (response.getStatus_code() == 200){
					try{
						Log.e("****UNWINK FEED", "JSON Response: " + response.getContent());
						post.fromJson(response.getContent());
						Intent i = new Intent();
						i.setAction("com.milevo.UNWINK");
						i.setPackage(Session.currentSession().getContext().getPackageName());
						i.putExtra("winked_at", post.getWinked_at());
						Session.currentSession().getContext().sendBroadcast(i);
					} catch (Exception e){
						Log.e("****ERROR","message: " + e);
					}
				}	
			}			
		});
	}
	
	/**
	 * The expiry goes as the "expires" form parameter to /api/v2/posts/{id}/expires/.
	 */
	public void milevo(final String expires){
		final Post post = this;
		// The session is captured when the call is made, and the callback uses that same session's
		// context.
		final Session session = Session.currentSession();
		RestClient client = RestClient.sharedClient();
		Map params = new HashMap();
		Map headers = new HashMap();
		params.put("expires", expires);
		headers.put("username", Session.currentSession().getUsername());
		headers.put("apikey", Session.currentSession().getApi_key());
		client.setHeaders(headers);
		Log.e("****MILEVO POST", "Post ID: " + post.getId());
		Log.e("****MILEVO POST", "Expires: " + expires);
		client.post(post.getURL() +"/" + post.getId() + "/expires/" ,params,new RestResponseListener(){

			public void processResponse(RCResponse response) {
				Log.e("****MILEVO POST", "Status Code: " + response.getStatus_code());
				int status_code = response.getStatus_code();
				try{
					if (status_code == 200){
						try{
							Log.e("****MILEVO POST", "JSON Response: " + response.getContent());
							post.fromJson(response.getContent());
							Intent i = new Intent();
							i.setAction("com.milevo.SET_EXPIRES");
							i.setPackage(session.getContext().getPackageName());
							// Compares with the literal text "null", not a null reference; a null
							// expires argument would throw here, and the catch below would swallow
							// it.
							if (expires.equals("null")){
								// With "null" the broadcast says "null" and does not use
								// expires_in from the response.
								i.putExtra("post_expires", "null");								
							} else {
								i.putExtra("post_expires", post.getExpires_in());
							}
							// The updated post itself also travels in the broadcast under "post".
							i.putExtra("post", post);
							session.getContext().sendBroadcast(i);
						} catch (Exception e){
							// Do Nothing
						}			
					}	
				} catch (Exception e){
					// Do Nothing
				}
			}			
		});
	}
	
	/**
	 * Uses a GET request on the /delete/ path; only status 200 leads to a broadcast.
	 */
	public void delete(){
		final Post post = this;
		RestClient client = RestClient.sharedClient();
		Map params = new HashMap();
		Map headers = new HashMap();
		headers.put("username", Session.currentSession().getUsername());
		headers.put("apikey", Session.currentSession().getApi_key());
		client.setHeaders(headers);
		Log.e("****DELETE", "URL: " + post.getURL() +"/" + post.getId() + "/delete/");
		client.get(post.getURL() +"/" + post.getId() + "/delete/" ,params,new RestResponseListener(){

			public void processResponse(RCResponse response) {
				Log.e("****DELETE", "Status Code: " + response.getStatus_code());
				if (response.getStatus_code() == 200){
					try{
						Log.e("****DELETE", "JSON Response: " + response.getContent());
						// getString throws if "deleted" is missing, so such a response is logged
						// by the catch and not broadcast.
						JSONObject json = new JSONObject(response.getContent());
						Log.e("****FOLLOW USER","Result: " + json.getString("deleted"));						
						Intent i = new Intent();
						i.setAction("com.milevo.DELETE");
						i.setPackage(Session.currentSession().getContext().getPackageName());
						i.putExtra("deleted", json.getString("deleted"));
						Session.currentSession().getContext().sendBroadcast(i);
					} catch (Exception e){
						Log.e("****ERROR","message: " + e);
					}
				}
			}			
		});
	}


	/**
	 * Integer.parseInt throws NumberFormatException when post_id is not a decimal integer, for
	 * example "abc" or null.
	 */
	public static Post fetch(String post_id) {
		return (Post) DataObject.fetch(Post.class, Integer.parseInt(post_id));
	}

	/**
	 * Takes the last path segment as the id: a URI ending in /posts/42 fetches post 42.
	 */
	public static Post fetchFromURI(Uri post_uri) {
		return Post.fetch(post_uri.getLastPathSegment());
	}
	
	/**
	 * Builds the form parameters that save sends, starting from the superclass map of fields.
	 */
	public Map toMap(){
		Map map = super.toMap();
		
		// The attachment objects are sent as files by save, not as form values.
		map.remove("image_file");
		map.remove("video_file");
		
		// When a new file is attached, the URL field of the same name is removed, so "image" or
		// "video" in the request is only the uploaded file.
		if (image_file != null){
			
			map.remove("image");
		}
		if (video_file != null){
			
			map.remove("video");
		}
		
		return map;
	}

	public void save(){
		final Post post = this;	
		// Keys "image" and "video" match the entries toMap removes, so each name appears once in
		// the request.
		HashMap attachements = new HashMap();
		RestClient client = RestClient.sharedClient();
		if (image_file != null){
			attachements.put("image", this.getImage_file());
		}
		if(video_file != null){
			attachements.put("video", this.getVideo_file());
		}
		// Set on the shared client before the post call, even when the map is empty.
		client.setAttachements(attachements);
		
		Map headers = new HashMap();
		headers.put("username", Session.currentSession().getUsername());
		headers.put("apikey", Session.currentSession().getApi_key());
		client.setHeaders(headers);

		Map params = post.toMap();
		String url = post.getURL() + "/";
		// With no id the post is created at /api/v2/posts/; with id 17 it goes to
		// /api/v2/posts/17/ instead.
		if (post.id != null){
			url += post.id + "/";
		}		
		client.post(url, params, new RestResponseListener(){

			public void processResponse(RCResponse response) {
				// Only 200 counts as success; any other status logs the body and sends
				// SAVE_FAILED.
				if (response.getStatus_code()  == 200){
					try {
						JSONObject json = new JSONObject(response.getContent());
						// optString does not throw on missing keys, so a reply without them still
						// reaches saveSuccessful.
						post.setId(json.optString("id"));
						post.setImage(json.optString("image"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					post.saveSuccessful();
				} else {
					Log.e(Post.TAG, response.getContent());
					post.saveFailed();
				}	
			}
			
		});
	}

	public String createShareURL() {
		return RestClient.baseURL().replace("api.", "secure.")  + "/posts/" + this.id;
	}
	
	/**
	 * The base keeps its scheme, and image is appended with no separator added.
	 */
	public String createImageURL() {
		return  RestClient.baseURL() + this.image;
	}
	
	
	
}
