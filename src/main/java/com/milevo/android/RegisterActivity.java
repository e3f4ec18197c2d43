/*
 * Registration screen that offers sign-up with username, email and password, or Facebook login,
 * and advances only on broadcasts. register() validates the fields and asks for a name check, and
 * the NAME_CHECK receiver calls User.register and arms the USER_REG, USER_AUTH and USER_SETTINGS
 * receivers. The login receiver requests user settings, and the settings receiver shows an update
 * prompt or opens PostsActivity. The Facebook button arms its own receivers and opens a session,
 * and the status callback fetches the /me user and authenticates with its token. Receivers
 * unregister themselves on the first broadcast carrying extras, so each registration handles one
 * result.
 */
package com.milevo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milevo.android.helpers.FacebookHelper;
import com.milevo.android.models.Session;
import com.milevo.android.models.Setting;
import com.milevo.android.models.User;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.urbanairship.Logger;
import com.urbanairship.push.PushManager;

import java.util.Arrays;

public class RegisterActivity extends Activity {

	private EditText inputEmail;
	private EditText inputUsername;
	private EditText inputPassword;

	private TextView btnRegister;
	private TextView btnBack;
	private TextView btnLoginToFacebook;

	private FacebookHelper fb;

	private com.facebook.Session.StatusCallback statusCallback = new SessionStatusCallback();
	private Activity activity = this;
	/**
	 * Set by the Facebook button and cleared before the /me request runs, so only a session change
	 * that follows a press sends the request, and it sends it once.
	 */
	private Boolean mClickLogin = false;

	/**
	 * Shared by register() and receiver_name_check. When several checks fail, the last one to run
	 * sets the message.
	 */
	Boolean isValid = true;
	String alert = "";
	
	private int mVersionCode;
	private String mVersionName = "";

	/**
	 * Shown while a login is pending, after a /me response or a successful registration, and
	 * dismissed by either failure receiver.
	 */
	ProgressDialog progDailog;

	private class SessionStatusCallback implements com.facebook.Session.StatusCallback {
		@Override
		public void call(final com.facebook.Session session, SessionState state,
				Exception exception) {
			// The callback also fires for sessions that are not open; those are only logged.
			if (session.isOpened()) {
				Log.e("****FACEBOOK SESSION", "Session opened");

				final String access_token = session.getAccessToken();

				// make request to the /me API
				Request request = Request.newMeRequest(session,
						new Request.GraphUserCallback() {

							// callback after Graph API response with user
							// object
							@Override
							public void onCompleted(GraphUser user,
									Response response) {
								// A missing Graph user ends the flow through User.fail without
								// showing the progress dialog.
								if (user == null) {
									User.fail("Invalid Login");
									return;
								}
								Log.e("****FACEBOOK USERNAME", "" + user.getUsername());

								progDailog = ProgressDialog.show(RegisterActivity.this,
										"Please wait ...", "Logging in...",
										true);

								// A null Facebook username is sent as an empty string.
								User.authenticateFacebook(access_token,
										user.getUsername() == null ? "" : user.getUsername());
							}
						});

				// The request is built on every open-session callback but executed only when the
				// click flag is set.
				if (mClickLogin) {
					mClickLogin = false;
					Request.executeBatchAsync(request);
				}

			} else {
				Log.e("****FACEBOOK SESSION", "Session Not Open");
			}
		}
	}

	/**
	 * During the Facebook flow, a USER_REG broadcast carrying extras is answered by authenticating
	 * with the access_token extra and an empty username.
	 */
	private BroadcastReceiver receiver_register_facebook = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();

			if (data != null) {
				try {
					// unregisterReceiver throws IllegalArgumentException for a receiver that is
					// not registered, and that exception is ignored here and in the receivers
					// below.
					unregisterReceiver(receiver_register_facebook);
				} catch (Exception e) {

				}

				User.authenticateFacebook(data.getString("access_token"), "");
			}
		}
	};

	private BroadcastReceiver receiver_login = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();

			if (data != null) {
				try {
					unregisterReceiver(receiver_login);
				} catch (Exception e) {

				}
				
				//get versionName
				try {
					// Both values come from the package info of the session's context. On
					// NameNotFoundException, mVersionName keeps its previous value, which starts
					// as "".
					mVersionName = Session.currentSession().getContext().getPackageManager().getPackageInfo(Session.currentSession().getContext().getPackageName(), 0).versionName;
	                mVersionCode = Session.currentSession().getContext().getPackageManager().getPackageInfo(Session.currentSession().getContext().getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				
				// The result arrives as a USER_SETTINGS broadcast handled by receiver_settings.
				Setting.getUserSettings(mVersionName);
				
				Session session = Session.currentSession();

				PushManager.enablePush();
				// The push alias is written only when it is unset or differs from the session
				// username.
				if (PushManager.shared().getAlias() == null || !PushManager.shared().getAlias().equals(session.getUsername()))
				{
					PushManager.shared().setAlias(session.getUsername());
				}
				
				// Get the APID
				String apid = PushManager.shared().getAPID();
				Logger.info("IntroductionActivity Urban Airship APID: " + apid);
				
			}
		}
	};
	
	private BroadcastReceiver receiver_settings = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();
			
			if (data != null) {
				try {
					unregisterReceiver(receiver_settings);
				} catch (Exception e) {

				}
				
				// Assumes the broadcast carries a Setting under "settings"; a missing one would
				// throw on the next line.
				final Setting settings = (Setting)data.get("settings");
				
				// getUpgrade takes precedence over getUpdate. On a required upgrade, OK opens the
				// store and No kills the process. On an optional update, No continues to
				// PostsActivity. With neither flag set, it goes straight to PostsActivity.
				if (settings.getUpgrade()){
					new AlertDialog.Builder(RegisterActivity.this)
					.setTitle("Update Available")
					.setMessage("You MUST update Milevo to the latest version to continue.")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) { 		    	
					    		launchPlayStore();
						    }
						})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) { 
					    	android.os.Process.killProcess(android.os.Process.myPid());
					    }
					})
					.setIcon(R.drawable.ic_launcher)
					.show();
				} else {
					if (settings.getUpdate()){
						new AlertDialog.Builder(RegisterActivity.this)
						.setTitle("Update Available")
						.setMessage("Would you like to update to the latest version of Milevo?")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	launchPlayStore();
							}
							})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) { 		    	
						    	Intent dashboard = new Intent(getApplicationContext(), PostsActivity.class);
								// FLAG_ACTIVITY_CLEAR_TOP reuses an existing PostsActivity in the
								// task and finishes the activities above it.
								dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(dashboard);
						    }
						})
						.setIcon(R.drawable.ic_launcher)
						.show();
					} else {
						Intent dashboard = new Intent(getApplicationContext(), PostsActivity.class);
						dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(dashboard);
					}
				}
					
			}
				
		}
	};

	private BroadcastReceiver receiver_register = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();

			if (data != null) {
				unregisterReceiver(receiver_register);

				// A missing "error" extra means success. The progress dialog then waits for the
				// login broadcast armed in receiver_name_check.
				if (data.getString("error") == null) {

					Toast toast = Toast.makeText(getApplicationContext(),
							"Registration Successful", Toast.LENGTH_LONG);
					toast.show();

					progDailog = ProgressDialog.show(RegisterActivity.this,
							"Please wait ...", "Logging in...", true);
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							"Registration Failed", Toast.LENGTH_SHORT);
					toast.show();

					Log.e("****BROADCAST RECEIVER",
							"Success: Fail - " + data.getString("error"));
				}
			}
		}
	};

	private BroadcastReceiver receiver_name_check = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();

			if (data != null) {
				unregisterReceiver(receiver_name_check);

				Log.e("****NAME CHECK RECEIVER",
						"Success: " + data.get("exists"));

				// A true "exists" extra marks the username as taken; otherwise the validation
				// state is reset to valid.
				if (data.getBoolean("exists")) {
					isValid = false;
					alert = "This username is already in use";
				} else {
					isValid = true;
					alert = "";
				}

				// Registration starts before its receivers are armed, and the login and settings
				// receivers are armed along with it so the flow continues from sign-up to the
				// dashboard.
				if (isValid) {
					String username = inputUsername.getText().toString();
					String email = inputEmail.getText().toString();
					String password = inputPassword.getText().toString();

					try {
						// Register with Milevo Server

						User.register(username, email, password);

						IntentFilter filter = new IntentFilter();
						filter.addAction("com.milevo.USER_REG");
						registerReceiver(receiver_register, filter);

						// ////////
						// LOGIN
						// ////////

						IntentFilter filter_login = new IntentFilter();
						filter_login.addAction("com.milevo.USER_AUTH");
						registerReceiver(receiver_login, filter_login);
						
						// ////////
						// SETTINGS
						// ////////

						IntentFilter filter_settings = new IntentFilter();
						filter_settings.addAction("com.milevo.USER_SETTINGS");
						registerReceiver(receiver_settings, filter_settings);

					} catch (Exception e) {
						Log.e("Register User", "Error Logging In: "
								+ e.toString());
					}
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							"Error: " + alert, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		}
	};

	/**
	 * On a USER_FAIL broadcast, drops the receivers of the sign-up flow, dismisses any progress
	 * dialog and shows the server's message.
	 */
	private BroadcastReceiver receiver_fail = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();

			if (data != null) {
				try {
					unregisterReceiver(receiver_fail);
					unregisterReceiver(receiver_register);
					unregisterReceiver(receiver_login);
					unregisterReceiver(receiver_settings);
				} catch (Exception e) {

				}

				if (progDailog != null) {
					progDailog.dismiss();
				}

				Toast toast = Toast.makeText(getApplicationContext(), "Error: "
						+ data.getString("message"), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				Log.e("****BROADCAST RECEIVER",
						"Success: Fail - " + data.getString("message"));
			}
		}
	};

	/**
	 * Does the same teardown for the Facebook flow, showing the message without the "Error: "
	 * prefix.
	 */
	private BroadcastReceiver receiver_fail_facebook = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();

			if (data != null) {
				try {
					unregisterReceiver(receiver_login);
					unregisterReceiver(receiver_register_facebook);
					unregisterReceiver(receiver_settings);
				} catch (Exception e) {

				}

				if (progDailog != null) {
					progDailog.dismiss();
				}

				Toast toast = Toast.makeText(getApplicationContext(),
						data.getString("message"), Toast.LENGTH_LONG);
				toast.show();

				Log.e("****BROADCAST RECEIVER",
						"Success: Fail - " + data.getString("message"));
			}
		}
	};
	
	private void launchPlayStore(){
        final String appPackageName = getPackageName(); // package name of the app
        try {
        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, which fixes the window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_register);

		Typeface chalet_parisnineteensixty = Typeface.createFromAsset(
				getAssets(), "fonts/chalet-parisnineteensixty.otf");

		inputUsername = (EditText) findViewById(R.id.register_username);
		inputUsername.setTypeface(chalet_parisnineteensixty);

		inputEmail = (EditText) findViewById(R.id.register_email);
		inputEmail.setTypeface(chalet_parisnineteensixty);

		inputPassword = (EditText) findViewById(R.id.register_password);
		inputPassword.setTypeface(chalet_parisnineteensixty);

		btnBack = (TextView) findViewById(R.id.btnBack);
		btnBack.setTypeface(chalet_parisnineteensixty);

		btnRegister = (TextView) findViewById(R.id.btnRegister);
		btnRegister.setTypeface(chalet_parisnineteensixty);

		btnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				register();
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// login to facebook button
		btnLoginToFacebook = (TextView) findViewById(R.id.login_to_facebook);
		btnLoginToFacebook.setTypeface(chalet_parisnineteensixty);

		btnLoginToFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Set before the session is opened so that the status callback sends the /me
				// request.
				mClickLogin = true;

				// Removes receivers left from an earlier press so a repeated press does not
				// register them twice.
				try {
					unregisterReceiver(receiver_fail_facebook);
					unregisterReceiver(receiver_register_facebook);
					unregisterReceiver(receiver_login);
					unregisterReceiver(receiver_settings);
				} catch (Exception e) {

				}

				// ////////
				// LOGIN
				// ////////
				IntentFilter filter_login = new IntentFilter();
				filter_login.addAction("com.milevo.USER_AUTH");
				registerReceiver(receiver_login, filter_login);
				
				// ////////
				// SETTINGS
				// ////////
				IntentFilter filter_settings = new IntentFilter();
				filter_settings.addAction("com.milevo.USER_SETTINGS");
				registerReceiver(receiver_settings, filter_settings);

				IntentFilter filter_register = new IntentFilter();
				filter_register.addAction("com.milevo.USER_REG");
				registerReceiver(receiver_register_facebook, filter_register);

				// ////////
				// FAILURE
				// ////////
				IntentFilter filter_fail = new IntentFilter();
				filter_fail.addAction("com.milevo.USER_FAIL");
				registerReceiver(receiver_fail_facebook, filter_fail);

				com.facebook.Session session = com.facebook.Session.getActiveSession();

				// A session that is neither opened nor closed is opened for read with the listed
				// permissions. Otherwise openActiveSession is called with its login UI allowed.
				if (!session.isOpened() && !session.isClosed()) {
					Log.e("****FACEBOOK SESSION",
							"Open for read request");
					session.openForRead(new com.facebook.Session.OpenRequest(activity)
							.setPermissions(
									Arrays.asList("basic_info", "email",
											"user_birthday"))
							.setCallback(statusCallback));
				} else {
					Log.e("****FACEBOOK SESSION",
							"Open active session");
					com.facebook.Session.openActiveSession(activity, true, statusCallback);
				}
			}
		});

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

	protected void onStop() {
		super.onStop();
	}

	/**
	 * Resets the validation state and arms the failure receiver on each call. The fields are
	 * checked password, then email, then username, so with both username and password empty the
	 * message is "Username is required". The name check runs only when all three fields are
	 * filled.
	 */
	private void register() {
		isValid = true;
		alert = "";

		IntentFilter filter_fail = new IntentFilter();
		filter_fail.addAction("com.milevo.USER_FAIL");
		registerReceiver(receiver_fail, filter_fail);

		if (inputPassword.getText().toString().equals("")) {
			isValid = false;
			alert = "Password is required";
		}

		if (inputEmail.getText().toString().equals("")) {
			isValid = false;
			alert = "Email is required";
		}

		if (inputUsername.getText().toString().equals("")) {
			isValid = false;
			alert = "Username is required";
		} else if (isValid) {
			User.name_check(inputUsername.getText().toString());

			IntentFilter filter_name_check = new IntentFilter();
			filter_name_check.addAction("com.milevo.NAME_CHECK");
			registerReceiver(receiver_name_check, filter_name_check);
		}

		if (!isValid) {
			Toast toast = Toast.makeText(getApplicationContext(), "Error: "
					+ alert, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result to the active Facebook session so a login started by openForRead or
		// openActiveSession can complete.
		com.facebook.Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		com.facebook.Session session = com.facebook.Session.getActiveSession();
		// Stores the active Facebook session in the saved state bundle.
		com.facebook.Session.saveSession(session, outState);
	}

}
