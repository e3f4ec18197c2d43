/*
 * Shows the app's account settings, lets the user change them through dialogs, and writes each
 * change back both to the shared app session and to a saved Setting record. The preference fields
 * are copied from the current session when the activity is built, and onCreate displays them with
 * icons and labels tinted in the theme color. Each row either opens another activity or shows a
 * dialog fragment seeded with the current value through a Bundle. A chosen value comes back
 * through onPositiveClick, which updates the matching field and session value, dismisses the
 * dialog and saves every field together. Alongside this the activity keeps a Facebook session
 * alive: it restores or creates it in onCreate, stores it in onSaveInstanceState, forwards
 * activity results to it, and asks for publish permission once it opens.
 */
package com.milevo.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.milevo.android.fragments.dialogs.SettingsMileVoInDialogFragment;
import com.milevo.android.fragments.dialogs.SettingsMessageExpiresDialogFragment;
import com.milevo.android.fragments.dialogs.SettingsShareToDialogFragment;
import com.milevo.android.fragments.dialogs.SettingsShareWithDialogFragment;
import com.milevo.android.fragments.dialogs.SettingsThemeDialogFragment;
import com.milevo.android.helpers.PostExpiration;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Session;
import com.milevo.android.models.Setting;
import com.facebook.LoggingBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsActivity extends Activity {
	private Switch mAutoAccept;
	/**
	 * Captured once when the activity is built; it must stay declared above the fields below,
	 * because Java runs field initializers in textual order and they all read from it.
	 */
	private final Session session = Session.currentSession();
	/**
	 * One callback instance, shared by session restore and openForRead, so both report state
	 * changes to the same handler.
	 */
	private com.facebook.Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Holds the most recently shown dialog, replaced on every row tap; onPositiveClick dismisses
	 * it and getDialog exposes it.
	 */
	private DialogFragment mDialog;
	/**
	 * Boxed snapshots of the session values; they may be null, and the code below reads null as
	 * "not set" (shared with the world, never expires, switch left as laid out).
	 */
	private String mBackPeddler = session.getBackpeddler();
	private Boolean mShareFacebook = session.getShare_facebook();
	private Boolean mShareTwitter = session.getShare_twitter();
	private Boolean mShareGoogle = session.getShare_google();
	private Boolean mShareMileVo = session.getShare_milevo();
	private Boolean mIsPrivate = session.getIs_private();
	private Boolean mPostFriendsOnly = session.getDefault_post_friends_only();
	private Integer mPostExpires = session.getDefault_post_expires();
	private Integer mMessageDuration = session.getDefault_message_duration();
	private int position = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes login and permission results to the Facebook session so a pending request started
		// from this screen can finish.
		com.facebook.Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		com.facebook.Session session = com.facebook.Session.getActiveSession();
		// Writes the Facebook session into the bundle so onCreate can restore it with
		// restoreSession after the activity is recreated.
		com.facebook.Session.saveSession(session, outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		com.facebook.Session mFBSession = com.facebook.Session
				.getActiveSession();
		// An active session is reused as is; otherwise it is restored from saved state, or created
		// fresh, then made active. Only a session in CREATED_TOKEN_LOADED, meaning a cached token
		// exists, is opened right away, which reports back through statusCallback.
		if (mFBSession == null) {
			if (savedInstanceState != null) {
				mFBSession = com.facebook.Session.restoreSession(this, null,
						statusCallback, savedInstanceState);
			}
			if (mFBSession == null) {
				mFBSession = new com.facebook.Session(this);
			}
			com.facebook.Session.setActiveSession(mFBSession);
			if (mFBSession.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				mFBSession
						.openForRead(new com.facebook.Session.OpenRequest(this)
								.setCallback(statusCallback));
			}
		}

		// Each icon is tinted with the color Theme maps from the current theme name; SRC_ATOP
		// paints that color over the drawable while keeping its transparency.
		ImageView icon_about = (ImageView) findViewById(R.id.settings_icon_about);
		icon_about.setColorFilter(getResources().getColor(
				Theme.getThemeColor(Session.currentSession().getBackpeddler())),
				PorterDuff.Mode.SRC_ATOP);
		ImageView icon_auto_accept = (ImageView) findViewById(R.id.settings_icon_auto_accept);
		icon_auto_accept
				.setColorFilter(
						getResources().getColor(
								Theme.getThemeColor(Session.currentSession()
										.getBackpeddler())),
						PorterDuff.Mode.SRC_ATOP);
		ImageView icon_expire_message = (ImageView) findViewById(R.id.settings_icon_expire_message);
		icon_expire_message.setColorFilter(getResources().getColor(
				Theme.getThemeColor(Session.currentSession().getBackpeddler())),
				PorterDuff.Mode.SRC_ATOP);
		ImageView icon_expire_post = (ImageView) findViewById(R.id.settings_icon_expire_post);
		icon_expire_post.setColorFilter(getResources().getColor(
				Theme.getThemeColor(Session.currentSession().getBackpeddler())),
				PorterDuff.Mode.SRC_ATOP);
		ImageView icon_logout = (ImageView) findViewById(R.id.settings_icon_logout);
		icon_logout.setColorFilter(getResources().getColor(
				Theme.getThemeColor(Session.currentSession().getBackpeddler())),
				PorterDuff.Mode.SRC_ATOP);
		ImageView icon_push = (ImageView) findViewById(R.id.settings_icon_push);
		icon_push.setColorFilter(getResources().getColor(
				Theme.getThemeColor(Session.currentSession().getBackpeddler())),
				PorterDuff.Mode.SRC_ATOP);
		ImageView icon_share_to = (ImageView) findViewById(R.id.settings_icon_share_to);
		icon_share_to
				.setColorFilter(
						getResources().getColor(
								Theme.getThemeColor(Session.currentSession()
										.getBackpeddler())),
						PorterDuff.Mode.SRC_ATOP);
		ImageView icon_share_with = (ImageView) findViewById(R.id.settings_icon_share_with);
		icon_share_with
				.setColorFilter(
						getResources().getColor(
								Theme.getThemeColor(Session.currentSession()
										.getBackpeddler())),
						PorterDuff.Mode.SRC_ATOP);
		ImageView icon_theme = (ImageView) findViewById(R.id.settings_icon_theme);
		icon_theme.setColorFilter(getResources().getColor(
				Theme.getThemeColor(Session.currentSession().getBackpeddler())),
				PorterDuff.Mode.SRC_ATOP);

		TextView back_button = (TextView) findViewById(R.id.settings_back);
		back_button.setTextColor(getResources().getColor(
				Theme.getThemeColor(Session.currentSession().getBackpeddler())));
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		LinearLayout logout = (LinearLayout) findViewById(R.id.logout);
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Close Facebook
				com.facebook.Session session = com.facebook.Session
						.getActiveSession();
				// Closes and clears the Facebook token only when a session exists and is still
				// open, then logs out of the app session and goes to the intro screen.
				if (session != null && !session.isClosed()) {
					session.closeAndClearTokenInformation();
				}
				Session.currentSession().logout();
				Intent intent = new Intent(getApplicationContext(),
						IntroductionActivity.class);
				startActivity(intent);
			}
		});

		LinearLayout about = (LinearLayout) findViewById(R.id.about);
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(),
						SettingsAboutActivity.class);
				startActivity(intent);
			}
		});

		LinearLayout themeRow = (LinearLayout) findViewById(R.id.theme);
		themeRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentManager fragmentManager = getFragmentManager();
				mDialog = new SettingsThemeDialogFragment();
				Bundle b = new Bundle();
				// The dialog gets the theme name as held in mBackPeddler, which onPositiveClick
				// stores lowercased.
				b.putString("backpeddler", mBackPeddler);
				mDialog.setArguments(b);
				mDialog.show(fragmentManager,
						"theme_dialog");
			}

		});

		LinearLayout shareToRow = (LinearLayout) findViewById(R.id.share_post_to);
		shareToRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentManager fragmentManager = getFragmentManager();
				mDialog = new SettingsShareToDialogFragment();
				// Slot i holds i when network i is enabled and -1 when not, in the order Facebook,
				// Twitter, Google+, MileVo. For example, Facebook and MileVo on gives {0, -1, -1,
				// 3}.
				int[] p = { -1, -1, -1, -1 };

				if (mShareFacebook) {
					p[0] = 0;
				}
				if (mShareTwitter) {
					p[1] = 1;
				}
				if (mShareGoogle) {
					p[2] = 2;
				}
				if (mShareMileVo) {
					p[3] = 3;
				}
				Bundle b = new Bundle();
				b.putIntArray("positions", p);
				mDialog.setArguments(b);
				mDialog.show(fragmentManager,
						"share_to_dialog");
			}
		});

		LinearLayout shareWithRow = (LinearLayout) findViewById(R.id.share_post_with);
		shareWithRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentManager fragmentManager = getFragmentManager();
				mDialog = new SettingsShareWithDialogFragment();
				// Position 0 is the world and 1 is friends only; Boolean.TRUE.equals treats a null
				// setting as 0.
				int p = 0;
				if (Boolean.TRUE.equals(mPostFriendsOnly)) {
					p = 1;
				}
				Bundle b = new Bundle();
				b.putInt("position", p);
				mDialog.setArguments(b);
				mDialog.show(fragmentManager,
						"share_with_dialog");
			}

		});

		LinearLayout expirePost = (LinearLayout) findViewById(R.id.expire_post);
		expirePost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentManager fragmentManager = getFragmentManager();
				mDialog = new SettingsMileVoInDialogFragment();
				Bundle b = new Bundle();
				// A null expiry is sent as -1, the same value setPostExpirationValue reads as
				// "Never".
				if (mPostExpires == null) {
					b.putInt("expires", -1);
				} else {
					b.putInt("expires", mPostExpires);
				}
				mDialog.setArguments(b);
				mDialog.show(fragmentManager,
						"expire_post_dialog");
			}

		});

		LinearLayout expireMessage = (LinearLayout) findViewById(R.id.expire_message);
		expireMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentManager fragmentManager = getFragmentManager();
				mDialog = new SettingsMessageExpiresDialogFragment();
				Bundle b = new Bundle();
				// A null duration is sent as -1, as for post expiry.
				if (mMessageDuration == null) {
					b.putInt("duration", -1);
				} else {
					b.putInt("duration", mMessageDuration);
				}
				mDialog.setArguments(b);
				mDialog.show(fragmentManager,
						"expire_message_dialog");
			}

		});

		LinearLayout pushNotifications = (LinearLayout) findViewById(R.id.push_notification);
		pushNotifications.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(),
						SettingsNotificationsActivity.class);
				startActivity(intent);
			}
		});

		mAutoAccept = (Switch) findViewById(R.id.auto_accept_switch);
		// The switch shows the inverse of is_private: checked means not private. A null value
		// leaves the switch as the layout sets it.
		if (mIsPrivate != null) {
			mAutoAccept.setChecked(!mIsPrivate);
		}

		TextView mTextView = (TextView) findViewById(R.id.theme_value);
		mTextView.setText(mBackPeddler);

		mTextView = (TextView) findViewById(R.id.expire_message_value);
		mTextView.setText(mMessageDuration + " Seconds");

		setShareWithValue();

		setPostExpirationValue();

		// The listener is attached only after setChecked above, so showing the stored value does
		// not trigger a save.
		mAutoAccept
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The switch state is inverted back into the private flag. "auto_accept"
						// matches no branch in onPositiveClick, so that call just dismisses any
						// dialog and saves all fields.
						mIsPrivate = !isChecked;
						session.setIs_private(mIsPrivate);
						onPositiveClick("auto_accept", mIsPrivate.toString());
					}
				});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Checked on every start, so returning to this screen after a logout elsewhere clears the
		// session and sends the user to the intro screen.
		if (Session.currentSession().isLoggedOut()) {
			Session.currentSession().logout();
			Intent intent = new Intent(getApplicationContext(),
					IntroductionActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MilevoApp.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MilevoApp.activityPaused();
	}

	/**
	 * Branches on dialogType to update one field and its session value, then, for every type
	 * including unknown ones, dismisses the last dialog and saves a Setting built from all fields.
	 */
	public void onPositiveClick(String dialogType, String positiveValue) {
		if (dialogType.equals("theme")) {
			TextView mTextView = (TextView) findViewById(R.id.theme_value);
			mTextView.setText(positiveValue);

			// Stored lowercased while the label keeps the dialog's text; the activity is then
			// finished and started again so onCreate re-tints every icon in the new theme color.
			// The save below still runs.
			mBackPeddler = positiveValue.toLowerCase();
			session.setBackpeddler(mBackPeddler);
			finish();
			startActivity(getIntent());

		} else if (dialogType.equals("share_to")) {
			// All flags are cleared first, so any network missing from the comma list ends up
			// false. Names must match exactly. For example, "Facebook,MileVo" turns on only
			// those two.
			mShareFacebook = false;
			mShareTwitter = false;
			mShareMileVo = false;
			mShareGoogle = false;

			ArrayList<String> networks = new ArrayList<>( Arrays.asList(positiveValue.split(",")));

			for( String network : networks) {
				if( network.equals("Facebook") ) {
					mShareFacebook = true;
				} else if( network.equals("Twitter") ) {
					mShareTwitter = true;
				} else if( network.equals("Google+") ) {
					mShareGoogle = true;
				} else if( network.equals("MileVo") ) {
					mShareMileVo = true;
				}
			}
			session.setShare_milevo(mShareMileVo);
			session.setShare_facebook(mShareFacebook);
			session.setShare_twitter(mShareTwitter);
			session.setShare_google(mShareGoogle);

		} else if (dialogType.equals("share_with")) {
			// Any value other than exactly "The World" is taken as friends only.
			if (positiveValue.equals("The World")) {
				mPostFriendsOnly = false;
			} else {
				mPostFriendsOnly = true;
			}
			session.setDefault_post_friends_only(mPostFriendsOnly);

			setShareWithValue();
		} else if (dialogType.equals("expire_post")) {
			// PostExpiration turns the chosen label into a number; setPostExpirationValue then
			// shows it and turns -1 into null in the field.
			mPostExpires = PostExpiration.parseExpiration(positiveValue);
			session.setDefault_post_expires(mPostExpires);
			setPostExpirationValue();
		} else if (dialogType.equals("expire_message")) {
			TextView mTextView = (TextView) findViewById(R.id.expire_message_value);
			mTextView.setText(positiveValue);

			// Only the first two characters are parsed, after trimming. For example, "30 Seconds"
			// gives 30 and "5 Seconds" gives "5 " and then 5.
			mMessageDuration = Integer.parseInt(positiveValue.substring(0, 2)
					.trim());
			session.setDefault_message_duration(mMessageDuration);
		}

		if (mDialog != null) {
			mDialog.dismiss();
		}

		// The whole state is sent on every save, so one changed value goes out together with all
		// the others. Push values come from the session because this screen does not edit them.
		Setting setting = new Setting();
		setting.setBackpeddler(mBackPeddler);
		setting.setShare_facebook(mShareFacebook);
		setting.setShare_twitter(mShareTwitter);
		setting.setShare_google(mShareGoogle);
		setting.setShare_milevo(mShareMileVo);
		setting.setIs_private(mIsPrivate);
		setting.setDefault_post_friends_only(mPostFriendsOnly);
		setting.setDefault_post_expires(mPostExpires);
		setting.setDefault_message_duration(mMessageDuration);
		setting.setPush_friend_post_expiring(session
				.getPush_friend_post_expiring());
		setting.setPush_friend_request_accepted(session
				.getPush_friend_request_accepted());
		setting.setPush_message_screenshot(session
				.getPush_message_screenshot());
		setting.setPush_new_friend_request(session.getPush_new_friend_request());
		setting.setPush_new_message(session.getPush_new_message());
		setting.setPush_winks(session.getPush_winks());
		setting.setPush_comments(session.getPush_comments());

		setting.save();
	}

	/**
	 * Null is shown the same as false, as "The World".
	 */
	private void setShareWithValue() {
		if (mPostFriendsOnly != null) {
			if (mPostFriendsOnly) {
				TextView mTextView = (TextView) findViewById(R.id.share_post_with_value);
				mTextView.setText("Followers Only");
			} else {
				TextView mTextView = (TextView) findViewById(R.id.share_post_with_value);
				mTextView.setText("The World");
			}
		} else {
			TextView mTextView = (TextView) findViewById(R.id.share_post_with_value);
			mTextView.setText("The World");
		}
	}

	private void setPostExpirationValue() {
		String value;
		// Null and -1 both mean the post never expires; -1 is set to null here so the field, and
		// the next saved Setting, hold null for that case.
		if (mPostExpires == null || mPostExpires == -1) {
			value = "Never";
			mPostExpires = null;
		} else {
			// Builds the label from the amount and unit that PostExpiration gives for the stored
			// value.
			value = PostExpiration.getExactExpiration(mPostExpires)
					+ " "
					+ PostExpiration.getExactExpirationLabel(mPostExpires);
		}
		TextView mTextView = (TextView) findViewById(R.id.expire_post_value);
		mTextView.setText(value);
	}

	/**
	 * Gives access to the dialog currently tracked in mDialog, which may be null before any row is
	 * tapped.
	 */
	public DialogFragment getDialog() {
		return mDialog;
	}

	/**
	 * Receives Facebook session state changes from the restore and openForRead calls in onCreate,
	 * and from the permission request it makes itself.
	 */
	private class SessionStatusCallback implements com.facebook.Session.StatusCallback {
		@Override
		public void call(com.facebook.Session session, SessionState state, Exception exception) {
			Log.e("****FACEBOOK CALLBACK", "State: " + state);
			if (session.isOpened()) {
				Log.e("****FACEBOOK CALLBACK", "Session Open");

				session.getAccessToken();

				// Ask for publish permission when it has not been granted yet
				if (!session.getPermissions().contains("publish_actions")) {
					com.facebook.Session.NewPermissionsRequest newPermissionsRequest = new com.facebook.Session.NewPermissionsRequest(
							SettingsActivity.this,
							Arrays.asList("publish_actions"));
					// The permission screen returns through onActivityResult, which hands the
					// result to the active session, and the new state comes back to this callback.
					session.requestNewPublishPermissions(newPermissionsRequest);
				}
			} else {
				Log.e("****FACEBOOK CALLBACK", "Session Not Open");
			}
		}
	}
}
