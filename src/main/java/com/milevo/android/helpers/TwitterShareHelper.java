package com.milevo.android.helpers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.milevo.android.models.Post;
import com.milevo.android.models.Session;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Drives the Twitter OAuth flow with twitter4j: a request token is fetched, the browser is sent to
 * approve it, the callback intent is parsed, and the resulting access token is stored in
 * preferences for later logins.
 */
public class TwitterShareHelper {

	/**
	 * The browser returns to the app on this URI after approval, and dealWithTwitterResponse
	 * matches incoming intents by prefix against it, so both must stay in step.
	 */
	private static final String CALLBACK_URL = "tweet-to-twitter-milevo-01-android:///";
	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	private static final String TAG = "***TWITTER SHARE";
	/** Stored a Boolean that records if a session is logged or not */
	private Boolean isLoggedIn = false;
	/** Twitter Object Pointer */
	private Twitter mTwitter;
	/** SharedPreferences Object Pointer */
	private SharedPreferences mPrefs;
	/** Token to authenticate the application */
	private RequestToken mReqToken;
	/**
	 * These keys are written by saveAccessToken and read back by loginAuthorisedUser; renaming one
	 * side stops stored tokens from being restored.
	 */
	private static final String PREF_ACCESS_TOKEN = "accessToken";
	private static final String PREF_ACCESS_TOKEN_SECRET = "accessTokenSecret";

	public void connect() {
	}

	public void postMessage(Post post) {
	}

	/**
	 * * After Authorisation, URL has an attachment of oauth_token and the
	 * oauth_verifier is attached to it
	 */
	private void dealWithTwitterResponse(Intent intent) {
		Uri uri = intent.getData();

		// Intents with no data, or data from any other URI, are ignored.
		if (uri != null
				&& uri.toString().startsWith(
						TwitterShareHelper.CALLBACK_URL)) {

			Log.e(TAG, "Intent Arrived: " + uri.toString());

			// Either parameter is null if absent from the callback URI; only the verifier takes
			// part in the exchange, against the stored mReqToken.
			String oauthToken = uri
					.getQueryParameter("oauth_token");
			String oauthVerifier = uri
					.getQueryParameter("oauth_verifier");

			authoriseNewUser(oauthToken, oauthVerifier);
		}
	}

	/**
	 * Authorised user and extract the access tokens and store them to the
	 * preference
	 * */
	private void authoriseNewUser(final String oauthToken,
			final String oauthVerifier) {
		// Create a thread and do work on another thread
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread because the token exchange is a network call, which
				// Android refuses on the UI thread.
				try {
					// Check if request token is not null
					if (mReqToken != null) {
						AccessToken at = mTwitter.getOAuthAccessToken(
								mReqToken, oauthVerifier);
						mTwitter.setOAuthAccessToken(at);
						saveAccessToken(at);
					}

				} catch (TwitterException e) {
					// A toast needs a looper, which this thread lacks, so it is shown from the main one.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Session.currentSession().getContext(),
									"Twitter auth error x01" + ", try again later",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
		thread.start();
	}

	/**
	 * Save the authorised user in the preference
	 * 
	 * @param at
	 *            AccessToken Object which contains the access tokens of user.
	 *            The tokens are stored in the preference
	 * */

	private void saveAccessToken(AccessToken at) {
		String token = at.getToken();
		String secret = at.getTokenSecret();
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(PREF_ACCESS_TOKEN, token);
		editor.putString(PREF_ACCESS_TOKEN_SECRET, secret);
		editor.commit(); // save changes

	}

	// On the first log in, the application has request the user to allow the
	// application for twitter service
	private void loginNewUser() {
		// Try to create a thread and perform action on it
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Request App Authentication
					Log.e(TAG, "Request App Authentication");
					// Kept in the field because the later access-token exchange needs this same
					// request token.
					mReqToken = mTwitter
							.getOAuthRequestToken(CALLBACK_URL);
					Session.currentSession()
							.getContext()
							.startActivity(
									new Intent(Intent.ACTION_VIEW, Uri
											.parse(mReqToken
													.getAuthenticationURL())));

				} catch (TwitterException e) {

				}
			}
		});
		thread.start();
	}

	// After the first login, restore the stored access tokens
	private void loginAuthorisedUser() {
		// Relies on saveAccessToken having stored both values on an earlier login.
		isLoggedIn = true;
		String token = mPrefs.getString(PREF_ACCESS_TOKEN, null);
		String secret = mPrefs.getString(PREF_ACCESS_TOKEN_SECRET, null);

		AccessToken at = new AccessToken(token, secret);

		mTwitter.setOAuthAccessToken(at);

	}

}
