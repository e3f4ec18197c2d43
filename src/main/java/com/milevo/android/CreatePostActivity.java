/*
 * Lets a user capture or pick a photo, video or audio clip, add a caption, audience, expiration
 * and share targets, and hand the finished post to PostUploadService. onCreate reads START_MODE
 * from the launching intent and does one of three things: starts a camera, gallery or video
 * capture activity, opens the built-in audio recorder, or builds the post form at once.
 * onActivityResult then routes each returned request code to the matching setup method. The three
 * setup methods build the same activity_create_post form and differ only in background and in
 * which post method the post button calls. imageUri, mPost and friends_only are the shared state
 * those steps fill in and the post methods send. Facebook and Google+ sign-in run alongside when
 * their share toggles are switched on.
 */
package com.milevo.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.library.utils.DecodeUtils;
import com.aviary.android.feather.library.utils.ImageSizes;
import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.helpers.PostExpiration;
import com.milevo.android.helpers.PostUploadService;
import com.milevo.android.helpers.Shares;
import com.milevo.android.models.Post;
import com.milevo.android.utils.ImageBlurringTask;
import com.milevo.android.views.PeddleBoard;
import com.milevo.android.widgets.FontableEditText;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

/**
 * This class provides the functionality for the post creation activity
 * including the functionality of the Aviary media editor.
 * <p/>
 *
 * This activity is entered from one of the following modes:
 *
 * 1 Camera: Uses the default android media capture functionality
 * 2 Gallery: Uses the default android gallery functionality
 * 3 Aviary: No action is taken
 * 4 Video: Uses the default android video capture functionality
 * 5 Audio: Records audio with the built-in audio recorder
 */
public class CreatePostActivity extends FragmentActivity implements Runnable,
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

    /**
     * Request code for the Aviary editor started from the edit button; its result always re-enters
     * setupImagePostView, with the edited image when the editor returns OK.
     */
    private static final int AVIARY_ACTIVITY_REQUEST_CODE = 1050;
    private static final String TAG = CreatePostActivity.class.getSimpleName();
    /**
     * Bundle key under which onSaveInstanceState stores imageUri and onCreate reads it back, so a
     * capture result still finds its target file after the activity is recreated.
     */
    public static final String IMAGE_URL = "IMAGE_URL";
    private Bitmap blurredBackground;
    private Bitmap backGround;
    /**
     * Root layout of the current form; each setup method looks it up again after setContentView
     * and draws the chosen background onto it.
     */
    private RelativeLayout contentView;
    private ImageBlurringTask blurringTask;
    /**
     * Intent extra read in onCreate to choose the start mode; a missing or unknown value falls to
     * the default branch, which shows the image form directly.
     */
    public static final String START_MODE = "START_MODE";
    /**
     * Values for START_MODE matched by the switch in onCreate; AVIARY_MODE has a case there but
     * sets up no view.
     */
    public static final int CAMERA_MODE = 1;
    public static final int GALLERY_MODE = 2;
    public static final int AVIARY_MODE = 3;
    public static final int VIDEO_MODE = 4;
    public static final int AUDIO_MODE = 5;

    /**
     * Request codes for startActivityForResult, each matched by its own branch in
     * onActivityResult; PICK_AUDIO_INTENT is only matched there, never started in this class.
     */
    private static final int TAKE_PICTURE_INTENT = 100;
    private static final int PICK_GALLERY_INTENT = 200;
    private static final int PICK_VIDEO_INTENT = 300;
    private static final int PICK_AUDIO_INTENT = 400;
    /**
     * Type codes for getOutputMediaFile; only image and video produce a file, so MEDIA_TYPE_AUDIO
     * yields null there.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_AUDIO = 3;

    private Session mFBSession;
    /**
     * Google+ client, rebuilt from scratch each time the Google+ toggle is switched on.
     */
    private PlusClient mPlusClient;
    /**
     * Last failed Google+ connection, kept by onConnectionFailed so the next toggle press can
     * start its resolution screen instead of a plain connect.
     */
    private ConnectionResult mConnectionResult;
    /**
     * Request code handed to startResolutionForResult when a Google+ connection failure is being
     * resolved.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;

    //Local View Elements
    private Spinner mPostToFeed;
    /**
     * Holder for the expiration chooser; the corner image toggles it between visible and
     * invisible, and a choice empties it.
     */
    private FrameLayout mMileVoBoard;
    /**
     * Shows the chosen expiration count; it and the label below are cleared for the "null" and "0"
     * choices.
     */
    private TextView mMileVoCount;
    private TextView mMileVoLabel;
    /**
     * Corner image whose picture reflects the current expiration and whose taps open or close the
     * chooser.
     */
    private ImageView mMileVoCorner;
    /**
     * Starts as a new file path under the pictures directory so the camera has a place to write;
     * later replaced by the gallery, editor, video or audio URI. It is null when that directory
     * cannot be made.
     */
    private Uri imageUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
    /**
     * Audience flag sent with the post; it becomes true only when the feed spinner selects the
     * item whose text is "Followers Only".
     */
    private Boolean friends_only = false;
    /**
     * The post being composed; the setup methods and the expiration chooser fill its expiration
     * fields, and the whole object is sent to the upload service.
     */
    private Post mPost = new Post();

    //audio functionality
    private boolean recordablestate = false;
    /**
     * Flipped by the record button; together with recordablestate just above, which keeps the
     * timer thread looping, it tells the stop button and the timer handler whether a recording is
     * live.
     */
    private boolean mIsRecording = false;
    /**
     * Flipped by the play button; stopPlaying clears it so the next play press starts again rather
     * than stopping.
     */
    private boolean mIsPlaying = false;
    /**
     * Path of the audio file, set once in onCreate's audio branch; it is static, so every instance
     * of this activity shares the same value.
     */
    private static String mFileName = null;
    /**
     * Count of timer ticks shown as seconds, reset to zero each time a timer thread starts.
     */
    private int time = 0;
    /**
     * Live recorder between startRecording and stopRecording or onPause; null otherwise, which
     * stopRecording checks before stopping it.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Live player from startPlaying until stopPlaying or onPause release it; null otherwise.
     */
    private MediaPlayer mPlayer = null;
    private TextView mTimer = null;
    private TextView mTimerLabel = null;
    /**
     * Post button of the recorder screen; hidden until a recording is first started.
     */
    private Button mPostAudio = null;

    /**
     * One callback passed to every Facebook open and restore call in this activity, so all state
     * changes end up in SessionStatusCallback.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    /**
     * Reference to this activity for use inside the anonymous listeners and the inner callback
     * class, where this means the inner object.
     */
    private Activity activity = this;

    /**
     * Method that is called on the creation of this activity and will
     * setup the correct functionality based on the MODE provided.
     *
     * @param savedInstanceState the saved instance state of the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Default expiration string, set before the mode switch so the default branch and later
        // setup methods always find a value to parse.
        mPost.setExpires_in("2592000");
        super.onCreate(savedInstanceState);

        // Reuse an existing Facebook session; otherwise restore one from saved state, else create
        // a new one, and open it for reading only when a cached token was loaded.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            // CREATED_TOKEN_LOADED means a cached token exists, so opening for read can proceed
            // without showing a login screen.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
            }
        }

        // Setup the initial state of the uri for the image location if present *******************
        if (savedInstanceState != null && savedInstanceState.getParcelable(IMAGE_URL) != null) {
            // Read before the switch so that a recreated activity keeps the file URI the capture
            // app was told to write to, instead of the fresh one from the field initializer.
            imageUri = savedInstanceState.getParcelable(IMAGE_URL);
        }

        //Redirect to the correct activity based on the mode *********************************
        switch (getIntent().getIntExtra(START_MODE, 0)) {
            // Each capture or pick branch only starts another activity; the form itself is built
            // later when onActivityResult receives that activity's result.
            case CAMERA_MODE:
                //At this point the calling Activity has indicated it wants to take a photo.
                Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full image to imageUri, so the TAKE_PICTURE branch of
                // onActivityResult relies on this field and ignores the returned data.
                photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(photoIntent, TAKE_PICTURE_INTENT);
                break;
            case GALLERY_MODE:
                //At this point the calling Activity has indicated it wants to use the gallery.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // EXTRA_LOCAL_ONLY asks the picker to offer only items already stored on the
                // device.
                galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(galleryIntent, PICK_GALLERY_INTENT);
                break;
            case VIDEO_MODE:
                // Switches imageUri to a fresh .mp4 path before the capture app is told to write
                // there, so the later video form reads the same file.
                imageUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
                Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // Quality 1 requests the high-quality setting, and EXTRA_DURATION_LIMIT caps the
                // recording at 30 seconds.
                videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
                videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(videoIntent, PICK_VIDEO_INTENT);
                break;
            // No view is set up in this mode.
            case AVIARY_MODE:
                break;
            case AUDIO_MODE:
                // The random value is six digits, from 100000 to 999999; for example nextInt
                // returning 23456 gives n = 123456 and a path ending in /audio_123456.mp4.
                int n = 100000 + new Random().nextInt(900000);
                String ran = Integer.toString(n);
                mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
                mFileName += "/audio_" + ran + ".mp4";
                //start the audio recorder here
                setupAudioRecorder();
                break;
            default:
                // A missing or unrecognised START_MODE shows the image form at once with the
                // current imageUri.
                setupImagePostView();
                break;
        }
    }

    /**
     * Saves the Facebook session and imageUri so onCreate can restore both if the activity is
     * destroyed while another app, such as the camera, is in front.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);

        outState.putParcelable(IMAGE_URL, imageUri);
    }

    /**
     * Method that will be called from the interface media capture functionality after the
     * media has been saved.  The function will take the required action based on the mode
     * that was used to create the media.
     * @param requestCode The request code of the media called passed with the media save.
     * @param resultCode The result code of the media.
     * @param data The data saved with the captured media.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each known request code has its own branch; a cancel or any other non-OK result finishes
        // the activity, except for the editor, which returns to the image form either way.
        if (requestCode == TAKE_PICTURE_INTENT) {
            if (resultCode == RESULT_OK) {
                setupImagePostView();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == PICK_GALLERY_INTENT) {
            if (resultCode == RESULT_OK) {
                //Re-parse the Uri of the chosen item
                String uriString = data.getData().toString();
                // Round-tripping through a string gives a new Uri parsed from the same text as the
                // picked item.
                imageUri = Uri.parse(uriString);

                ContentResolver cR = getContentResolver();
                // Asks the content provider for the MIME type, for example image/jpeg, which
                // decides between the image and video forms below.
                String type = cR.getType(imageUri);

                // An image type, or no type at all (the picker asks for images), shows the image;
                // anything else is treated as video.
                if(type == null || type.contains("image"))
                    setupImagePostView();
                else
                    setupVideoPostView();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            } else {
                finish();
            }
        } else if (requestCode == AVIARY_ACTIVITY_REQUEST_CODE) {
            // A cancelled editor leaves imageUri on the unedited image, so the form is rebuilt in
            // both cases.
            if (resultCode == RESULT_OK) {
                //Set the filtered image as the display
                imageUri = data.getData();
                setupImagePostView();
            } else {
                setupImagePostView();
            }
        } else if (requestCode == PICK_VIDEO_INTENT) {
            if (resultCode == RESULT_OK) {
                // The capture app wrote the video to the imageUri chosen in onCreate's video
                // branch.
                setupVideoPostView();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            } else {
                finish();
            }
        } else if (requestCode == PICK_AUDIO_INTENT) {
            if (resultCode == RESULT_OK) {
                // The audio result carries its URI in the data intent rather than in a preset
                // file.
                imageUri = data.getData();
                setupAudioPostView();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            } else {
                finish();
            }
        } else {
            // Any other request code goes to the active Facebook session so its login and
            // permission flows can complete.
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases recorder and player when the activity leaves the foreground and nulls the
        // fields, so later stop calls skip them.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        // Tells the app object this activity is no longer in front; onResume reports the reverse.
        MilevoApp.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();

        MilevoApp.activityResumed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Click handler for the Facebook toggle; switching it on starts Facebook sign-in, switching it
     * off does nothing further, and getShares reads the final state.
     */
    public void onPostFacebook(View v) {
        Log.e("****CREATE POST", "Post Facebook Clicked");
        final ToggleButton toggle = (ToggleButton)findViewById(R.id.post_to_facebook);
        if(toggle.isChecked()) {
            authenticateFacebook();
        }
    }

    /**
     * A null session or one with an empty access token is replaced by a new one, which is opened
     * for reading straight away only when a cached token was loaded.
     */
    private void authenticateFacebook() {
        Session session = Session.getActiveSession();
        if (session == null || session.getAccessToken().equals("")) {
            Log.e("****FACEBOOK SESSION", "NULL so start new");
            session = new Session(this);
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this)
                        .setCallback(statusCallback));
            }
        }

        // A session that is neither opened nor closed asks for the basic_info, email and
        // user_birthday read permissions; otherwise openActiveSession is used with login UI
        // allowed. In both cases SessionStatusCallback receives the resulting state.
        if (!session.isOpened() && !session.isClosed()) {
            Log.e("****FACEBOOK SESSION", "Open for read request");
            session.openForRead(new Session.OpenRequest(activity)
                    .setPermissions(Arrays.asList("basic_info", "email", "user_birthday"))
                    .setCallback(statusCallback));
        } else {
            Log.e("****FACEBOOK SESSION", "Open active session");
            Session.openActiveSession(activity, true, statusCallback);
        }
    }

    /**
     * Click handler for the Twitter toggle; it only logs, and the toggle's state is read later by
     * getShares.
     */
    public void onPostTwitter(View v) {
        Log.e("****CREATE POST", "Post Twitter Clicked");
        final ToggleButton toggle = (ToggleButton)findViewById(R.id.post_to_twitter);
        if(toggle.isChecked()) {
        }
    }

    /**
     * Click handler for the Google+ toggle; switching it on builds a client with the plus.login
     * scope and tries to connect it.
     */
    public void onPostPlus(View v) {
        Log.e("****CREATE POST", "Post Plus Clicked");
        final ToggleButton toggle = (ToggleButton)findViewById(R.id.post_to_plus);
        if(toggle.isChecked()) {
            mPlusClient = new PlusClient.Builder(this, this, this)
                    .setScopes("https://www.googleapis.com/auth/plus.login")
                    .build();

            if(!mPlusClient.isConnected()) {
                // With no earlier failure, connect and let onConnected or onConnectionFailed
                // report back.
                if (mConnectionResult == null) {
                    mPlusClient.connect();
                //If we already have one call the resolveForResult()
                } else {
                    try {
                        // A stored failure is resolved through its own screen; if that screen
                        // cannot start, the stored result is dropped and a plain connect is tried
                        // instead.
                        mConnectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
                    } catch (IntentSender.SendIntentException e) {
                        // Try connecting again.
                        mConnectionResult = null;
                        mPlusClient.connect();
                    }
                }
            }
        }
    }

    /**
     * Click handler for the Milevo toggle; it only logs, and getShares reads the toggle when
     * posting.
     */
    public void onPostMilevo(View v) {
        Log.e("****CREATE POST", "Post Milevo Clicked");
        final ToggleButton toggle = (ToggleButton)findViewById(R.id.post_to_bp);
        if(toggle.isChecked()) {
        }
    }

    /**
     * Method used to set the default view where an image is used.  This method will be called initially after the image
     *  source has been setup.  If the Aviary api is used for editing the image this method will be called again after
     * the image has been filtered/cropped..
     */
    private void setupImagePostView() {
        //Setup the initial content view of the Post class
        setContentView(R.layout.activity_create_post);
        // Looked up again after every setContentView, since each call replaces the whole view
        // tree.
        contentView = (RelativeLayout) findViewById(R.id.layout);

        //Setup the button that will cancel the creation of the post
        findViewById(R.id.cancel_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Setup the edit text to remove focus when the keyboard is dismissed
        final FontableEditText textEntry = (FontableEditText)findViewById(R.id.add_caption);
        // Clearing focus when the keyboard closes keeps the caption field from holding focus after
        // editing.
        textEntry.setOnKeyboardDismiss(new FontableEditText.OnKeyboardDismiss() {
            @Override
            public void onDismiss(FontableEditText txtView) {
                txtView.clearFocus();
            }
        });

        ToggleButton milevoButton = (ToggleButton)findViewById(R.id.post_to_bp);
        // Each share toggle keeps its layout state unless the session preference is non-null.
        // Milevo is only ever unchecked here, and the others are only ever checked.
        if(com.milevo.android.models.Session.currentSession().getShare_milevo() != null && !com.milevo.android.models.Session.currentSession().getShare_milevo())
            milevoButton.setChecked(false);

        ToggleButton twitterButton = (ToggleButton)findViewById(R.id.post_to_twitter);
        if(com.milevo.android.models.Session.currentSession().getShare_twitter() != null && com.milevo.android.models.Session.currentSession().getShare_twitter())
            twitterButton.setChecked(true);

        ToggleButton plusButton = (ToggleButton)findViewById(R.id.post_to_plus);
        if(com.milevo.android.models.Session.currentSession().getShare_google() != null && com.milevo.android.models.Session.currentSession().getShare_google())
            plusButton.setChecked(true);

        ToggleButton facebookButton = (ToggleButton)findViewById(R.id.post_to_facebook);
        if(com.milevo.android.models.Session.currentSession().getShare_facebook() != null && com.milevo.android.models.Session.currentSession().getShare_facebook()) {
            // Sign-in starts as soon as Facebook is the saved default, before the user touches the
            // toggle.
            authenticateFacebook();
            facebookButton.setChecked(true);
        }

        // setup the milevo expiration corner
        mMileVoCorner = (ImageView) findViewById(R.id.create_post_milevo_corner);
        mMileVoCount = (TextView) findViewById(R.id.create_post_expires);
        mMileVoLabel = (TextView) findViewById(R.id.create_post_expires_label);
        mMileVoBoard = (FrameLayout) findViewById(R.id.milevo_board);
        // A saved default other than -1 replaces the onCreate value in both expiration fields. The
        // count shows expires_in minus one, so a default of 5 passes 4 to getExpiration while the
        // colour and label get 5. Without such a default only the corner picture is set, from the
        // onCreate value.
        if(com.milevo.android.models.Session.currentSession().getDefault_post_expires() != null && com.milevo.android.models.Session.currentSession().getDefault_post_expires() != -1) {
            mPost.setExpires(com.milevo.android.models.Session.currentSession().getDefault_post_expires().toString());
            mPost.setExpires_in(com.milevo.android.models.Session.currentSession().getDefault_post_expires().toString());
            mMileVoCorner.setImageResource(PostExpiration.getExpirationColor(com.milevo.android.models.Session.currentSession().getContext(), Integer.parseInt(mPost.getExpires_in())));
            mMileVoCount.setText(PostExpiration.getExpiration(Integer.parseInt(mPost.getExpires_in()) - 1));
            mMileVoLabel.setText(PostExpiration.getExpirationLabel(Integer.parseInt(mPost.getExpires_in())));
        }
        else {
            mMileVoCorner.setImageResource(PostExpiration.getExpirationColor(com.milevo.android.models.Session.currentSession().getContext(), Integer.parseInt(mPost.getExpires_in())));
        }
        // Tapping the corner shows the board and builds a fresh PeddleBoard each time it opens;
        // tapping while it is visible only hides it.
        mMileVoCorner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMileVoBoard.getVisibility() == View.INVISIBLE) {
                    mMileVoBoard.setVisibility(View.VISIBLE);
                    // milevo receives the chosen value as a string, which is stored in both
                    // expiration fields before the display is updated.
                    PeddleBoard pb = new PeddleBoard(mPost) {
                        @Override
                        public void milevo(View pressed, String num) {
                            mPost.setExpires(num);
                            mPost.setExpires_in(num);
                            // The strings "null" and "0" each get a fixed corner image and empty
                            // texts; any other value must parse as an integer and is shown the
                            // same way as the default above.
                            if (mPost.getExpires_in().equals("null")) {
                                mMileVoCorner.setImageResource(R.drawable.corner_green_2);
                                mMileVoCount.setText("");
                                mMileVoLabel.setText("");
                            } else if (mPost.getExpires_in().equals("0")) {
                                mMileVoCorner.setImageResource(R.drawable.corner_red_1);
                                mMileVoCount.setText("");
                                mMileVoLabel.setText("");
                            } else {
                                mMileVoCorner.setImageResource(PostExpiration.getExpirationColor(com.milevo.android.models.Session.currentSession().getContext(), Integer.parseInt(mPost.getExpires_in())));
                                mMileVoCount.setText(PostExpiration.getExpiration(Integer.parseInt(mPost.getExpires_in()) - 1));
                                mMileVoLabel.setText(PostExpiration.getExpirationLabel(Integer.parseInt(mPost.getExpires_in())));
                            }

                            //UnLoad the milevo chooser
                            mMileVoBoard.removeAllViews();
                            // The emptied board is laid out again but stays visible, so the next
                            // corner tap takes the hide branch.
                            mMileVoBoard.requestLayout();
                        }
                    };

                    //Get the pixels from the DP
                    View boardView = pb.loadPeddleBoard(DisplaySize.DPtoPX(250.0F));
                    mMileVoBoard.addView(boardView);
                } else {
                    mMileVoBoard.setVisibility(View.INVISIBLE);
                }
            }
        });

        //Setup the settings for who the post is for
        mPostToFeed = (Spinner)findViewById(R.id.post_to_feed);
        // A saved friends-only default selects the second spinner item; the listener below sets
        // friends_only from the item's text, not from its position.
        if(com.milevo.android.models.Session.currentSession().getDefault_post_friends_only() != null && com.milevo.android.models.Session.currentSession().getDefault_post_friends_only() )
            mPostToFeed.setSelection(1);

        mPostToFeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Log.e("****FEED SELECTION", "Selected Value: " + adapterView.getItemAtPosition(position));
                //Setup Friends Only
                if(adapterView.getItemAtPosition(position).equals("Followers Only"))
                    friends_only = true;
                else
                    friends_only = false;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        //Setup the post button that saves the image/caption and closes this activity
        final Button postButton = (Button)findViewById(R.id.post_button);
        // post reads the caption and share toggles at click time, so any change made before
        // tapping is included.
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });

        //Setup the edit button so that the user can go back to aviary editor if desired
        final Button editButton = (Button)findViewById(R.id.edit_image);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor receives the current imageUri as input, and its result comes back
                // through AVIARY_ACTIVITY_REQUEST_CODE to rebuild this form.
                Intent imageEditorIntent = new Intent(getApplicationContext(), FeatherActivity.class);
                imageEditorIntent.setData(imageUri);

                imageEditorIntent.putExtra("extra-api-key-secret", "YOUR_AVIARY_API_SECRET");
                startActivityForResult(imageEditorIntent, AVIARY_ACTIVITY_REQUEST_CODE);
            }
        });

        //Set the background of the relative layout for this activity
        try {
            if(imageUri.toString().startsWith("content://")) {
                ImageSizes sizes = new ImageSizes();
                DisplayMetrics metrics  = getResources().getDisplayMetrics();
                // Bounds are two thirds of the screen; a 1080 by 1920 pixel screen gives 720 by
                // 1280.
                int maxAllowedWidth  = (int) ((float) metrics.widthPixels / 1.5);
                int maxAllowedHeight = (int) ((float) metrics.heightPixels / 1.5);

                // DecodeUtils decodes the image from the content URI against those bounds,
                // recording sizes in the ImageSizes object.
                Bitmap bitmap = DecodeUtils.decode(getApplicationContext(), imageUri, maxAllowedWidth, maxAllowedHeight, sizes);
                contentView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            }
            else {
                //Setup the background of the activity based on the provided URI
                InputStream inputStream = new FileInputStream(imageUri.getPath());
                // Drawable.createFromStream decodes the file at its full size, with no scaling.
                Drawable d = Drawable.createFromStream(inputStream, null);
                contentView.setBackgroundDrawable(d);
                inputStream.close();
            }

            InputStream inputStream = new FileInputStream(imageUri.getPath());
            Drawable d = Drawable.createFromStream(inputStream, null);
            contentView.setBackgroundDrawable(d);
            inputStream.close();


        } catch (IOException e) {
            // A read failure only prints the trace, leaving the form without an image background
            // rather than closing the activity.
            e.printStackTrace();
        }
    }

    /**
     * Builds the same form as setupImagePostView for a video at imageUri, but posting calls
     * postVideo, the edit button gets no handler, and the background is a frame taken from the
     * video.
     */
    private void setupVideoPostView() {
        MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
        // The retriever opens the video first; it is used only at the end to take the background
        // frame.
        mediaRetriever.setDataSource(getApplicationContext(), imageUri);

        //Setup the initial content view of the Post class
        setContentView(R.layout.activity_create_post);
        contentView = (RelativeLayout) findViewById(R.id.layout);

        //Setup the button that will cancel the creation of the post
        findViewById(R.id.cancel_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Setup the edit text to remove focus when the keyboard is dismissed
        final FontableEditText textEntry = (FontableEditText)findViewById(R.id.add_caption);
        textEntry.setOnKeyboardDismiss(new FontableEditText.OnKeyboardDismiss() {
            @Override
            public void onDismiss(FontableEditText txtView) {
                txtView.clearFocus();
            }
        });

        // Same share-toggle defaults as the image form, including starting Facebook sign-in when
        // that share is the saved default.
        ToggleButton milevoButton = (ToggleButton)findViewById(R.id.post_to_bp);
        if(com.milevo.android.models.Session.currentSession().getShare_milevo() != null && !com.milevo.android.models.Session.currentSession().getShare_milevo())
            milevoButton.setChecked(false);

        ToggleButton twitterButton = (ToggleButton)findViewById(R.id.post_to_twitter);
        if(com.milevo.android.models.Session.currentSession().getShare_twitter() != null && com.milevo.android.models.Session.currentSession().getShare_twitter())
            twitterButton.setChecked(true);

        ToggleButton plusButton = (ToggleButton)findViewById(R.id.post_to_plus);
        if(com.milevo.android.models.Session.currentSession().getShare_google() != null && com.milevo.android.models.Session.currentSession().getShare_google())
            plusButton.setChecked(true);

        ToggleButton facebookButton = (ToggleButton)findViewById(R.id.post_to_facebook);
        if(com.milevo.android.models.Session.currentSession().getShare_facebook() != null && com.milevo.android.models.Session.currentSession().getShare_facebook()) {
            authenticateFacebook();
            facebookButton.setChecked(true);
        }

        // setup the milevo expiration corner
        mMileVoCorner = (ImageView) findViewById(R.id.create_post_milevo_corner);
        mMileVoCount = (TextView) findViewById(R.id.create_post_expires);
        mMileVoLabel = (TextView) findViewById(R.id.create_post_expires_label);
        mMileVoBoard = (FrameLayout) findViewById(R.id.milevo_board);
        // Same expiration default handling as the image form: a saved value other than -1 is used,
        // otherwise only the corner reflects the onCreate value.
        if(com.milevo.android.models.Session.currentSession().getDefault_post_expires() != null && com.milevo.android.models.Session.currentSession().getDefault_post_expires() != -1) {
            mPost.setExpires(com.milevo.android.models.Session.currentSession().getDefault_post_expires().toString());
            mPost.setExpires_in(com.milevo.android.models.Session.currentSession().getDefault_post_expires().toString());
            mMileVoCorner.setImageResource(PostExpiration.getExpirationColor(com.milevo.android.models.Session.currentSession().getContext(), Integer.parseInt(mPost.getExpires_in())));
            mMileVoCount.setText(PostExpiration.getExpiration(Integer.parseInt(mPost.getExpires_in()) - 1));
            mMileVoLabel.setText(PostExpiration.getExpirationLabel(Integer.parseInt(mPost.getExpires_in())));
        }
        else {
            mMileVoCorner.setImageResource(PostExpiration.getExpirationColor(com.milevo.android.models.Session.currentSession().getContext(), Integer.parseInt(mPost.getExpires_in())));
        }

        // Same chooser behaviour as the image form: a fresh board each time it opens, and a choice
        // empties it but leaves it visible.
        mMileVoCorner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMileVoBoard.getVisibility() == View.INVISIBLE) {
                    mMileVoBoard.setVisibility(View.VISIBLE);
                    PeddleBoard pb = new PeddleBoard(mPost) {
                        @Override
                        public void milevo(View pressed, String num) {
                            mPost.setExpires(num);
                            mPost.setExpires_in(num);
                            if (mPost.getExpires_in().equals("null")) {
                                mMileVoCorner.setImageResource(R.drawable.corner_green_2);
                                mMileVoCount.setText("");
                                mMileVoLabel.setText("");
                            } else if (mPost.getExpires_in().equals("0")) {
                                mMileVoCorner.setImageResource(R.drawable.corner_red_1);
                                mMileVoCount.setText("");
                                mMileVoLabel.setText("");
                            } else{
                                mMileVoCorner.setImageResource(PostExpiration.getExpirationColor(com.milevo.android.models.Session.currentSession().getContext(), Integer.parseInt(mPost.getExpires_in())));
                                mMileVoCount.setText(PostExpiration.getExpiration(Integer.parseInt(mPost.getExpires_in()) - 1));
                                mMileVoLabel.setText(PostExpiration.getExpirationLabel(Integer.parseInt(mPost.getExpires_in())));
                            }

                            //UnLoad the milevo chooser
                            mMileVoBoard.removeAllViews();
                            mMileVoBoard.requestLayout();
                        }
                    };

                    //Get the pixels from the DP
                    View boardView = pb.loadPeddleBoard(DisplaySize.DPtoPX(250.0F));
                    mMileVoBoard.addView(boardView);
                } else {
                    mMileVoBoard.setVisibility(View.INVISIBLE);
                }
            }
        });

        //Setup the settings for who the post is for
        mPostToFeed = (Spinner) findViewById(R.id.post_to_feed);
        // A saved friends-only default selects the second spinner item, as in the image form.
        if(com.milevo.android.models.Session.currentSession().getDefault_post_friends_only() != null && com.milevo.android.models.Session.currentSession().getDefault_post_friends_only())
            mPostToFeed.setSelection(1);

        mPostToFeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Log.e("****FEED SELECTION", "Selected Value: " + adapterView.getItemAtPosition(position));
                //Setup Friends Only
                if(adapterView.getItemAtPosition(position).equals("Followers Only"))
                    friends_only = true;
                else
                    friends_only = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //Setup the post button that saves the video/caption and closes this activity
        final Button postButton = (Button)findViewById(R.id.post_button);
        // postVideo sends the same data as post but with the video flag set.
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postVideo();
            }
        });

        //Set the background of the relative layout for this activity
        ImageSizes sizes = new ImageSizes();
        DisplayMetrics metrics  = getResources().getDisplayMetrics();
        int maxAllowedWidth  = (int) ((float) metrics.widthPixels / 1.5);
        int maxAllowedHeight = (int) ((float) metrics.heightPixels / 1.5);

        //Use the first frame of the video as the background
        Bitmap bitmap = mediaRetriever.getFrameAtTime(0);
        // getFrameAtTime takes its time in microseconds, so 0 asks for a frame at the very start
        // of the video.
        contentView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    /**
     * Builds the same form for audio at imageUri; posting calls postAudio, the edit button gets no
     * handler, and the background is the fixed equalizer drawable.
     */
    private void setupAudioPostView() {
        MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
        mediaRetriever.setDataSource(getApplicationContext(), imageUri);

        //Setup the initial content view of the Post class
        setContentView(R.layout.activity_create_post);
        contentView = (RelativeLayout) findViewById(R.id.layout);

        //Setup the button that will cancel the creation of the post
        findViewById(R.id.cancel_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Setup the edit text to remove focus when the keyboard is dismissed
        final FontableEditText textEntry = (FontableEditText)findViewById(R.id.add_caption);
        textEntry.setOnKeyboardDismiss(new FontableEditText.OnKeyboardDismiss() {
            @Override
            public void onDismiss(FontableEditText txtView) {
                txtView.clearFocus();
            }
        });

        // Same share-toggle defaults as the image form.
        ToggleButton milevoButton = (ToggleButton)findViewById(R.id.post_to_bp);
        if(com.milevo.android.models.Session.currentSession().getShare_milevo() != null && !com.milevo.android.models.Session.currentSession().getShare_milevo())
            milevoButton.setChecked(false);

        ToggleButton twitterButton = (ToggleButton)findViewById(R.id.post_to_twitter);
        if(com.milevo.android.models.Session.currentSession().getShare_twitter() != null && com.milevo.android.models.Session.currentSession().getShare_twitter())
            twitterButton.setChecked(true);

        ToggleButton plusButton = (ToggleButton)findViewById(R.id.post_to_plus);
        if(com.milevo.android.models.Session.currentSession().getShare_google() != null && com.milevo.android.models.Session.currentSession().getShare_google())
            plusButton.setChecked(true);

        ToggleButton facebookButton = (ToggleButton)findViewById(R.id.post_to_facebook);
        if(com.milevo.android.models.Session.currentSession().getShare_facebook() != null && com.milevo.android.models.Session.currentSession().getShare_facebook()) {
            authenticateFacebook();
            facebookButton.setChecked(true);
        }

        // setup the milevo expiration corner
        mMileVoCorner = (ImageView) findViewById(R.id.create_post_milevo_corner);
        mMileVoCount = (TextView) findViewById(R.id.create_post_expires);
        mMileVoLabel = (TextView) findViewById(R.id.create_post_expires_label);
        mMileVoBoard = (FrameLayout) findViewById(R.id.milevo_board);
        // Same expiration default handling as the image form.
        if(com.milevo.android.models.Session.currentSession().getDefault_post_expires() != null && com.milevo.android.models.Session.currentSession().getDefault_post_expires() != -1) {
            mPost.setExpires(com.milevo.android.models.Session.currentSession().getDefault_post_expires().toString());
            mPost.setExpires_in(com.milevo.android.models.Session.currentSession().getDefault_post_expires().toString());
            mMileVoCorner.setImageResource(PostExpiration.getExpirationColor(com.milevo.android.models.Session.currentSession().getContext(), Integer.parseInt(mPost.getExpires_in())));
            mMileVoCount.setText(PostExpiration.getExpiration(Integer.parseInt(mPost.getExpires_in()) - 1));
            mMileVoLabel.setText(PostExpiration.getExpirationLabel(Integer.parseInt(mPost.getExpires_in())));
        }
        else {
            mMileVoCorner.setImageResource(PostExpiration.getExpirationColor(com.milevo.android.models.Session.currentSession().getContext(), Integer.parseInt(mPost.getExpires_in())));
        }
        // Same chooser behaviour as the image form.
        mMileVoCorner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMileVoBoard.getVisibility() == View.INVISIBLE) {
                    mMileVoBoard.setVisibility(View.VISIBLE);
                    PeddleBoard pb = new PeddleBoard(mPost) {
                        @Override
                        public void milevo(View pressed, String num) {
                            mPost.setExpires(num);
                            mPost.setExpires_in(num);
                            if (mPost.getExpires_in().equals("null")) {
                                mMileVoCorner.setImageResource(R.drawable.corner_green_2);
                                mMileVoCount.setText("");
                                mMileVoLabel.setText("");
                            } else if (mPost.getExpires_in().equals("0")) {
                                mMileVoCorner.setImageResource(R.drawable.corner_red_1);
                                mMileVoCount.setText("");
                                mMileVoLabel.setText("");
                            } else {
                                mMileVoCorner.setImageResource(PostExpiration.getExpirationColor(com.milevo.android.models.Session.currentSession().getContext(), Integer.parseInt(mPost.getExpires_in())));
                                mMileVoCount.setText(PostExpiration.getExpiration(Integer.parseInt(mPost.getExpires_in()) - 1));
                                mMileVoLabel.setText(PostExpiration.getExpirationLabel(Integer.parseInt(mPost.getExpires_in())));
                            }

                            //UnLoad the milevo chooser
                            mMileVoBoard.removeAllViews();
                            mMileVoBoard.requestLayout();
                        }
                    };

                    //Get the pixels from the DP
                    View boardView = pb.loadPeddleBoard(DisplaySize.DPtoPX(250.0F));
                    mMileVoBoard.addView(boardView);
                } else {
                    mMileVoBoard.setVisibility(View.INVISIBLE);
                }
            }
        });

        //Setup the settings for who the post is for
        mPostToFeed = (Spinner) findViewById(R.id.post_to_feed);
        // A saved friends-only default selects the second spinner item, as in the other forms.
        if(com.milevo.android.models.Session.currentSession().getDefault_post_friends_only() != null && com.milevo.android.models.Session.currentSession().getDefault_post_friends_only())
            mPostToFeed.setSelection(1);

        mPostToFeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Log.e("****FEED SELECTION", "Selected Value: " + adapterView.getItemAtPosition(position));
                //Setup Friends Only
                if(adapterView.getItemAtPosition(position).equals("Followers Only"))
                    friends_only = true;
                else
                    friends_only = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //Setup the post button that saves the audio/caption and closes this activity
        final Button postButton = (Button)findViewById(R.id.post_button);
        // postAudio sends the same data as post but with the audio flag set.
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postAudio();
            }
        });

        //Set the background of the relative layout for this activity
        ImageSizes sizes = new ImageSizes();
        DisplayMetrics metrics  = getResources().getDisplayMetrics();
        int maxAllowedWidth  = (int) ((float) metrics.widthPixels / 1.5);
        int maxAllowedHeight = (int) ((float) metrics.heightPixels / 1.5);

        //Use the equalizer image as the background
        Drawable d = getResources().getDrawable(R.drawable.equalizer);
        // The cast assumes the equalizer resource is a bitmap drawable; its bitmap is wrapped
        // again for the background.
        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
        contentView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    /**
     * Packs the post, media URI, audience, caption and share list into a PostUploadService intent
     * with the video flag set, starts the service and closes the activity; the upload goes on in
     * the service after this screen is gone.
     */
    private void postVideo() {
        Intent service = new Intent(getApplicationContext(), PostUploadService.class);
        service.putExtra(PostUploadService.EXTRA_POST, mPost);
        service.putExtra(PostUploadService.EXTRA_DATA_URI, imageUri);
        service.putExtra(PostUploadService.EXTRA_FRIENDS_ONLY, friends_only);

        final FontableEditText textEntry = (FontableEditText)findViewById(R.id.add_caption);
        // The caption is read from the current layout at click time; an empty field sends an empty
        // string.
        service.putExtra(PostUploadService.EXTRA_MESSAGE, textEntry.getEditableText().toString());
        service.putExtra(PostUploadService.EXTRA_IS_VIDEO, true);
        service.putExtra(PostUploadService.EXTRA_IS_AUDIO, false);
        service.putStringArrayListExtra(PostUploadService.EXTRA_SHARES, getShares());

        // The service is started before finish, so the intent is already delivered when the
        // activity ends.
        startService(service);
        finish();
    }

    /**
     * Same intent as postVideo except that only the audio flag is true.
     */
    private void postAudio() {
        Intent service = new Intent(getApplicationContext(), PostUploadService.class);
        service.putExtra(PostUploadService.EXTRA_POST, mPost);
        service.putExtra(PostUploadService.EXTRA_DATA_URI, imageUri);
        service.putExtra(PostUploadService.EXTRA_FRIENDS_ONLY, friends_only);

        final FontableEditText textEntry = (FontableEditText)findViewById(R.id.add_caption);
        service.putExtra(PostUploadService.EXTRA_MESSAGE, textEntry.getEditableText().toString());
        service.putExtra(PostUploadService.EXTRA_IS_VIDEO, false);
        service.putExtra(PostUploadService.EXTRA_IS_AUDIO, true);
        service.putStringArrayListExtra(PostUploadService.EXTRA_SHARES, getShares());

        startService(service);
        finish();
    }

    /**
     * Image variant of the same upload intent: both the video and audio flags are false.
     */
    private void post() {
        //Start the upload service to post the picture.
        Intent service = new Intent(getApplicationContext(), PostUploadService.class);
        service.putExtra(PostUploadService.EXTRA_POST, mPost);
        service.putExtra(PostUploadService.EXTRA_DATA_URI, imageUri);
        service.putExtra(PostUploadService.EXTRA_FRIENDS_ONLY, friends_only);

        final FontableEditText textEntry = (FontableEditText)findViewById(R.id.add_caption);
        service.putExtra(PostUploadService.EXTRA_MESSAGE, textEntry.getEditableText().toString());
        service.putExtra(PostUploadService.EXTRA_IS_VIDEO, false);
        service.putExtra(PostUploadService.EXTRA_IS_AUDIO, false);
        service.putStringArrayListExtra(PostUploadService.EXTRA_SHARES, getShares());

        startService(service);
        finish();
    }

    /**
     * The list always uses the order Milevo, Twitter, Google+, Facebook and holds only checked
     * toggles. It is empty when none are checked.
     */
    private ArrayList<String> getShares() {
        ArrayList<String> share = new ArrayList<String>();

        // Toggles are found by id in the current layout, so this works only after a setup method
        // has set activity_create_post.
        final ToggleButton milevoButton = (ToggleButton)findViewById(R.id.post_to_bp);
        if(milevoButton.isChecked())
            share.add(Shares.MILEVO.name());

        final ToggleButton twitterButton = (ToggleButton)findViewById(R.id.post_to_twitter);
        if(twitterButton.isChecked())
            share.add(Shares.TWITTER.name());

        final ToggleButton plusButton = (ToggleButton)findViewById(R.id.post_to_plus);
        if(plusButton.isChecked())
            share.add(Shares.GOOGLE_PLUS.name());

        final ToggleButton facebookButton = (ToggleButton)findViewById(R.id.post_to_facebook);
        if(facebookButton.isChecked())
            share.add(Shares.FACEBOOK.name());

        // Enum names are sent, so Milevo and Facebook checked gives the list MILEVO, FACEBOOK.
        return share;
    }

    /** Create a Uri file for saving an image or video; null when no file can be had there */
    private static Uri getOutputMediaFileUri(int type){
        File file = getOutputMediaFile(type);
        return file == null ? null : Uri.fromFile(file);
    }

    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(int type){
        File mediaFile = null;
        // All image and video files go into a MyCameraApp folder inside the shared pictures
        // directory.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MyCameraApp");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // If the folder cannot be made, null is returned, and getOutputMediaFileUri passes
            // that null on.
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Names are IMG_ or VID_ plus a yyyyMMdd_HHmmss stamp, so two files of one type made in
        // the same second share one name.
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        }
        else {
            // Any other type, including MEDIA_TYPE_AUDIO, gets no file here.
            return null;
        }

        // Only the path is built; the file itself is written later by the capture app.
        return mediaFile;
    }

    /**
     * Method that will read the data from the os file and return the byte array.
     * @param cR The content resolver to use in reading the file.
     * @param uri The uri of the file to be read.
     * @return The bytes of the file, or an empty array if it could not be read.
     */
    public byte[] getBytesFromFile(final ContentResolver cR, Uri uri) {
        byte[] bytes;
        try {
            // The whole content is read through readBytes; the stream is closed only after a full
            // read.
            InputStream is = cR.openInputStream(uri);
            bytes = readBytes(is);
            is.close();
        } catch (IOException e) {
            Log.d(TAG, e.getMessage(), e);
            Toast.makeText(this, "There was an error saving your video", Toast.LENGTH_LONG).show();
            // After the toast an empty array is returned, so the caller always gets a non-null
            // array.
            bytes = new byte[0];
        }

        return bytes;
    }

    // Reads the whole InputStream into a byte array.
    public byte[] readBytes(final InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;

        // we need to know how may bytes were read to write them to the
        // byteBuffer
        while ((len = inputStream.read(buffer)) != -1) {
            // Only the len bytes actually read are copied; a 2500-byte stream may arrive as 1024,
            // 1024 and 452 before read returns -1.
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }


/**************************************************
 * Audio Functionality  Methods
 **************************************************/

    private void setupAudioRecorder() {
        // Shows the recorder screen; the record, play and stop buttons drive onRecord, onPlay and
        // the stop methods, and the post button moves on to the audio post form.
        setContentView(R.layout.audio_recorder);

        TextView backButton = (TextView)findViewById(R.id.record_audio_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ImageView recordButton = (ImageView)findViewById(R.id.audio_control_record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag flips before the call, so each press alternates between starting and
                // stopping a recording.
                mIsRecording = !mIsRecording;
                onRecord(mIsRecording);
            }
        });

        ImageView playButton = (ImageView)findViewById(R.id.audio_control_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flip for playback; pressing play while playing stops it.
                mIsPlaying = !mIsPlaying;
                onPlay(mIsPlaying);
            }
        });

        ImageView stopButton = (ImageView)findViewById(R.id.audio_control_stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stop ends playback if any, otherwise a live recording; with neither it does
                // nothing.
                if(mIsPlaying) {
                    stopPlaying();
                } else if(mIsRecording) {
                    stopRecording();
                }
            }
        });

        mTimer = (TextView)findViewById(R.id.audio_timer);
        mTimerLabel = (TextView)findViewById(R.id.audio_timer_label);

        mPostAudio = (Button)findViewById(R.id.audio_post_button);
        // Hidden until onRecord first starts a recording, so a post cannot be made before any
        // audio exists.
        mPostAudio.setVisibility(View.INVISIBLE);
        mPostAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recording is stopped first so the file is complete before it becomes imageUri;
                // stopRecording skips the recorder if it was already stopped.
                stopRecording();
                final File f = new File(mFileName);
                imageUri = Uri.fromFile(f);
                setupAudioPostView();
            }
        });
    }


    private void onRecord(boolean start) {
        // Starting shows the post button, starts the recorder and launches a timer thread that
        // runs this activity's run method; stopping clears recordablestate so that thread leaves
        // its loop.
        if (start) {
            //recordablestate is used in the timer thread's run method
            recordablestate = true;
            mPostAudio.setVisibility(View.VISIBLE);
            startRecording();
            // A new thread is made for each recording, and each one resets time to zero.
            Thread timer = new Thread(this);
            timer.start();
        } else {
            recordablestate = false;
            stopRecording();
        }
    }

    private void onPlay(boolean start) {
        if (start) {
            // Playback needs the file path set in audio mode; with no path, nothing starts.
            if(mFileName!=null){
                startPlaying();
            }
        } else {
            stopPlaying();
        }
    }

    private void startPlaying() {
        // prepare loads the file synchronously; an IOException only logs, leaving the label
        // unchanged and nothing playing.
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
            mTimerLabel.setText("Playing...");
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }
    }

    private void stopPlaying() {
        // With no player it only resets the flag and clears the label.
        if( mPlayer!=null) {
            mPlayer.release();
            mPlayer = null;
        }
        mIsPlaying = false;
        mTimerLabel.setText("");
    }

    private void startRecording() {
        // Settings follow the order MediaRecorder requires: source, format, output file, then
        // encoder, all before prepare and start. The recorder also stops itself after 30000 ms.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4 );
        mRecorder.setOutputFile(mFileName);
        mRecorder.setMaxDuration(30000);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed: " + e);
            // Nothing records: the recorder is let go and the toggle is off again
            mRecorder.release();
            mRecorder = null;
            recordablestate = false;
            mIsRecording = false;
            return;
        }
        // The label change tells the user that recording is live.
        mRecorder.start();
        mTimerLabel.setText("Recording...");
    }

    private void stopRecording() {
        // Clearing the flag first ends the timer thread's loop at its next check.
        recordablestate = false;
        // The recorder is already gone if recording was stopped before
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
        mIsRecording = false;
        mTimerLabel.setText("");
    }

    //this Thread updates the time on textView after every Second
    @Override
    public void run() {
        try {
            // Runs on its own thread: one message at once, then one per second while
            // recordablestate holds. The handler does the view updates, because only the main
            // thread may touch views.
            time = 0;
            timeupdater.sendEmptyMessage(0);
            while (recordablestate) {
                Thread.sleep(1000); //thread will sleep for 1000 milliseconds (1 second)
                timeupdater.sendEmptyMessage(0); // send message
            }
        } catch (Exception e) { }
    }

    // Stops recording after 30 seconds, otherwise shows the elapsed time
    private final Handler timeupdater = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            // Each message either advances the counter or, once it has reached 30, stops a live
            // recording. The first message shows 1 secs, the one sent after about 29 seconds shows
            // 30 secs, and the next one stops the recording.
            if(time==30){
                if(mIsRecording){
                    stopRecording();
                }
            } else {
                time++;
                mTimer.setText(time + " secs");
            }
        }
    };

    /**
     * Called when the Google+ client has connected.
     * @param bundle The connection hint data
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Only logs; nothing in this class waits on the connection.
        Log.e("****GOOGLE+", "Connected");
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e("****GOOGLE+", "Connection failed: " + result);

        // We can resolve the error, then call connect() again.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution screen cannot start, a plain reconnect is tried.
                mPlusClient.connect();
            }
        }

        // Stored even after a resolution was started, so the next Google+ toggle press resolves
        // again instead of connecting.
        mConnectionResult = result;
    }

    /**
     * Runs on every Facebook session state change reported to this activity; once the session is
     * open without publish_actions, it asks for that permission so the post can be shared to
     * Facebook.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            Log.e("****FACEBOOK CALLBACK", "State: " + state);
            if (session.isOpened()) {
                Log.e("****FACEBOOK CALLBACK", "Session Open");
                session.getAccessToken();

                //If the Facebook session is open then setup the ability to post to wall
                if (!session.getPermissions().contains("publish_actions")) {
                    Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, Arrays.asList("publish_actions"));
                    session.requestNewPublishPermissions(newPermissionsRequest);
                }
            } else {
                Log.e("****FACEBOOK CALLBACK", "Session Not Open");
            }
        }
    }

}
