/*
 * Splash screen that waits briefly on a background thread and then routes the user. Offline users
 * go to a disconnect screen. Logged-out users go to the introduction. Otherwise the code asks for
 * the user's settings, turns on push and waits for a settings broadcast. That answer decides
 * between a forced-upgrade dialog, an optional-update dialog, or entering the app. Entering the
 * app opens the posts dashboard or, when the activity was launched with a data URI, fetches that
 * post and waits for a second broadcast before opening its detail screen. targetURI is set in
 * onCreate and cleared in onPause, and every onResume starts a new launcher thread.
 */
package com.milevo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.milevo.android.helpers.ConnectivityHelper;
import com.milevo.android.models.Post;
import com.milevo.android.models.Session;
import com.milevo.android.models.Setting;
import com.urbanairship.Logger;
import com.urbanairship.push.PushManager;

public class SplashActivity extends Activity {
	
	private static String TAG = SplashActivity.class.getName();

	private IntentLauncher mLauncher;
	/**
	 * Given in seconds and multiplied by 1000 before sleeping, so the value 1 gives a 1000 ms
	 * delay.
	 */
	private static long SLEEP_TIME = 1; 
	/**
	 * Sent with the settings request; stays empty if the package lookup below fails.
	 */
	private String mVersionName = "";
	private int mVersionCode;
    /**
     * Data URI from the launching intent; null on a plain launch, and cleared on pause.
     */
    private Uri targetURI = null;
	
	
	/**
	 * Runs off the main thread, so the sleep does not block the UI; routing calls such as
	 * startActivity and registerReceiver are made directly from this thread.
	 */
	private class IntentLauncher extends Thread {
        
        @Override
        /**
         * Sleep for some time and than start new activity.
         */
        public void run() {
            try {
                // Sleeping
                Thread.sleep(SLEEP_TIME*1000);
            } catch (Exception e) {
                // A failed or interrupted sleep is only logged; routing continues right away.
                Log.e(TAG, e.getMessage());
            }
            
            // Start main activity
        	
        	if(ConnectivityHelper.isOnline()) {
                // Logged-out users skip the settings and push setup entirely, and the splash
                // finishes so Back does not return to it.
                if(Session.currentSession().isLoggedOut()) {
                    Intent intent = new Intent(getApplicationContext(), IntroductionActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                	
                	try {
						// Both lookups read the same package info; if the name is not found, the
						// name stays empty and the code stays at its default of 0.
						mVersionName = Session.currentSession().getContext().getPackageManager().getPackageInfo(Session.currentSession().getContext().getPackageName(), 0).versionName;
						mVersionCode = Session.currentSession().getContext().getPackageManager().getPackageInfo(Session.currentSession().getContext().getPackageName(), 0).versionCode;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

                    // The answer is handled by receiver_settings, which listens for the
                    // USER_SETTINGS action, registered before the request goes out.
                    IntentFilter filter_settings = new IntentFilter();
                	filter_settings.addAction("com.milevo.USER_SETTINGS");
                	registerReceiver(receiver_settings, filter_settings);
                    Setting.getUserSettings(mVersionName);
                    Session session = Session.currentSession();

			         // enable push notifications
			        PushManager.enablePush();
			        
			        // The alias is rewritten only when none is set or it differs from the session
			        // username, so repeated launches by the same user leave it untouched.
			        if(PushManager.shared().getAlias() == null || !PushManager.shared().getAlias().equals(session.getUsername())) {
			        	PushManager.shared().setAlias(session.getUsername());
			        }
			        
			        // Fetch Airship APID
                    String apid = PushManager.shared().getAPID();
                    Logger.info("SplashActivity Urban Airship APID: " + apid);

                }
        	} else {
        	    // Offline path: the splash itself is not finished here, so it stays underneath the
        	    // disconnect screen.
        	    Intent intent = new Intent(getApplicationContext(), DisconnectActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	    startActivity(intent);
        	}
        }
        
    }

    /**
     * Ignores broadcasts without extras and stays registered for them. The first one that has
     * extras unregisters the receiver, so only one settings answer is acted on. The upgrade flag
     * is tested before the update flag, so when both are set the mandatory dialog wins.
     */
    private BroadcastReceiver receiver_settings = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    final Bundle extras = intent.getExtras();
            if (extras != null) {
                SplashActivity.this.unregisterReceiver(receiver_settings);
                final Setting s = (Setting)extras.get("settings");
                if(s.getUpgrade()) {
                    new AlertDialog.Builder(SplashActivity.this)
                    .setTitle("Update Available")
                    .setMessage("You MUST update Milevo to the latest version to continue.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            launchPlayStore();
                        }
                     })
                     .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                             // Declining a mandatory upgrade ends the whole process rather than
                             // just this screen.
                             android.os.Process.killProcess(android.os.Process.myPid());
                         }
                      })
                     .setIcon(R.drawable.ic_launcher)
                     .show();
                } else if(s.getUpdate()) {
                    new AlertDialog.Builder(SplashActivity.this)
                    .setTitle("Update Available")
                    .setMessage("Would you like to update to the latest version of Milevo?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            launchPlayStore();
                        }
                     })
                     .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                             // Declining an optional update continues exactly as if no update were
                             // offered.
                             launchIntoApp();
                         }
                      })
                     .setIcon(R.drawable.ic_launcher)
                     .show();
                } else {
                    launchIntoApp();
                }
                
                
            }
        }
    };
    
    private void launchPlayStore() {
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
    
    private void launchIntoApp() {
        if(targetURI == null) {
            final Intent dashboard = new Intent(getApplicationContext(), PostsActivity.class);
            // CLEAR_TOP removes activities above an existing dashboard instead of stacking a
            // second copy.
            dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(dashboard);
            finish();
        } else {
            // If a URI exists, we need to wait for the result, fetch the post data and display it
            Post.fetchFromURI(targetURI);
            // The post path does not finish the splash; it stays open until the fetch broadcast
            // arrives.
            IntentFilter filter_post = new IntentFilter();
            filter_post.addAction("com.milevo.post.fetch.successful");
            registerReceiver(receiver_post, filter_post);
        }
    }

    /**
     * Acts on the first fetch broadcast that has extras and then unregisters. The fetched object,
     * read from the post_detail extra, is handed on under the key post that PostDetailActivity
     * receives.
     */
    private BroadcastReceiver receiver_post = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                SplashActivity.this.unregisterReceiver(receiver_post);
                Intent postDetail = new Intent(getApplicationContext(), PostDetailActivity.class);
                final com.milevo.android.models.Post post = (com.milevo.android.models.Post)extras.get("post_detail");
                postDetail.putExtra("post", post);
                postDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(postDetail);
            }
        }
    };
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        
        // Read only here, so a URI arriving later through a new intent is not picked up by this
        // code.
        targetURI = getIntent().getData();

    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// After any pause the URI is gone; the next resume reruns the launcher, and launchIntoApp
    	// then opens the dashboard instead of the linked post.
    	targetURI = null;
    }

    @Override
	protected void onResume() {
    	super.onResume();
		// Start Launching Intents
        mLauncher = new IntentLauncher();
        // Each resume builds and starts a fresh thread with this name, repeating the delay and the
        // routing every time the screen returns to the front.
        mLauncher.setName("appSplash");
        mLauncher.start();
    }
    
    @Override
	protected void onStop() {
		super.onStop();
		Log.e("***SPLASH", "Stopped");
	}
    
    @Override
 	protected void onDestroy() {
    	super.onDestroy();
    	Log.e("***SPLASH", "Destroyed");
    }
    
}
