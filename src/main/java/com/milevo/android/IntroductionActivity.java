/*
 * Runs the introduction screen: a four-page swipeable walkthrough, a bottom drawer with an
 * email/password login form, a Facebook login button and a forgot-password overlay. Clicks call
 * into User or Setting and register broadcast receivers for the actions that carry the outcome.
 * Each receiver unregisters itself when it handles a broadcast. A successful login (USER_AUTH)
 * requests settings, and the settings reply (USER_SETTINGS) either forces an upgrade, offers an
 * update or opens PostsActivity. Facebook logins go through SessionStatusCallback, which sends the
 * Graph "me" request only when mClickLogin shows the user tapped the button. The progress dialog,
 * mClickLogin and the static overlay views are shared between listeners and receivers.
 */
package com.milevo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milevo.android.helpers.FacebookHelper;
import com.milevo.android.models.Session;
import com.milevo.android.models.Setting;
import com.milevo.android.models.User;
import com.milevo.android.views.PageIndicator;
import com.milevo.android.views.PageIndicatorChangeListener;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.urbanairship.Logger;
import com.urbanairship.push.PushManager;

import java.util.Arrays;

/**
 * Implements PageIndicatorChangeListener so the page indicator wired in onCreate can report page
 * changes to onPageChanged.
 */
public class IntroductionActivity extends FragmentActivity implements PageIndicatorChangeListener {
        /**
     * The number of introduction pages to show.
     */
    private static final int NUM_PAGES = 4;

    private static String TAG = "com.milevo.android.IntroductionActivity";

/** Facebook Auth */
    private FacebookHelper fb;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next pages.
     */
    private ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;

    // Application Variables
    // The name of the application version
    private String mVersionName = "";
    // The code of the application version
    private int mVersionCode;    

    // Facebook Authentication
    private com.facebook.Session.StatusCallback statusCallback = new SessionStatusCallback();
    /**
     * Lets anonymous listeners pass the activity where a plain this would refer to the listener
     * object.
     */
    private Activity activity = this;
    /**
     * Set only by the Facebook button and cleared by SessionStatusCallback once it sends the
     * request, so a session that opens by itself from a cached token in onCreate does not start a
     * login.
     */
    private Boolean mClickLogin = false;
    // Progress Dialogue
    ProgressDialog progDailog;

    // Layout Items
    private EditText inputEmail;
    private EditText inputPassword;
    private TextView btnLoginToFacebook;
    private TextView btnLogin;
    private TextView btnLinkToRegister;
    private ImageView imgForgotPassword;

    // Drawer
    private DrawerLayout mDrawerLayout;
    private FrameLayout mDrawerFrame;

    // Password
    private static LinearLayout passwordOverlay;
    private TextView passwordCancel;
    private TextView passwordSend;
    /**
     * Like passwordOverlay, this is static and is reassigned by each onCreate to the views of the
     * newest activity instance.
     */
    private static TextView passwordEmail;

    /**
     * Tries the market: URI first, which needs an app that handles it; if none does, startActivity
     * throws ActivityNotFoundException and the same listing opens as a web URL instead. Both
     * update dialogs call this.
     */
    private void launchPlayStore() {

      String appPackageName = this.getPackageName();

      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
      } catch (ActivityNotFoundException e) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
      }   
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction_slide);

        // Picks the Facebook session in order: the already active one, else one restored from
        // saved state, else a new one, and makes it active. If a cached token was loaded
        // (CREATED_TOKEN_LOADED) it is opened for read at once; mClickLogin is still false, so the
        // callback logs but sends no request.
        com.facebook.Session session = com.facebook.Session.getActiveSession();  
        if (session == null) {  
            if (savedInstanceState != null) {  
                session = com.facebook.Session.restoreSession(this, null, statusCallback, savedInstanceState);  
            }  
            if (session == null) {  
                session = new com.facebook.Session(this);  
            }  
            com.facebook.Session.setActiveSession(session);  
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {  
                session.openForRead(new com.facebook.Session.OpenRequest(this).setCallback(statusCallback));  
            }  
        } 

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        // Uses the framework FragmentManager because the v13 FragmentStatePagerAdapter and
        // IntroductionSlidePageFragment both work with android.app fragments, not the support
        // ones.
        mPagerAdapter = new IntroductionSlidePagerAdapter(getFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        // Instantiate a PageIndicator
        PageIndicator mPageIndicator = (PageIndicator) findViewById(R.id.page_indicator_intro);
        // The indicator follows the pager and forwards page changes to onPageChanged, which locks
        // the drawer on the last page.
        mPageIndicator.setPager(mPager);
        mPageIndicator.setPageChangeListener(this);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerFrame = (FrameLayout) findViewById(R.id.bottom_drawer);
        IntroductionDrawerListener drawerListener = new  IntroductionDrawerListener();
        mDrawerLayout.setDrawerListener(drawerListener);
        // Alpha 00 makes the scrim fully transparent, so the content behind an open drawer is not
        // dimmed.
        mDrawerLayout.setScrimColor(Color.parseColor("#00FFFFFF"));

        mDrawerLayout.findViewById(R.id.btnLoginDrawer).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mDrawerLayout.openDrawer(mDrawerFrame);              
            }
    });

        // Same steps as launchRegistration; FLAG_ACTIVITY_CLEAR_TOP clears any activities above an
        // existing RegisterActivity in the task.
        mDrawerLayout.findViewById(R.id.introRegister).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Intent register = new Intent(getApplicationContext(), RegisterActivity.class);
                                            
                // Closing all the Activities
                register.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            
                // Starting Register Activity
                startActivity(register); 
            }
    });            

        // Layout Items - Login
        Typeface chalet_parisnineteensixty =  Typeface.createFromAsset(getAssets(), "fonts/chalet-parisnineteensixty.otf");
        inputEmail = (EditText) findViewById(R.id.email);
        inputEmail.setTypeface(chalet_parisnineteensixty);
        inputPassword = (EditText) findViewById(R.id.password);
        inputPassword.setTypeface(chalet_parisnineteensixty);
        btnLoginToFacebook = (TextView) findViewById(R.id.login_to_facebook);
        btnLoginToFacebook.setTypeface(chalet_parisnineteensixty);
        btnLoginToFacebook.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {                
            // Must be set before the session opens, because the status callback checks it to
            // decide whether to send the Graph request.
            mClickLogin = true;
            try {
                // Drops registrations from an earlier tap. Unregistering a receiver that is not
                // registered throws; the first such call ends the try block, and the empty catch
                // swallows the exception.
                unregisterReceiver(receiver_fail_facebook);
                unregisterReceiver(receiver_register_facebook);
                unregisterReceiver(receiver_login);
                unregisterReceiver(receiver_settings);
            } catch (Exception e) {}

            /** Register the broadcast receivers
                *  registered for this activity only
                *  so will stop fires when the activity closes.
            */ 
            IntentFilter filter_login = new IntentFilter();
            // The Facebook flow listens on receiver_fail_facebook rather than receiver_fail, and
            // also on USER_REG, which re-authenticates with the token alone.
            filter_login.addAction("com.milevo.USER_AUTH");
            registerReceiver(receiver_login, filter_login);
            IntentFilter filter_settings = new IntentFilter();
            filter_settings.addAction("com.milevo.USER_SETTINGS");
            registerReceiver(receiver_settings, filter_settings); 
            IntentFilter filter_register = new IntentFilter();
            filter_register.addAction("com.milevo.USER_REG");
            registerReceiver(receiver_register_facebook, filter_register);
            IntentFilter filter_fail = new IntentFilter();
            filter_fail.addAction("com.milevo.USER_FAIL");
            registerReceiver(receiver_fail_facebook, filter_fail);

            com.facebook.Session session = com.facebook.Session.getActiveSession();  
            // A session that is neither opened nor closed can still be opened with the requested
            // read permissions. Otherwise the SDK's openActiveSession builds and opens a new
            // active session with the login UI allowed. Either way statusCallback fires when the
            // session opens.
            if (!session.isOpened() && !session.isClosed()) {  
                Log.e("****FACEBOOK SESSION", "Open for read request");
                session.openForRead(new com.facebook.Session.OpenRequest(activity).setPermissions(Arrays.asList("basic_info", "email", "user_birthday")).setCallback(statusCallback));  
            } else {  
                Log.e("****FACEBOOK SESSION", "Open active session");
                com.facebook.Session.openActiveSession(activity, true, statusCallback);  
            }                    
        }
        });

        btnLogin = (TextView) findViewById(R.id.btnLogin);
        btnLogin.setTypeface(chalet_parisnineteensixty);
        btnLinkToRegister = (TextView) findViewById(R.id.btnlink_to_register);
        btnLinkToRegister.setTypeface(chalet_parisnineteensixty);

        imgForgotPassword = (ImageView) findViewById(R.id.btnForgot_Password);
        passwordOverlay = (LinearLayout) findViewById(R.id.password_overlay);
        passwordCancel = (TextView) findViewById(R.id.forgot_cancel);
        passwordSend = (TextView) findViewById(R.id.forgot_send);
        passwordEmail = (TextView) findViewById(R.id.reset_email);

        // Login button Click Event
        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Get email & password from activity
                String email = inputEmail.getText().toString();
                String password = inputPassword.getText().toString();
                try {
                    // The dialog is shown before the request and is dismissed by receiver_fail; on
                    // success the flow moves on to other activities.
                    progDailog = ProgressDialog.show(IntroductionActivity.this, "Please wait ...", "Logging in...", true);                      
                    // Receivers are registered after this call. This works because broadcasts are
                    // delivered on the main thread, so none can be handled before this click
                    // handler returns.
                    User.authenticate(email, password);
                    IntentFilter filter_login = new IntentFilter();
                    filter_login.addAction("com.milevo.USER_AUTH");
                    registerReceiver(receiver_login, filter_login); 
                    IntentFilter filter_settings = new IntentFilter();
                    filter_settings.addAction("com.milevo.USER_SETTINGS");
                    registerReceiver(receiver_settings, filter_settings);
                    IntentFilter filter_fail = new IntentFilter();
                    filter_fail.addAction("com.milevo.USER_FAIL");
                    registerReceiver(receiver_fail, filter_fail);     
                } catch (Exception exc) {
                    // Any exception from the dialog, the request or a registration is only logged,
                    // and the dialog may stay on screen.
                    Log.e("Authenticate User", "Error Logging In: " + exc.toString());                  
                }
            }

        });

        btnLinkToRegister.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                launchRegistration();
            }
        }); 

        passwordSend.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                String email;
                email = passwordEmail.getText().toString();
                // Only an empty field is rejected; the address format is not checked here. The
                // toast uses the context held by Session rather than this activity.
                if (email.isEmpty()) {
                    Toast.makeText(Session.currentSession().getContext(), "Please provide a valid email address.", Toast.LENGTH_LONG).show(); 
                    return;
                }
                User.resetPassword(passwordEmail.getText().toString());                            
                IntentFilter filter_reset = new IntentFilter();
                filter_reset.addAction("com.milevo.PASS_RESET");
                // The outcome arrives as PASS_RESET; receiver_reset closes the overlay only on
                // success.
                registerReceiver(receiver_reset, filter_reset);              
            }
        });

        passwordCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                closeForgotPassword();
            }
        });

        imgForgotPassword.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
            openForgetPassword();
            }
        });
     
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this activity's resume to MilevoApp; onPause reports the matching pause.
        MilevoApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MilevoApp.activityPaused();
    }

    /**
     * Static so the static overlay field can be toggled from any listener; GONE also removes the
     * overlay from layout, unlike INVISIBLE.
     */
    private static void openForgetPassword() {
        passwordOverlay.setVisibility(View.VISIBLE);
    }

    private static void closeForgotPassword() {
        passwordOverlay.setVisibility(View.GONE);
    }    

    /**
     * Every callback is empty; the listener is set in onCreate but adds no behavior to the drawer.
     */
    private class IntroductionDrawerListener extends DrawerLayout.SimpleDrawerListener {  
        
        @Override  
        public void onDrawerSlide(View view, float v) {}  
 
        @Override  
        public void onDrawerOpened(View view) {}  
  
        @Override  
        public void onDrawerClosed(View view) {}  
  
        @Override  
        public void onDrawerStateChanged(int i) {}       
    }

    /**
     * Also read by IntroductionSlidePageFragment to choose the final-page layout, so both stay in
     * step with NUM_PAGES.
     */
    public int getPagesCount() {
        return NUM_PAGES;
    }

    @Override
    public void onPageChanged(int page) {
        // This local shadows the field of the same name but finds the same drawer view.
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // With NUM_PAGES = 4 the last page is index 3. There the drawer is locked closed so it
        // cannot be swiped open; pages 0 to 2 unlock it again.
        if (page == getPagesCount() - 1) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

        /**
     * A simple pager adapter that represents the IntroductionSlidePageFragment objects, in
     * sequence.
     */
    private class IntroductionSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * FragmentStatePagerAdapter destroys fragments that scroll far off screen, keeping only
         * their saved state, and rebuilds them later through getItem.
         */
        public IntroductionSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions run from 0 to getCount() - 1. The fragment uses the position to index its
            // four-entry image and color arrays, so NUM_PAGES must not exceed their length.
            return IntroductionSlidePageFragment.create(position);
        }

        @Override
        public int getCount() {
            // Must match getPagesCount, which both onPageChanged and the fragment use to find the
            // last page.
            return NUM_PAGES;
        }
    }

    /**
     * Called from the register link on the login form; FLAG_ACTIVITY_CLEAR_TOP clears activities
     * above an existing RegisterActivity in the task.
     */
    private void launchRegistration() {

                    Intent register = new Intent(getApplicationContext(), RegisterActivity.class);
                        
                    // Closing all the Activities
                    register.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        
                    // Starting Register Activity
                    startActivity(register);
    }

    private class SessionStatusCallback implements com.facebook.Session.StatusCallback {  
     
        @Override  
        public void call(com.facebook.Session session, SessionState state, Exception exception) {  
            // Called on every session state change; only an opened session goes on to build the
            // Graph request, and every other state is only logged.
            if (session.isOpened()) {  
                Log.e("****FACEBOOK SESSION", "Session Open"); 
                // Final so the Graph callback below can capture it and pass it to
                // authenticateFacebook.
                final String access_token = session.getAccessToken();                
                     
                Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {  
                     
                    @Override  
                    public void onCompleted(GraphUser user, Response response) {
                        // A null user means the request returned no profile, so the login is
                        // reported as failed and no dialog is shown.
                        if (user == null) {
                            User.fail("Invalid Login");
                            return;
                        }
                        Log.e("****FACEBOOK USERNAME", "" + user.getUsername());  
                        // The dialog appears only after the profile arrives, which is why
                        // receiver_fail_facebook checks progDailog for null.
                        progDailog = ProgressDialog.show(IntroductionActivity.this, "Please wait ...", "Logging in...", true);  
                        // A missing username is sent as an empty string rather than null.
                        User.authenticateFacebook(access_token, user.getUsername() == null ? "" : user.getUsername());
                    }  
                });
                // The request runs only after a button tap. Resetting the flag first means later
                // state changes, such as a token refresh, do not log in again.
                if(mClickLogin == true){
                    mClickLogin = false;
                    Request.executeBatchAsync(request); 
                }           
            } else {  
                Log.e("****FACEBOOK SESSION", "Session Not Open");  
            }  
        }  
     
    }  

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
        // Hands the result of the Facebook login UI back to the active session so it can finish
        // opening and fire statusCallback; onCreate always sets an active session.
        com.facebook.Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);  
    }  
       
    @Override  
    protected void onSaveInstanceState(Bundle outState) {  
        super.onSaveInstanceState(outState);  
        com.facebook.Session session = com.facebook.Session.getActiveSession();  
        // Saves the session into the bundle that onCreate passes to restoreSession after the
        // activity is recreated.
        com.facebook.Session.saveSession(session, outState);  
    } 

    /** 
     * Facebook Authentication
    */
    private BroadcastReceiver receiver_register_facebook = new BroadcastReceiver() {  
      @Override  
      public void onReceive(Context context, Intent intent) {  
        // Registered only in the Facebook flow; it re-authenticates with the access_token extra
        // and an empty username.
        Bundle bundle = intent.getExtras();  
        if (bundle != null) { 
          try {   
            unregisterReceiver(receiver_register_facebook); 
          } catch (Exception e) {}
          String access_token = bundle.getString("access_token");
          User.authenticateFacebook(access_token, ""); 
        }  
      }  
    }; 

    // Login receiver
    private BroadcastReceiver receiver_login = new BroadcastReceiver() {  
      @Override  
      public void onReceive(Context context, Intent intent) {  
        Bundle extras = intent.getExtras();  
        // A broadcast without extras is ignored, and the receiver then stays registered.
        if (extras != null) { 
          try {   
            unregisterReceiver(receiver_login);
          } catch (Exception e) {}                        
          // Fetch the version name and code for the settings call
          try {
                // On NameNotFoundException the version fields keep their earlier values, an empty
                // name at first, and the settings call still goes ahead.
                mVersionName = Session.currentSession().getContext().getPackageManager().getPackageInfo(Session.currentSession().getContext().getPackageName(), 0).versionName;
                mVersionCode = Session.currentSession().getContext().getPackageManager().getPackageInfo(Session.currentSession().getContext().getPackageName(), 0).versionCode;
          } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }                    
            // Get settings from milevo
            Setting.getUserSettings(mVersionName);

            // Register this device to the Urban Airship push key using the user's alias
            Session session = Session.currentSession();

            PushManager.enablePush(); 
            // The null check runs first so equals is never called on a null alias; the alias is
            // set only when it differs from the session username.
            if (PushManager.shared().getAlias() == null || !PushManager.shared().getAlias().equals(session.getUsername())) {
            PushManager.shared().setAlias(session.getUsername());
            }                
            String apid = PushManager.shared().getAPID();
            Logger.info("IntroductionActivity Urban Airship APID: " + apid);                        
        }  
      }  
    };    

    // Receiver to catch the user settings
    private BroadcastReceiver receiver_settings = new BroadcastReceiver() {  
      @Override  
      public void onReceive(Context context, Intent intent) {  
        Bundle extras = intent.getExtras();  
        if (extras != null) { 
          try {   
            unregisterReceiver(receiver_settings);
          } catch (Exception e) {}
          // The Setting object is read from the extras under "settings" and cast; the upgrade flag
          // is checked before the update flag, so it wins when both are set.
          Setting settings = (Setting) extras.get("settings");
          // If an upgrade is required, force the user to update or quit
          if (settings.getUpgrade() == true) {
            new AlertDialog.Builder(IntroductionActivity.this)
                  .setTitle("Update Available")
                  .setMessage("You MUST update Milevo to the latest version to continue.")
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
                      public void onClick(DialogInterface dialog, int which) {
                        launchPlayStore();
                      }
                   })
                   .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {  
                        public void onClick(DialogInterface dialog, int which) {
                        // Ends the whole app process at once instead of finishing the activity, so
                        // the user cannot continue without upgrading.
                        android.os.Process.killProcess(android.os.Process.myPid());  
                        }
                   })
                   .setIcon(R.drawable.ic_launcher)
                   .show();     
          // If an update is available, offer it or continue to the posts
          } else if (settings.getUpdate() == true) {
                new AlertDialog.Builder(IntroductionActivity.this)
                      .setTitle("Update Available")
                      .setMessage("Would you like to update to the latest version of Milevo?")
                      .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {  
                          public void onClick(DialogInterface dialog, int which) {
                            launchPlayStore();
                          }
                       })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {  
                            public void onClick(DialogInterface dialog, int which) {
                            // Launch PostsActivity 
                            Intent dashboard = new Intent(getApplicationContext(), PostsActivity.class);  
                            // Closing all the Activities 
                            dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
                            // Starting PostsActivity  
                            startActivity(dashboard);
                            }
                        })
                        .setIcon(R.drawable.ic_launcher)
                        .show();                                
            // Otherwise continue to the posts
            } else {
                // With neither flag set, the user goes straight to PostsActivity.
                Intent dashboard = new Intent(getApplicationContext(), PostsActivity.class);  
                // Closing all the Activities 
                dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
                // Starting PostsActivity  
                startActivity(dashboard); 
            }                      
        }  
      }  
    };

    // Receiver to catch a failed response
    private BroadcastReceiver receiver_fail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {                         
                try {   
                    // Clears the email-login receivers so a later attempt starts fresh. The dialog
                    // is dismissed without a null check because only the login button, which shows
                    // it first, registers this receiver.
                    unregisterReceiver(receiver_fail);
                    unregisterReceiver(receiver_login);
                    unregisterReceiver(receiver_settings);
                } catch (Exception e) {}
                // Dismiss our dialog
                progDailog.dismiss();
                // Display the response
                Toast.makeText(getApplicationContext(), extras.getString("message"), Toast.LENGTH_LONG).show();
                Log.e("****BROADCAST RECEIVER", "Success: Fail - " + extras.getString("message")); 
              
            }
        }
    }; 

    private BroadcastReceiver receiver_fail_facebook = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Only handles broadcasts that carry extras; on failure it unregisters the login,
            // register and settings receivers registered in the Facebook flow.
            if (extras != null) {                         
                try {   
                    unregisterReceiver(receiver_login);
                    unregisterReceiver(receiver_register_facebook);
                    unregisterReceiver(receiver_settings);
                } catch (Exception e) {}
                // Dismiss our dialog
                if (progDailog != null) {
                    // progDailog may still be null if the failure arrives before the Graph
                    // callback has shown a dialog.
                    progDailog.dismiss();
                }
                // Display the response
                Toast.makeText(getApplicationContext(), extras.getString("message"), Toast.LENGTH_LONG).show();
                Log.e("****BROADCAST RECEIVER", "Success: Fail - " + extras.getString("message")); 
              
            }
        }
    }; 

    // Receiver to catch the password reset response
    private BroadcastReceiver receiver_reset = new BroadcastReceiver() {  
      @Override  
      public void onReceive(Context context, Intent intent) {  
        Bundle extras = intent.getExtras();  
        if (extras != null) {
          try {   
            unregisterReceiver(receiver_reset);
          } catch (Exception e) {}  
          String message;
          message = extras.getString("message");
          // The string "true" means the reset succeeded: it is swapped for a friendly message and
          // the overlay closes. Any other message is shown as it is and the overlay stays open for
          // another try.
          if (message.equals("true")) {
            message = "Please check your email to complete the password reset process.";
            closeForgotPassword();
          } 
          Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show(); 
          Log.e("****BROADCAST RECEIVER", "Success: Reset - " + message);          
        }  
      }  
    };     

}
