/*
 * Edits the profile of the User passed in the "user" intent extra: text fields, date of birth,
 * profile picture and a short recorded audio bio, then saves them through the User model. onCreate
 * fills the form and wires the buttons. The picture chooser calls back handleSelection, which
 * starts the gallery or camera, and onActivityResult resolves the returned image into imageUri
 * before setupEditView shows it and marks it new. Recording writes to one file per user id, while
 * a background thread started by onRecord posts a tick each second to a main-thread Handler that
 * stops recording after 30 ticks. update checks the email, copies the form into the user, attaches
 * flagged image and audio bytes, calls save and finishes.
 */
package com.milevo.android;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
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
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.library.utils.DecodeUtils;
import com.aviary.android.feather.library.utils.ImageSizes;
import com.milevo.android.fragments.PickerFragment;
import com.milevo.android.helpers.PicassoLoader;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Session;
import com.milevo.android.models.User;
import com.milevo.android.utils.ImageUtils;
import com.vellevan.restclient.RestClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements Runnable so that an instance can serve as the recording timer thread, and
 * GalleryOrCameraPickerHandler so that the PickerFragment shown from the image link can report the
 * user's choice.
 */
public class EditProfileActivity extends FragmentActivity implements Runnable, PickerFragment.GalleryOrCameraPickerHandler  {

    private static final String TAG = EditProfileActivity.class.getSimpleName();

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; they must
     * stay distinct from each other.
     */
    private static final int PICK_GALLERY_INTENT = 200;
    private static final int TAKE_PICTURE_INTENT = 100;
    private static final int AVIARY_ACTIVITY_REQUEST_CODE = 1050;

    /**
     * Bundle key under which onSaveInstanceState stores imageUri and onCreate reads it back.
     */
    public static final String IMAGE_URL = "IMAGE_URL";
    public static final String START_MODE = "START_MODE";
    public static final int CAMERA_MODE = 1;
    public static final int GALLERY_MODE = 2;
    public static final int AVIARY_MODE = 3;

    /**
     * Type codes for getOutputMediaFile: 1 yields a .jpg name, 2 an .mp4 name, and any other
     * value, including 3, yields null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_AUDIO = 3;

    /**
     * Set at construction, named from the time of creation, or null when the media directory
     * cannot be made. The camera intent writes its picture to this file.
     */
    private Uri imageUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
    /**
     * Replaced in update by the Uri of the recorded bio file before it is read.
     */
    private Uri audioUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
    /**
     * Set by setupEditView; tells update to upload the picture currently shown in mProfileImage.
     */
    private Boolean isNewImage = false;
    /**
     * Set only after startRecording has prepared and started the recorder; tells update to attach
     * the recorded file.
     */
    private Boolean isNewAudio = false;

    /**
     * Path of the local recording, built in onCreate from the external storage root and the user
     * id, for example ".../audio_bio_42.mp4"; it is static, so every instance shares the last
     * value written.
     */
    private static String mAudioFileName = null;
    private MediaRecorder mRecorder = null;
    private MediaPlayer   mPlayer = null;
    /**
     * True while the timer thread should keep ticking; run loops on it and stopRecording clears
     * it.
     */
    private boolean recordablestate=false;

    /**
     * Toggles flipped by the record and play buttons before onRecord or onPlay runs; stopRecording
     * and stopPlaying clear them so the next press starts again.
     */
    private boolean mIsRecording = false;
    private boolean mIsPlaying = false;

    /**
     * Seconds counted by timeupdater; run resets it to 0 from the timer thread and handleMessage
     * raises it on the main thread.
     */
    private int time = 0;

    private User mUser;
    private TextView mUsername;
    private EditText mFirst_Name;
    private EditText mLast_Name;
    private TextView mDOB;
    private EditText mEmail;
    private EditText mGender;
    private EditText mAbout;

    private ImageView mProfileImage;
    private LinearLayout mAudioBioCurrent;
    private ImageView mAudioBioPlayCurrent;
    /**
     * Server URL of the existing audio bio; stays null when the user has none.
     */
    private String mAudioBioCurrentFile;
    private ImageView mAudioBioRecord;
    private ImageView mAudioBioPlay;
    private ImageView mAudioBioStop;
    private TextView mBioPlayStatus;
    private TextView mBioRecordStatus;
    private ImageView mDOB_edit;


    /**
     * Date the picker dialog opens on; month is 0-based, as Calendar.MONTH returns it.
     */
    private int year;
    private int month;
    private int day;

    /**
     * One pattern serves both to show the stored date of birth and to parse the field back in
     * update.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    static final int DATE_DIALOG_ID = 999;

    /**
     * The picker reports a 0-based month, hence month + 1 below: picking 5 March 2001 gives
     * selectedMonth 2 and the text "2001-3-5", which sdf still parses in update because numeric
     * fields accept fewer digits when parsing.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;

            // set selected date into textview
            mDOB.setText(new StringBuilder().append(year).append("-")
                    .append(month + 1).append("-").append(day));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // A recreated screen points back at the file the camera was asked to write
        if (savedInstanceState != null && savedInstanceState.getParcelable(IMAGE_URL) != null) {
            imageUri = savedInstanceState.getParcelable(IMAGE_URL);
        }

        // The launching intent must carry a "user" extra; without extras getExtras returns null
        // and this line throws.
        mUser = (User) getIntent().getExtras().get("user");

        TextView cancel = (TextView)findViewById(R.id.edit_profile_cancel);
        // Both action links take the theme color tied to the current session.
        cancel.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView update = (TextView)findViewById(R.id.edit_profile_update);
        update.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update();
            }
        });


        mUsername = (TextView)findViewById(R.id.edit_profile_username);
        // Fields are filled only when the user has a value, so otherwise the layout's own text
        // stays.
        if(mUser.getUsername()!=null) mUsername.setText(mUser.getUsername());

        mEmail = (EditText)findViewById(R.id.edit_profile_email);
        if(mUser.getEmail()!=null) mEmail.setText(mUser.getEmail());

        mFirst_Name = (EditText)findViewById(R.id.edit_profile_first_name);
        if(mUser.getFirst_name()!=null) mFirst_Name.setText(mUser.getFirst_name());

        mLast_Name = (EditText)findViewById(R.id.edit_profile_last_name);
        if(mUser.getLast_name()!=null) mLast_Name.setText(mUser.getLast_name());

        // Data Picker Dialog
        mDOB = (TextView)findViewById(R.id.edit_profile_dob);
        // get current date
        final Calendar c = Calendar.getInstance();
        // Without a stored date the calendar keeps today's date, so the picker opens on today
        // while the field itself stays empty.
        if(mUser.getDob()!=null) {
            c.setTime(mUser.getDob());
            mDOB.setText(sdf.format(c.getTime()));
        }

        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        mDOB_edit = (ImageView)findViewById(R.id.edit_profile_edit_dob);

        mGender = (EditText)findViewById(R.id.edit_profile_gender);
        if(mUser.getGender()!=null) mGender.setText(mUser.getGender());

        mAbout = (EditText)findViewById(R.id.edit_profile_about);
        if(mUser.getAbout()!=null) mAbout.setText(mUser.getAbout());

        mProfileImage = (ImageView)findViewById(R.id.profile_image);
        // getImage must not be null; an empty string means the user has no picture and the default
        // drawable is shown.
        if(!mUser.getImage().equals("")) {
            PicassoLoader.load(mUser.getImage(), "70", mProfileImage);
        }else{
            mProfileImage.setImageResource(R.drawable.ic_user_image_default);
        }

        TextView user_image = (TextView)findViewById(R.id.edit_profile_image);
        user_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment reports the choice back through handleSelection.
                PickerFragment dialog = new PickerFragment(R.layout.gallery_or_camera_dialog);
                dialog.show(getSupportFragmentManager(), TAG);
            }
        });

        //Audio Bio
        if(!mUser.getAudio_profile().equals("")) {
            // The bio URL joins the server base, the media path and the session's API key and
            // username as query parameters; the playback views are only looked up here, so
            // mBioPlayStatus stays null when the user has no bio.
            mAudioBioCurrentFile = RestClient.baseURL()+"/media/"+mUser.getAudio_profile()+"?api_key="+ Session.currentSession().getApi_key()+"&username="+ Session.currentSession().getUsername();
            mBioPlayStatus = (TextView) findViewById(R.id.audio_bio_play_status);
            mAudioBioCurrent = (LinearLayout) findViewById(R.id.audio_bio_current);
            mAudioBioCurrent.setVisibility(View.VISIBLE);
            mAudioBioPlayCurrent = (ImageView) findViewById(R.id.audio_bio_play_current);
            mAudioBioPlayCurrent.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Shares mIsPlaying with the play button for the new recording, so one toggle
                    // state covers both players.
                    mIsPlaying = !mIsPlaying;
                    onPlayCurrent(mIsPlaying);
                }
            });
        }

        mAudioFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        mAudioFileName += "/audio_bio_"+mUser.getUser_id()+".mp4";

        mAudioBioRecord = (ImageView)findViewById(R.id.audio_bio_record);
        mAudioBioRecord.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mIsRecording = !mIsRecording;
                onRecord(mIsRecording);
            }
        });

        mAudioBioPlay = (ImageView)findViewById(R.id.audio_bio_play);
        mAudioBioPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mIsPlaying = !mIsPlaying;
                onPlay(mIsPlaying);
            }
        });

        mAudioBioStop = (ImageView)findViewById(R.id.audio_bio_stop);
        mAudioBioStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Playback is stopped first when both flags could apply; with neither active the
                // press only clears the status text.
                mBioRecordStatus.setText("");
                if(mIsPlaying){
                    stopPlaying();
                }else if(mIsRecording) {
                    stopRecording();
                }
            }
        });

        // Looked up last; the listeners above only read it when clicked, which happens after
        // onCreate returns.
        mBioRecordStatus = (TextView)findViewById(R.id.audio_bio_record_status);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause so the app class can tell whether this screen is
        // in the foreground.
        MilevoApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MilevoApp.activityPaused();
    }

    /**
     * Takes a View so it can act as a click handler; showDialog creates the dialog once through
     * onCreateDialog and reuses it on later opens.
     */
    public void showDatePickerDialog(View v) {
        showDialog(DATE_DIALOG_ID);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATE_DIALOG_ID:
                // The dialog starts on the year, month and day held at the moment it is first
                // created; unknown ids get null.
                return new DatePickerDialog(this, datePickerListener, year, month,day);
            default:
                return null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saves the image uri
        super.onSaveInstanceState(outState);
        // Keeps the camera's target file known if the screen is destroyed while the camera app is
        // in front.
        outState.putParcelable(IMAGE_URL, imageUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The camera wrote into the file passed as EXTRA_OUTPUT, so imageUri already points at the
        // picture and the returned intent is not read.
        if (requestCode == TAKE_PICTURE_INTENT && resultCode == RESULT_OK) {
            setupEditView();
        }

        if (requestCode == PICK_GALLERY_INTENT && resultCode == RESULT_OK) {
            // A successful gallery result must carry data with a Uri, or this line throws.
            String url = data.getData().toString();

            // Content URIs are decoded directly. Any other URI is resolved to a file path through
            // the MediaStore DATA column, or is the file itself when it has no row there.
            if (url.startsWith("content://")) {
                imageUri = Uri.parse(url);
            } else {

                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), selectedImage, null);

                // A file Uri has no row to query: it is the file itself
                if (cursor == null) {
                    imageUri = selectedImage;
                } else {
                    // The DATA column holds a plain file path; parsed into a Uri without a scheme,
                    // it makes setupEditView take its file branch and open it by getPath.
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                    String filePath = cursor.getString(columnIndex);
                    imageUri = Uri.parse(filePath);

                    // Close
                    cursor.close();
                }
            }

            setupEditView();

        }

        // Both outcomes refresh the view; when editing is cancelled imageUri keeps its earlier
        // value.
        if (requestCode == AVIARY_ACTIVITY_REQUEST_CODE){

            if (resultCode == FragmentActivity.RESULT_OK) {
                imageUri = data.getData();
                setupEditView();
            } else {
                setupEditView();
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recording or playback still running ends with the screen
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        recordablestate = false;
        mIsRecording = false;
        // Also clears mIsPlaying and is harmless when nothing is playing.
        stopPlaying();
    }

    private void setupEditView() {
        // Set before any decoding, so it stays true even when loading below fails.
        isNewImage = true;

        try {

            if (imageUri.toString().startsWith("content://")) {

                ImageSizes sizes = new ImageSizes();
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Bounds are two thirds of the screen: a 1080 x 1920 display gives 720 x 1280 as
                // the largest decoded size.
                int imageWidth = (int) ((float) metrics.widthPixels / 1.5);
                int imageHeight = (int) ((float) metrics.heightPixels / 1.5);

                /* This decodeUri method will decode the requested uri and will return a scaled bitmap ( if needed ) */
                Bitmap bitmap = DecodeUtils.decode(getApplicationContext(), imageUri, imageWidth, imageHeight, sizes);
                mProfileImage.setImageBitmap(bitmap);

            }else{
                // Any other Uri is opened as a file through its path.
                InputStream ims = new FileInputStream(imageUri.getPath());
                Drawable drawable = Drawable.createFromStream(ims, null);
                mProfileImage.setImageDrawable(drawable);
                ims.close();
            }


            InputStream ims = new FileInputStream(imageUri.getPath());
            Drawable drawable = Drawable.createFromStream(ims, null);
            mProfileImage.setImageDrawable(drawable);
            ims.close();
        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    private void update() {

        // Same object as mUser, so the edits below change the user passed in.
        User user = mUser;

        String alert = "";
        Boolean isValid = true;

        // Email is the only required field; an empty one skips saving and shows the alert as a
        // centered toast.
        if(mEmail.getText().toString().equals("")){
            isValid = false;
            alert = "Email is required";
        }

        if(isValid) {

            user.setEmail(mEmail.getText().toString());
            user.setFirst_name(mFirst_Name.getText().toString());
            user.setLast_name(mLast_Name.getText().toString());
            try {
                Log.e("****DATE", "Simple Date: " + sdf.parse(mDOB.getText().toString()));

                // An empty or unparsable date falls to the catch, which keeps the stored date.
                user.setDob(sdf.parse(mDOB.getText().toString()));
            } catch (ParseException e) {
                Log.e("****DATE", "Exception Date: " + new Date());
            }
            user.setGender(mGender.getText().toString());
            user.setAbout(mAbout.getText().toString());



            if (isNewImage) {
                Session.currentSession().getContext().getContentResolver();
                MimeTypeMap.getSingleton();
                String ext = "png";

                // The upload name is the last path segment plus ".png", for example "IMG_x.jpg"
                // becomes "IMG_x.jpg.png"; the bytes come from the bitmap now shown, scaled by
                // ImageUtils with 640, so the view must hold a BitmapDrawable.
                user.setImage_file(imageUri.getLastPathSegment() + "." + ext, ImageUtils.getScaledImageStream(((BitmapDrawable) mProfileImage.getDrawable()).getBitmap(), 640));
            }

            if(isNewAudio){
                // A recording still running is stopped first so the file is finished before it is
                // read.
                if (recordablestate) {
                    stopRecording();
                }
                File file = new File(mAudioFileName);
                audioUri = Uri.fromFile(file);

                MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();

                mediaRetriever.setDataSource(getApplicationContext(), audioUri);

                // The upload name is the file name plus ".mp3", for example
                // "audio_bio_42.mp4.mp3"; the bytes are read through the content resolver, which
                // also opens file Uris.
                user.setAudio_file(audioUri.getLastPathSegment() + ".mp3", getBytesFromFile(getContentResolver(), audioUri));
            }


            // Saving happens before finish, so the screen closes right after save returns.
            user.save();
            this.finish();
        }else{
            Toast toast = Toast.makeText(getApplicationContext(), "Error: "+ alert, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    }

    /**
     * Any IOException from opening or reading is logged, shown as a toast and turned into an empty
     * array, so update gets an array rather than null in that case.
     */
    public byte[] getBytesFromFile(ContentResolver cr, Uri audioUri) {
        byte[] audioAsBytes = null;
        try {
            InputStream audioStream = cr.openInputStream(audioUri);
            audioAsBytes = readBytes(audioStream);
            audioStream.close();
        }
        catch (IOException e) {
            Log.d(TAG, e.getMessage(), e);
            Toast.makeText(this, "There was an error saving your video", Toast.LENGTH_LONG).show();
            audioAsBytes = new byte[0];
        }
        return audioAsBytes;
    }

    /**
     * Leaves the stream open; the caller closes it.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        // A 2500-byte stream is copied as reads of 1024, 1024 and 452 bytes, then read returns -1
        // and the loop ends.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    @Override
    public void handleSelection(PickerFragment.Choice selection) {
        // Any other choice starts nothing.
        switch(selection) {
            case GALLERY:
                // ACTION_PICK on external images returns the chosen item's Uri in the result data.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, PICK_GALLERY_INTENT);
                break;
            case CAMERA:
                Intent media_intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes its picture to imageUri, which onActivityResult then shows
                // without reading the result data.
                media_intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(media_intent, TAKE_PICTURE_INTENT);
                break;
        }
    }

    /**
     * Passes on null when no file could be named, for example when the directory cannot be made.
     */
    private static Uri getOutputMediaFileUri(int type){
        File file = getOutputMediaFile(type);
        return file == null ? null : Uri.fromFile(file);
    }

    /**
     * Only names a file under the public Pictures directory in "MyCameraApp"; the file itself is
     * not created here, though the directory may be.
     */
    private static File getOutputMediaFile(int type){
        File mediaFile = null;
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    private void onRecord(boolean start) {
        // recordablestate is set before the thread starts so the loop in run sees it true on its
        // first check.
        if (start) {
            recordablestate = true;
            mBioRecordStatus.setText("Recording...");
            startRecording();
            (new Thread(this)).start();
        } else {
            recordablestate = false;
            mBioRecordStatus.setText("");
            stopRecording();
        }
    }

    /**
     * MediaRecorder needs the audio source before the output format, and the format before the
     * encoder is set and prepare is called.
     */
    private void startRecording() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mAudioFileName);
        // The recorder caps itself at 30000 ms, matching the 30 ticks counted by timeupdater.
        mRecorder.setMaxDuration(30000);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed: "+e);
            // Nothing records: the recorder is let go and the toggle is off again
            mRecorder.release();
            mRecorder = null;
            // Clearing recordablestate also ends the timer thread, which onRecord starts after
            // this returns: run sends one tick and then leaves its loop.
            recordablestate = false;
            mIsRecording = false;
            mBioRecordStatus.setText("");
            return;
        }
        isNewAudio = true;
        mRecorder.start();
    }

    /**
     * Plays the local recording at mAudioFileName; stopping clears the status and releases the
     * player.
     */
    private void onPlay(boolean start) {
        if (start) {
            if (mAudioFileName != null) {
                mBioRecordStatus.setText("Playing...");
                startPlaying();
            }

        } else {
            mBioRecordStatus.setText("");
            stopPlaying();
        }
    }

    private void startPlaying() {
        mPlayer = new MediaPlayer();
        // On completion the status is cleared and the player stopped, but it is only released by
        // the next stopPlaying.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mBioRecordStatus.setText("");
                mp.stop();
            }
        });
        try {
            mPlayer.setDataSource(mAudioFileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            // A failure only logs; mIsPlaying stays true, so the next press of play stops and
            // releases the player.
            Log.e(TAG, "prepare() failed");
        }

    }

    /**
     * Uses mBioPlayStatus, which is only found in onCreate when the user has a bio, the only case
     * in which this method is wired to a button.
     */
    private void onPlayCurrent(boolean start) {
        if (start) {
            if (mAudioBioCurrentFile != null) {
                mBioPlayStatus.setText("Playing...");
                startPlayingCurrent();
            }

        } else {
            mBioPlayStatus.setText("");
            stopPlaying();
        }
    }

    private void startPlayingCurrent () {

        // MediaPlayer.create prepares the stream synchronously and returns null when the URL
        // cannot be played.
        mPlayer = MediaPlayer.create(Session.currentSession().getContext(), Uri.parse(mAudioBioCurrentFile));
        if (mPlayer == null) {
            // The bio could not be streamed: nothing plays
            mBioPlayStatus.setText("");
            mIsPlaying = false;
            return;
        }

        mPlayer.start();

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mBioPlayStatus.setText("");
                mp.stop();
            }
        });
    }

    /**
     * Serves both players and does nothing but clear the flag when no player exists.
     */
    private void stopPlaying() {
        if(mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mIsPlaying = false;
    }

    /**
     * Requires a recorder started by startRecording; clearing recordablestate also ends the timer
     * loop in run.
     */
    private void stopRecording() {
        mBioRecordStatus.setText("");
        recordablestate = false;
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        mIsRecording = false;

    }

    /**
     * Created on the main thread, so handleMessage runs there and stopRecording may touch views;
     * starting from 0, ticks at 0 s through 29 s raise time to 30 and the tick at 30 s stops a
     * recording still in progress.
     */
    private final Handler timeupdater = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(time == 30){
                if(mIsRecording) stopRecording();
            }else{
                time++;
            }
        }
    };

    @Override
    public void run() {
        try {
            time = 0;
            timeupdater.sendEmptyMessage(0);
            while (recordablestate) {
                Thread.sleep(1000);
                timeupdater.sendEmptyMessage(0);
            }
        } catch (Exception e) {
        }
    }

}
