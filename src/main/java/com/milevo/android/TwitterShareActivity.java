/*
 * Posts a shared Post to Twitter through twitter4j OAuth and then continues a chain of share
 * screens. onCreate reads the post from the post_detail extra and configures the client. If an
 * access token is stored in the twitterPrefs preferences, it reuses that token and tweets at once.
 * Otherwise a background thread fetches a request token and opens the browser authentication page.
 * The browser returns to the callback URL through onCreate or onNewIntent, where the verifier is
 * exchanged for an access token that is saved and used to tweet. finish is overridden so that each
 * call to it starts the follow-on share screen and the posts screen.
 */
package com.milevo.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.milevo.android.helpers.AppPreferences;
import com.milevo.android.helpers.Shares;
import com.milevo.android.models.Post;
import com.milevo.android.models.Session;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterShareActivity extends Activity {
    
	private final static String TAG = "com.milevo.android.TwitterShareActivity";
	/**
	 * Passed when requesting the request token, and matched as a prefix in dealWithTwitterResponse
	 * to recognize the browser's return from authentication.
	 */
	private final static String CALLBACK_URL = "tweet-to-twitter-milevo-01-android:///";
	private Twitter mTwitter;
	/**
	 * Written by the loginNewUser thread and read by authoriseNewUser; if it is still null when
	 * the callback is handled, the exchange is skipped and the activity just finishes.
	 */
	private RequestToken mReqToken;
	private SharedPreferences mPrefs;
	
	/**
	 * Post to share, or null when no post_detail extra was given; in that case both login paths
	 * finish without tweeting.
	 */
	private Post p;
	
	/**
	 * Preference keys; whether the accessToken key exists decides between the repeat-user and
	 * new-user paths in onCreate.
	 */
	private static final String 
		PREF_ACCESS_TOKEN = "accessToken",
		PREF_ACCESS_TOKEN_SECRET = "accessTokenSecret";
	
	// Constants
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	private Boolean 
		isLoggedIn = false;
	
	private String
	   TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY",
       TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_share);
        p = (Post) getIntent().getSerializableExtra("post_detail");	        
        mPrefs = getSharedPreferences("twitterPrefs", MODE_PRIVATE);
        Log.e(TAG, "Got Preferences");
        mTwitter = new TwitterFactory().getInstance();
        Log.e(TAG, "Got Twitter4j");
        // Consumer credentials are set before either login path runs, because the request-token,
        // access-token and stored-token calls all depend on them.
        mTwitter.setOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
        Log.e(TAG, "Inflated Twitter4j");
        
        if(mPrefs.contains(PREF_ACCESS_TOKEN)){
        	if (!isLoggedIn){
        		Log.e(TAG, "Repeat User");
        		loginAuthorisedUser();
        	}
        } else {
        	Log.e(TAG, "New User");
        	loginNewUser();
        }
        // Also handled on the launch intent, in case the callback URI starts a fresh instance
        // instead of reaching onNewIntent.
        dealWithTwitterResponse(getIntent());		        
    }
    
    @Override
    protected void onStop() {
	    super.onStop();
	}
    
    @Override
    protected void onStart() {
	    super.onStart();
	}

    @Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    Log.e(TAG, "New Intent Arrived");
	    dealWithTwitterResponse(intent);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    }

	private void dealWithTwitterResponse(Intent intent){
	
		Uri uri = intent.getData();
		// Only callback URIs continue; for example a data URI of the form
		// callback?oauth_token=a&oauth_verifier=b yields token a and verifier b, while any other
		// data is ignored.
		if(uri != null && uri.toString().startsWith(CALLBACK_URL)){
			Log.e(TAG, "Intent Arrived: " + uri.toString());
				
			String oauthToken = uri.getQueryParameter("oauth_token");
			String oauthVerifier = uri.getQueryParameter("oauth_verifier");
		
			authoriseNewUser(oauthToken, oauthVerifier);
		}
	}

	private void authoriseNewUser(final String oauthToken, final String oauthVerifier){
	
		// The exchange is a blocking network call, so it runs on a worker thread; the error Toast
		// is posted back to the UI thread.
		Thread thread = new Thread(new Runnable(){
			@Override
		    public void run() {
				try {
		    		if (mReqToken != null){
		    			AccessToken at = mTwitter.getOAuthAccessToken(mReqToken, oauthVerifier);
		    			mTwitter.setOAuthAccessToken(at);		    		
		    			// Saved before tweeting, so the next launch takes the repeat-user path
		    			// even if the tweet fails.
		    			saveAccessToken(at);
		    			
		    			if(p != null){
		    				tweetMessage();
		    			} else {
		        		    finish();
		        		}
		    		} else {
	        		    finish();
		    		}
				} catch(TwitterException e){
					// Toasts must be shown from the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TwitterShareActivity.this, "Twitter auth error x01, try again later", Toast.LENGTH_SHORT).show();
						}
					});
				}
		    }
		});
		thread.start();
	}

	private void saveAccessToken(AccessToken at){
	    
	    String token = at.getToken();
	    String secret = at.getTokenSecret();
	    SharedPreferences.Editor editor = mPrefs.edit();
	    editor.putString(PREF_ACCESS_TOKEN, token);
	    editor.putString(PREF_ACCESS_TOKEN_SECRET, secret);
	    // commit writes synchronously, which is acceptable here because it runs on the worker
	    // thread.
	    editor.commit();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	}

	private void loginNewUser(){
	    
	    
	    Thread thread = new Thread(new Runnable(){
		
	    	@Override
	        public void run() {
		
	    		try {
		    		Log.e(TAG, "Request App Authentication");
		    		// The request token is kept in the field before the browser opens, so the
		    		// later callback can complete the exchange.
		    		mReqToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
		    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mReqToken.getAuthenticationURL())));
	    		} catch(TwitterException e){
	    			// No authentication page: say so and go on with the share chain
	    			runOnUiThread(new Runnable() {
	    				@Override
	    				public void run() {
	    					Toast.makeText(TwitterShareActivity.this, "Twitter auth error x01, try again later", Toast.LENGTH_SHORT).show();
	    				}
	    			});
	    			// Failure ends through the overridden finish, which still launches the
	    			// follow-on screens.
	    			finish();
	    		}
	    	}
	    });
	    thread.start();
	}

	
	/**
	 * Uses the stored token and secret without contacting Twitter first; a token that no longer
	 * works only shows up as a sharing error when tweeting.
	 */
	private void loginAuthorisedUser(){
	    
	    isLoggedIn = true;
	    String token = mPrefs.getString(PREF_ACCESS_TOKEN, null);
	    String secret = mPrefs.getString(PREF_ACCESS_TOKEN_SECRET, null);
	    AccessToken a = new AccessToken(token, secret);
	    mTwitter.setOAuthAccessToken(a);
	    
	    if(p != null){
	    	tweetMessage();
	    } else {
		    finish();
	    }
	}
	
	private void tweetMessage() {
		
		new AppPreferences(Session.currentSession().getContext());
		
		p.createImageURL();
        
        String sharePostLink = p.createShareURL();
        String txt = "Check out this Post I made on MileVo! ";
        
        // A non-empty post message replaces the default sentence; for example message Hi and link
        // L produce the tweet "Hi L".
        if(!p.getMessage().equals(""))
        	txt = p.getMessage(); 

        	final String tweet = txt + " " + sharePostLink;	

		Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    // Success and TwitterException both end with finish, so the share chain
                    // continues even when the tweet fails.
                    mTwitter.updateStatus(tweet);
                    finish();
                } catch(TwitterException e){
                	Log.e(TAG, "Sharing Error: " + e);
                	finish();
                }
            }
        });

        thread.start();
		
	}



    @Override
    public void finish() {
        Log.e(TAG, "Finish! ");
        // Re-reads the post from the intent into a local that shadows the field; for each share
        // entry equal to GOOGLE_PLUS it starts GooglePlusShareActivity with that post, and other
        // share types are passed over here.
        Post p = (Post) getIntent().getSerializableExtra("post_detail");
        if(p != null) {
            for(Shares s : p.getShares()) {          
                switch(s) {
                case GOOGLE_PLUS:{
                    Log.e("****SHARE", "Google");
                    Thread thread_google = new Thread(new Runnable(){
                        @Override
                        public void run() {
                            Intent google_plus_share = new Intent(getApplicationContext(), GooglePlusShareActivity.class);
                            google_plus_share.putExtra("post_detail", p).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            Session.currentSession().getContext().startActivity(google_plus_share);
                        }
                    });
                    thread_google.start();
                    break;
                }
                default: {
                    break;
                }
                }
            }
        }
        
        // always return to the main activity when done
        Intent intent = new Intent(getApplicationContext(), PostsActivity.class);
        // NEW_TASK is needed because the start goes through the session's context rather than this
        // activity, and NO_HISTORY keeps the posts screen out of the back stack once it is left.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Session.currentSession().getContext().startActivity(intent);
        
        // The follow-on screens are started before this activity closes.
        super.finish();
    }
    
}
