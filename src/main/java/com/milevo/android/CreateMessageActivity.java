/*
 * Lets the user compose a message from a camera photo, a gallery item, a recorded video, typed
 * text or a recorded voice clip, and hands it to MessageUploadService. onCreate reads START_MODE
 * from the launching intent. It then either starts an outside capture or pick activity, whose
 * answer comes back in onActivityResult, or builds a screen straight away. Each setup…PostView
 * method loads the same message layout, wires the cancel, caption, duration spinner and post
 * controls, and takes its background from imageUri, the field that carries the chosen media from
 * capture to upload. The audio flow records to the static mFileName with MediaRecorder while a
 * background thread drives a one-second timer through the timeupdater Handler.
 */
package com.milevo.android;

import android.content.ContentResolver;
import android.content.Intent;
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
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.library.utils.DecodeUtils;
import com.aviary.android.feather.library.utils.ImageSizes;
import com.milevo.android.helpers.MessageUploadService;
import com.milevo.android.models.Message;
import com.milevo.android.models.Session;
import com.milevo.android.utils.ImageBlurringTask;
import com.milevo.android.widgets.FontableEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Also serves as the Runnable for the recording timer thread that onRecord starts.
 */
public class CreateMessageActivity extends FragmentActivity implements Runnable{

    /**
     * Intent extra keys: USER_ID holds the recipient list forwarded to the upload, START_MODE
     * picks the flow in onCreate, and IMAGE_URL is also the bundle key under which imageUri is
     * saved and restored.
     */
    public static final String USER_ID = "USER_ID";
    public static final String START_MODE = "START_MODE";
    public static final String IMAGE_URL = "IMAGE_URL";
    /**
     * START_MODE values. A missing extra reads as 0 and falls to the image screen, and AVIARY_MODE
     * builds no screen at all.
     */
    public static final int CAMERA_MODE = 1;
    public static final int GALLERY_MODE = 2;
    public static final int AVIARY_MODE = 3;
    public static final int VIDEO_MODE = 4;
	public static final int TEXT_MODE = 5;
	public static final int AUDIO_MODE = 6;
    /**
     * Pick the file prefix and extension in getOutputMediaFile; MEDIA_TYPE_AUDIO has no branch
     * there and so yields null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_AUDIO = 3;
    /**
     * Request codes matched in onActivityResult, one per launched activity, so each result is
     * routed to the right branch; the edit button sends AVIARY_ACTIVITY_REQUEST_CODE.
     */
    private static final int TAKE_PICTURE_INTENT = 100;
    private static final int PICK_GALLERY_INTENT = 200;
    private static final int AVIARY_ACTIVITY_REQUEST_CODE = 1050;
    private static final int PICK_VIDEO_INTENT = 300;
    private static final int PICK_AUDIO_INTENT = 400;
    /**
     * This runs at construction, so every instance, including one recreated by the system, gets a
     * new IMG_ file path. The path is named by the current second; it is null when the media
     * directory cannot be made.
     */
    private Uri imageUri = getOutputMediaFileUri(CreateMessageActivity.MEDIA_TYPE_IMAGE);
    private static final String TAG = CreateMessageActivity.class.getSimpleName();
    private Bitmap backGround;
    private FrameLayout mMileVoBoard;
    private Boolean friends_only = false;
    /**
     * Sent whole to the upload service; only its duration is set here, from onCreate and from the
     * duration spinner.
     */
    private Message mMessage = new Message();
    private RelativeLayout contentView;
    private Bitmap blurredBackground;
    private ImageBlurringTask blurringTask;
    /**
     * Duration as the spinner's string, sent on its own as EXTRA_DURATION; it starts at 30 to
     * match mMessage until a spinner item is selected.
     */
    private String mMessageDuration = "30";
    private Spinner mMessageDurationList;
    
    private TextView mMileVoLabel;
    private ImageView mMileVoCorner;
    private TextView mMileVoCount;	

    //For audio recording
    private boolean recordablestate = false;
	private boolean mIsRecording = false;
	private boolean mIsPlaying = false;
    /**
     * Counts handler ticks; run resets it to 0 and timeupdater stops raising it at 30.
     */
    private int time = 0; // The time counter
    /**
     * Static, so every instance shares it; it is set only in AUDIO_MODE and read by recording,
     * playback and the audio post button.
     */
    private static String mFileName = null;	
    private MediaRecorder mRecorder = null;
	private MediaPlayer   mPlayer = null;
	private TextView mTimer = null;
	private TextView mTimerLabel = null;
	private Button mPostAudio = null;
        

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Both this and mMessageDuration start at 30, so a message has a duration even if the
    	// spinner listener never runs.
    	mMessage.setDuration("30");
        super.onCreate(savedInstanceState);

        // Restores the path the camera was told to write to. Without this, the field initializer's
        // fresh path would take its place after recreation, and the captured photo would not be
        // found.
        if (savedInstanceState != null) {
            if (savedInstanceState.getParcelable(CreateMessageActivity.IMAGE_URL) != null) {
                imageUri = savedInstanceState.getParcelable(CreateMessageActivity.IMAGE_URL);
            }
        }

        int mode = getIntent().getIntExtra(CreateMessageActivity.START_MODE,0);    
        switch (mode) {
            case CreateMessageActivity.CAMERA_MODE:
                // The camera writes the full photo to imageUri, so on RESULT_OK the image screen
                // reads that file rather than the returned intent.
                Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(cameraIntent, TAKE_PICTURE_INTENT);
                break;
            case CreateMessageActivity.GALLERY_MODE:
                // EXTRA_LOCAL_ONLY asks the picker for items already on the device; the chosen URI
                // comes back in onActivityResult.
                Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(i, PICK_GALLERY_INTENT);
                break;
            case CreateMessageActivity.AVIARY_MODE:
                break;
            case CreateMessageActivity.VIDEO_MODE:
                // A VID_ .mp4 path replaces the IMG_ one, so the video is written there; quality 1
                // asks for high quality, and the duration limit is 30 seconds.
                imageUri = getOutputMediaFileUri(CreateMessageActivity.MEDIA_TYPE_VIDEO);
                Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
                videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                startActivityForResult(videoIntent, PICK_VIDEO_INTENT);
                break; 
            case CreateMessageActivity.TEXT_MODE:                
                setupTextPostView();
                break;
            case CreateMessageActivity.AUDIO_MODE:
        		// The audio file name takes a random number from 100000 to 999999. nextInt(900000)
        		// returns 0 to 899999, so a draw of 42 gives 100042 and the file audio_100042.mp4
        		// at the root of external storage.
        		Random generator = new Random();
        		int n = 100000;
        		n = generator.nextInt(900000) + n;
        		String fname = Integer.toString(n);
        		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        		mFileName += "/audio_" + fname + ".mp4";
        		setupAudioRecorder();
                break;
            default:
                // Also reached with mode 0, when the launching intent has no START_MODE.
                setupImagePostView();
                break;
        }        
        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here so onCreate can put it back when the activity is recreated.
        outState.putParcelable(CreateMessageActivity.IMAGE_URL, imageUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // In each branch, a success builds the matching post screen and a cancel closes the
        // activity.
        if (requestCode == TAKE_PICTURE_INTENT) {
            if (resultCode == RESULT_OK) {
                setupImagePostView();
            } else if (resultCode == RESULT_CANCELED){
                finish();
            }
        } else if (requestCode == PICK_GALLERY_INTENT) {
            if (resultCode == RESULT_OK) {
                // The picked item's URI replaces the camera path made at construction, so posting
                // uploads the picked item.
                String path = data.getData().toString();
                imageUri = Uri.parse(path);
                ContentResolver cR = getContentResolver();
                // Types such as "image/jpeg" go to the image view, and so does an item with no
                // reported type, as the picker asks for images. Any other type is treated as video.
                String type = cR.getType(imageUri);
                if (type == null || type.contains("image")) {
	                setupImagePostView();
                } else {
                	setupVideoPostView();
                }
            } else if (resultCode == RESULT_CANCELED){
                finish();
            } else {
            	finish();
            }
            
        } else if (requestCode == AVIARY_ACTIVITY_REQUEST_CODE) {
            // The image screen is rebuilt either way. An edited result replaces imageUri, while a
            // cancelled edit keeps the image that was there before.
            if (resultCode == RESULT_OK) {
                imageUri = data.getData();
                setupImagePostView();
            } else {
                setupImagePostView();
            }
        } else if (requestCode == PICK_VIDEO_INTENT) {
        	if (resultCode == RESULT_OK) {
                setupVideoPostView();
            } else if (resultCode == RESULT_CANCELED){
                finish();
            } else {
            	finish();
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The recorder and the player are released whenever the activity leaves the foreground, so
        // a paused screen holds neither the microphone nor a player.
        if (mRecorder != null) {
		    mRecorder.release();
		    mRecorder = null;
		    // The recording ended with the recorder; the timer thread stops too
		    recordablestate = false;
		    mIsRecording = false;
		    mTimerLabel.setText("");
		}

		if (mPlayer != null) {
		    mPlayer.release();
		    mPlayer = null;
		}
        // Reports the pause to MilevoApp; onResume reports the matching resume.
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
     * Builds the photo post screen from imageUri. It runs again after each return from the editor,
     * which reloads the layout and replaces every listener.
     */
    private void setupImagePostView() {
    	
        this.setContentView(R.layout.activity_create_message);

        contentView = (RelativeLayout)findViewById(R.id.layout);
        findViewById(R.id.cancel_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        FontableEditText field = (FontableEditText) findViewById(R.id.add_caption);
        field.setOnKeyboardDismiss(new FontableEditText.OnKeyboardDismiss() {
            @Override
            public void onDismiss(FontableEditText view) {
                view.clearFocus();
            }
        });
        
        // The spinner starts on the session's default duration, looked up by its string form among
        // the adapter's entries; ArrayAdapter.getPosition returns -1 when that string is not an
        // entry.
        mMessageDurationList = (Spinner)findViewById(R.id.message_duration);        
        ArrayAdapter myAdap = (ArrayAdapter) mMessageDurationList.getAdapter(); //cast to an ArrayAdapter
        int spinnerPosition = myAdap.getPosition(Session.currentSession().getDefault_message_duration().toString());				
		Log.e("****DURATION SELECTION", "Setting Value: "+Session.currentSession().getDefault_message_duration()+"Setting Value Index: "+spinnerPosition);
		mMessageDurationList.setSelection(spinnerPosition);
			
        mMessageDurationList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				Log.e("****DURATION SELECTIO", "Selected Value: "+parent.getItemAtPosition(position));
				// The chosen entry is stored both as the string sent as EXTRA_DURATION and in
				// mMessage.
				mMessageDuration = parent.getItemAtPosition(position).toString();
				mMessage.setDuration(mMessageDuration);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        	
        });         
       

        Button postButton = (Button) findViewById(R.id.post_button);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postImage();
            }
        });

        Button editButton = (Button) findViewById(R.id.edit_image);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Opens the editor on the current image; its result comes back under
            	// AVIARY_ACTIVITY_REQUEST_CODE and rebuilds this screen.
            	Intent intent = new Intent(getApplicationContext(), FeatherActivity.class);
            	intent.setData(imageUri);
            	intent.putExtra("extra-api-key-secret", "YOUR_AVIARY_API_SECRET");
            	startActivityForResult(intent,AVIARY_ACTIVITY_REQUEST_CODE);
            }
        });

        try {
            Drawable d = null;
            InputStream ims = null;

        if (imageUri.toString().startsWith("content://")) {
            ImageSizes sizes = new ImageSizes();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int imageWidth = (int) (metrics.widthPixels / 1.5);
            int imageHeight = (int) (metrics.heightPixels / 1.5);
            Bitmap bitmap = DecodeUtils.decode(getApplicationContext(), imageUri, imageWidth, imageHeight, sizes);
            contentView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        } else {
        	// File URIs, such as the camera's output path, are read straight from their path.
        	ims = new FileInputStream(imageUri.getPath());
        	d = Drawable.createFromStream(ims, null);
            contentView.setBackgroundDrawable(d);
            ims.close();
        }

        ims = new FileInputStream(imageUri.getPath());
    	d = Drawable.createFromStream(ims, null);
        contentView.setBackgroundDrawable(d);
        ims.close();
		
        } catch (IOException e) {
			e.printStackTrace();
		}
    }

    private void setupVideoPostView() {
    	// The retriever is opened on imageUri, a captured or picked video, and later supplies the
    	// background frame.
    	MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
    	mediaRetriever.setDataSource(getApplicationContext(), imageUri );
    	
        this.setContentView(R.layout.activity_create_message);

        contentView = (RelativeLayout)findViewById(R.id.layout);
        findViewById(R.id.cancel_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        FontableEditText field = (FontableEditText) findViewById(R.id.add_caption);
        field.setOnKeyboardDismiss(new FontableEditText.OnKeyboardDismiss() {
            @Override
            public void onDismiss(FontableEditText view) {
                view.clearFocus();
            }
        });
        
        mMessageDurationList = (Spinner)findViewById(R.id.message_duration);        
        ArrayAdapter myAdap = (ArrayAdapter) mMessageDurationList.getAdapter(); //cast to an ArrayAdapter
        int spinnerPosition = myAdap.getPosition(Session.currentSession().getDefault_message_duration().toString());				
		Log.e("****DURATION SELECTION", "Setting Value: "+Session.currentSession().getDefault_message_duration()+"Setting Value Index: "+spinnerPosition);
		mMessageDurationList.setSelection(spinnerPosition);
			
        mMessageDurationList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				Log.e("****DURATION SELECTION", "Selected Value: "+parent.getItemAtPosition(position));
				mMessageDuration = parent.getItemAtPosition(position).toString();
				mMessage.setDuration(mMessageDuration);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        	
        });

        Button editButton = (Button) findViewById(R.id.edit_image);
        // The edit button is blanked and gets no listener on this screen.
        editButton.setText("");
        
        Button postButton = (Button) findViewById(R.id.post_button);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uploads imageUri with the type video.
                postVideo();
            }
        });
        ImageSizes sizes = new ImageSizes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int imageWidth = (int) (metrics.widthPixels / 1.5);
        int imageHeight = (int) (metrics.heightPixels / 1.5);
        // The frame at time 0 microseconds, the start of the clip, becomes the background.
        Bitmap bitmap = mediaRetriever.getFrameAtTime(0);
        
    	contentView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        
    }

    /**
     * Post screen for a finished voice clip. imageUri must already point at mFileName, which the
     * audio post button sets, and the background is the equalizer drawable rather than a frame.
     */
    private void setupAudioPostView() {
    	MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
    	mediaRetriever.setDataSource(getApplicationContext(), imageUri );
    	
        this.setContentView(R.layout.activity_create_message);

        contentView = (RelativeLayout)findViewById(R.id.layout);
        findViewById(R.id.cancel_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        FontableEditText field = (FontableEditText) findViewById(R.id.add_caption);
        field.setOnKeyboardDismiss(new FontableEditText.OnKeyboardDismiss() {
            @Override
            public void onDismiss(FontableEditText view) {
                view.clearFocus();
            }
        });
        
        mMessageDurationList = (Spinner)findViewById(R.id.message_duration);        
        ArrayAdapter myAdap = (ArrayAdapter) mMessageDurationList.getAdapter(); //cast to an ArrayAdapter
        int spinnerPosition = myAdap.getPosition(Session.currentSession().getDefault_message_duration().toString());				
		Log.e("****DURATION SELECTION", "Setting Value: "+Session.currentSession().getDefault_message_duration()+"Setting Value Index: "+spinnerPosition);
		mMessageDurationList.setSelection(spinnerPosition);
			
        mMessageDurationList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				Log.e("****DURATION SELECTION", "Selected Value: "+parent.getItemAtPosition(position));
				mMessageDuration = parent.getItemAtPosition(position).toString();
				mMessage.setDuration(mMessageDuration);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        	
        });

        Button editButton = (Button) findViewById(R.id.edit_image);
        editButton.setText("");
        
        Button postButton = (Button) findViewById(R.id.post_button);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Audio reuses postVideo, so the clip is uploaded with the type video and its file
                // as EXTRA_DATA_URI.
                postVideo();
            }
        });
        ImageSizes sizes = new ImageSizes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int imageWidth = (int) (metrics.widthPixels / 1.5);
        int imageHeight = (int) (metrics.heightPixels / 1.5);
        
        Drawable d = getResources().getDrawable(R.drawable.equalizer);
        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

    	contentView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        
    }
        
    /**
     * Post screen with a caption only: no background image is loaded, and imageUri is not read.
     */
    private void setupTextPostView() {
      	
        this.setContentView(R.layout.activity_create_message);

        contentView = (RelativeLayout)findViewById(R.id.layout);
        findViewById(R.id.cancel_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        FontableEditText field = (FontableEditText) findViewById(R.id.add_caption);
        field.setOnKeyboardDismiss(new FontableEditText.OnKeyboardDismiss() {
            @Override
            public void onDismiss(FontableEditText view) {
                view.clearFocus();
            }
        });
        
        mMessageDurationList = (Spinner)findViewById(R.id.message_duration);        
        ArrayAdapter myAdap = (ArrayAdapter) mMessageDurationList.getAdapter(); //cast to an ArrayAdapter
        int spinnerPosition = myAdap.getPosition(Session.currentSession().getDefault_message_duration().toString());				
		Log.e("****DURATION SELECTION", "Setting Value: "+Session.currentSession().getDefault_message_duration()+"Setting Value Index: "+spinnerPosition);
		mMessageDurationList.setSelection(spinnerPosition);
			
        mMessageDurationList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				Log.e("****DURATION SELECTION", "Selected Value: "+parent.getItemAtPosition(position));
				mMessageDuration = parent.getItemAtPosition(position).toString();
				mMessage.setDuration(mMessageDuration);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        	
        });
        
        Button editButton = (Button) findViewById(R.id.edit_image);
        // The edit button is blanked and gets no listener, as in the video and audio screens.
        editButton.setText("");
           
        Button postButton = (Button) findViewById(R.id.post_button);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postText();
            }
        });
        
    }
    
    /**
     * Builds an intent for MessageUploadService with the message object, the caller's USER_ID
     * recipient list, the media URI, the duration and the caption. It starts the service from the
     * session's context and then closes this screen.
     */
    private void postVideo() {
    	Intent i = new Intent(Session.currentSession().getContext(), MessageUploadService.class);
		i.putExtra(MessageUploadService.EXTRA_MESSAGE_OBJECT, mMessage);
		i.putExtra(MessageUploadService.EXTRA_USER_ID, getIntent().getParcelableArrayListExtra(CreateMessageActivity.USER_ID));
		i.putExtra(MessageUploadService.EXTRA_DATA_URI, imageUri);
		i.putExtra(MessageUploadService.EXTRA_DURATION, mMessageDuration);
		i.putExtra(MessageUploadService.EXTRA_MESSAGE, ((FontableEditText)findViewById(R.id.add_caption)).getEditableText().toString());
		i.putExtra(MessageUploadService.EXTRA_TYPE, "video");				

		Session.currentSession().getContext().startService(i);
		finish();
    }

    /**
     * Same extras as postVideo except the type, image; imageUri may be the camera file, a picked
     * item or an edited result.
     */
    private void postImage() {
    	Intent i = new Intent(Session.currentSession().getContext(), MessageUploadService.class);
		i.putExtra(MessageUploadService.EXTRA_MESSAGE_OBJECT, mMessage);
		i.putExtra(MessageUploadService.EXTRA_USER_ID, getIntent().getParcelableArrayListExtra(CreateMessageActivity.USER_ID));
		i.putExtra(MessageUploadService.EXTRA_DATA_URI, imageUri);
		i.putExtra(MessageUploadService.EXTRA_DURATION, mMessageDuration);
		i.putExtra(MessageUploadService.EXTRA_MESSAGE, ((FontableEditText)findViewById(R.id.add_caption)).getEditableText().toString());
		i.putExtra(MessageUploadService.EXTRA_TYPE, "image");				

		Session.currentSession().getContext().startService(i);
		finish();
        
    }

    /**
     * This is the same as the other post methods, but without EXTRA_DATA_URI.
     */
    private void postText() {    	
    	Intent i = new Intent(Session.currentSession().getContext(), MessageUploadService.class);
		i.putExtra(MessageUploadService.EXTRA_MESSAGE_OBJECT, mMessage);
		i.putExtra(MessageUploadService.EXTRA_USER_ID, getIntent().getParcelableArrayListExtra(CreateMessageActivity.USER_ID));
		i.putExtra(MessageUploadService.EXTRA_DURATION, mMessageDuration);
		i.putExtra(MessageUploadService.EXTRA_MESSAGE, ((FontableEditText)findViewById(R.id.add_caption)).getEditableText().toString());
		i.putExtra(MessageUploadService.EXTRA_TYPE, "text");				

		Session.currentSession().getContext().startService(i);
		finish();    	
    }
    
    /**
     * Null when getOutputMediaFile gives no file, e.g. when the media directory cannot be made.
     */
    private static Uri getOutputMediaFileUri(int type){
        File file = getOutputMediaFile(type);
        return file == null ? null : Uri.fromFile(file);
	}

    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(int type){
    	// Files go under a MyCameraApp folder in the public Pictures directory. Each name carries
    	// a timestamp of the form yyyyMMdd_HHmmss, so two calls in the same second name the same
    	// file.
    	File mediaFile = null;
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_PICTURES), "MyCameraApp");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists() && ! mediaStorageDir.mkdirs()){
            Log.d("MyCameraApp", "failed to create directory");
        }
        else
        {
            // Create a media file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            // A type other than image or video leaves mediaFile null.
            if (type == MEDIA_TYPE_IMAGE){
            	mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                        "IMG_"+ timeStamp + ".jpg");
            } else if(type == MEDIA_TYPE_VIDEO) {
            	mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                        "VID_"+ timeStamp + ".mp4");
            }
        }

        return mediaFile;
    }
    
    /**
     * Reads the whole resource behind fileUri into memory. On an IOException it shows a toast and
     * returns an empty array, so callers see zero length instead of an exception.
     */
    public byte[] getBytesFromFile(ContentResolver cR, Uri fileUri) {
  	    InputStream is;
  	    byte[] bytes = new byte[0];
		try {
			is = cR.openInputStream(fileUri);
	  	    bytes = readBytes(is);
			is.close();
		} catch (IOException e) {
			Log.d(TAG,e.getMessage(),e);
			Toast.makeText(this,"There was an error saving your video",Toast.LENGTH_LONG).show();
			bytes = new byte[0];
		}
  	    
  	    return bytes;
    }

    /**
     * Copies the stream in reads of up to 1024 bytes until read returns -1; for example, 2500
     * bytes might arrive as 1024, 1024 and 452. The stream is left open for the caller, as
     * getBytesFromFile closes it.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        
        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        
        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }
	
	
    	/**
    	 * Shows the recorder screen. Record toggles recording, play toggles playback of mFileName,
    	 * stop ends whichever is running, and post hands the file to the audio post screen.
    	 */
    	private void setupAudioRecorder() {
        setContentView(R.layout.audio_recorder);

        // TextView to cancel adding audio
        TextView cancelbutton = (TextView) findViewById(R.id.record_audio_back);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // ImageView to start/stop recording audio
        ImageView recordbutton = (ImageView) findViewById(R.id.audio_control_record);
        recordbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before the call, so onRecord receives the new state: true
                // starts, false stops.
                mIsRecording = !mIsRecording;
                onRecord(mIsRecording);
            }
        });
        
        // ImageView to start/stop playing back audio
        ImageView playbutton = (ImageView) findViewById(R.id.audio_control_play);
        playbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipped before onPlay; stopPlaying resets it, so the next press starts playback
                // again.
                mIsPlaying = !mIsPlaying;
                onPlay(mIsPlaying);
            }
        });
        
        // ImageView to stop playing back or recording audio
        ImageView stopbutton = (ImageView) findViewById(R.id.audio_control_stop);
        stopbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops either playing or recording
                if (mIsPlaying) {
                	stopPlaying();
                } else if (mIsRecording) {
                	// Recording is stopped only when nothing is playing; with both idle, the press
                	// does nothing.
                	stopRecording();
                }
            }
        });

        // Audio recording timer
        mTimer = (TextView) findViewById(R.id.audio_timer);
        mTimerLabel = (TextView) findViewById(R.id.audio_timer_label);
        
        // Posts the recorded audio file
        mPostAudio = (Button) findViewById(R.id.audio_post_button);
        // Post stays hidden until a recording is started.
        mPostAudio.setVisibility(View.INVISIBLE);
        mPostAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (mIsRecording) {
            		stopRecording();
            	}
            	File f = new File(mFileName);
            	// imageUri is pointed at the recorded file before the post screen is built,
            	// because setupAudioPostView and postVideo read it.
            	imageUri = Uri.fromFile(f);
            	setupAudioPostView();
            }
        });
    }
    

    // do this OnClick() of the RECORD button
    private void onRecord(boolean start) {
		if (start) {
			// recordablestate is set before startRecording and the thread starts after it. A
			// failed prepare clears the flag, so the thread then sends one tick and exits.
			recordablestate = true;
            mPostAudio.setVisibility(View.VISIBLE);
			// start recording
			startRecording();
		    // The thread runs this activity's run method.
		    new Thread(this).start();
		} else {
			recordablestate = false;
			stopRecording();
		}
	}
	
    // do this OnClick() of the PLAY button
	private void onPlay(boolean start) {
	    if (start) {
	    	// Playback needs a file name, and mFileName is null until an AUDIO_MODE start sets it.
	    	if (mFileName != null) {
	    		startPlaying();
	    	}
	    } else {
	        stopPlaying();
	    }
	}

	private void startPlaying() {
	    // A new player for each start; stopPlaying or onPause releases it.
	    mPlayer = new MediaPlayer();
	    try {
	        mPlayer.setDataSource(mFileName);
	        // prepare is synchronous, so start follows only once the file is loaded; a failure is
	        // only logged.
	        mPlayer.prepare();
	        mPlayer.start();
	        mTimerLabel.setText("Playing...");
	    } catch (IOException e) {
	        Log.e(TAG, "prepare() failed");
	    }
	}

	private void stopPlaying() {
	    if(mPlayer != null) {
		 mPlayer.release();
		 mPlayer = null;
	    }
	    // Clears mIsPlaying as well, so the play toggle and the stop button agree on the next
	    // press.
	    mIsPlaying = false;
	    mTimerLabel.setText("");
	}

	private void startRecording() {
	    mRecorder = new MediaRecorder();
	    // MediaRecorder takes the audio source, then the output format, then the output file and
	    // the encoder, all before prepare and start. This records AMR narrowband audio into an
	    // MPEG-4 file.
	    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	    mRecorder.setOutputFile(mFileName);
	    mRecorder.setMaxDuration(30000); // Max length 30 seconds
	    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

	    try {
		    mRecorder.prepare();
	    } catch (IOException e) {
		    Log.e(TAG, "prepare() failed: "+e);
		    // Nothing records: the recorder is let go and the toggle is off again
		    mRecorder.release();
		    mRecorder = null;
		    recordablestate = false;
		    mIsRecording = false;
		    return;
	    }
	    // Reached only after a successful prepare.
	    mRecorder.start();
	    mTimerLabel.setText("Recording...");
	}
	
	private void stopRecording() {
	    // Clearing recordablestate first ends the timer thread's loop after its current sleep.
	    recordablestate = false;
	    mRecorder.stop();
	    mRecorder.release();
	    mRecorder = null;
		mIsRecording = false;
	    mTimerLabel.setText("");
	}
	
    @Override
	public void run() {
		// Runs on the thread from onRecord: it sends one tick at once, then one per second while
		// recordablestate holds. With the handler, the label reads 1 secs at the start and 30 secs
		// about 29 seconds later, and the tick after that stops the recording. An interrupt or any
		// other exception ends the loop silently.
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
	
    // Controls the timer - ends recording when time reaches 30 seconds
	private final Handler timeupdater = new Handler() {
	 // Created by the no-argument Handler constructor while the activity is constructed on the
	 // main thread. Messages are therefore handled there and may touch mTimer and the recorder.
	 @Override
	 public void handleMessage(android.os.Message msg) {
	  // Once time reaches 30 it stops rising; later ticks only stop a recording that is still
	  // running.
	  if (time == 30) {
		  if (mIsRecording) {
			  stopRecording();
		  }
	  } else {
		  time++;
		  mTimer.setText(time + " secs");
	  }
	 } 
	};
	
	
}
