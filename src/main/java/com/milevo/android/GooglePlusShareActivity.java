/*
 * Shares a Post to Google+ through the Play services PlusClient. onCreate builds the client and
 * starts connecting, and onConnected reads the post passed in the "post_detail" extra, launches
 * the share intent and closes the activity. A connection failure that has a resolution starts it
 * under REQUEST_CODE_RESOLVE_ERR, and onActivityResult then reconnects on RESULT_OK or finishes on
 * RESULT_CANCELED. A failure without a resolution finishes at once, and the client is disconnected
 * in onStop.
 */
package com.milevo.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.milevo.android.helpers.AppPreferences;
import com.milevo.android.models.Post;
import com.milevo.android.models.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusShare;

import java.io.File;

public class GooglePlusShareActivity extends Activity implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener{

    /**
     * One request code serves both the error-resolution flow and the share intent, so
     * onActivityResult handles both results the same way.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;

    private ProgressDialog mConnectionProgressDialog;
    private PlusClient mPlusClient;
    /**
     * Last failure reported by onConnectionFailed; cleared when a resolution returns RESULT_OK.
     */
    private ConnectionResult mConnectionResult;
    private File casted_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_plus_share);

        mPlusClient = new PlusClient.Builder(this, this, this).setScopes(Scopes.PLUS_LOGIN).build();

        if (!mPlusClient.isConnected()) {
            if (mConnectionResult == null) {
                mPlusClient.connect();
            } else {
                try {
                    mConnectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
                } catch (IntentSender.SendIntentException e) {
                    // Try connecting again.
                    mConnectionResult = null;
                    mPlusClient.connect();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPlusClient.disconnect();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        Log.e("****GOOGLE+", "Connected");
        // The launching intent must carry a Serializable Post under "post_detail"; the share text
        // and link are built from it.
        Post p = (Post)(getIntent().getSerializableExtra("post_detail"));

        new AppPreferences(Session.currentSession().getContext());

        String thumb = "";
        String link = "";
        String text = "Check out this Post I made on MileVo! ";

        thumb = p.createImageURL();
        link = p.createShareURL();
        // A non-empty post message replaces the default text, and either way the link is appended
        // after a space, so message "Hello" with link L yields "Hello L".
        if(!p.getMessage().equals("")){
            text = p.getMessage();
        }
        String message = text+" "+link;

        Intent shareIntent = new PlusShare.Builder(this, mPlusClient)
                .setType("text/plain")
                .setText(message)
                .setContentDeepLinkId("post-to-google-milevo-01-android",
                            message, link,
                        Uri.parse(thumb))
                .getIntent();

        startActivityForResult(shareIntent, REQUEST_CODE_RESOLVE_ERR);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {

        Log.e("****GOOGLE+", "Result - Request Code: " + requestCode);
        Log.e("****GOOGLE+", "Result - Response Code: " + responseCode);

        // RESULT_OK means the user resolved the connection problem, so the stored failure is
        // dropped and connect() is retried, which calls onConnected on success.
        if (requestCode == REQUEST_CODE_RESOLVE_ERR && responseCode == RESULT_OK) {
            mConnectionResult = null;
            mPlusClient.connect();
        }

        if (requestCode == REQUEST_CODE_RESOLVE_ERR && responseCode == RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    public void onDisconnected() {
        // Nothing to do
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        Log.e("****GOOGLE+", "Connection failed: " + result);
        // Without a resolution there is nothing the user can do here, so the activity closes; with
        // one, the system resolution UI is started and its outcome returns through
        // onActivityResult.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
            } catch (IntentSender.SendIntentException e) {
                // Try connecting again.
                mPlusClient.connect();
            }
        }
        else{
            finish();
        }
        mConnectionResult = result;
    }

    public void finish(){
        super.finish();
    }
}
