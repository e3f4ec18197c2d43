/*
 * Shows one received message behind a themed cover and reveals it only while the user holds a
 * second finger on the reveal button, counting down the message's allowed viewing time. onCreate
 * reads the Message extra, themes the buttons and cover, and adds an image or video view to the
 * holder depending on the message type. The touch listener starts a CountDownTimer for the
 * remaining milliseconds on the second-finger press and cancels it on pointer release, keeping
 * what is left in mDurationLeft so a later press resumes from there. When the time runs out the
 * activity finishes. Reply opens a picker whose choice launches CreateMessageActivity addressed to
 * the sender.
 */
package com.milevo.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.milevo.android.fragments.MessagePickerFragment;
import com.milevo.android.helpers.AppPreferences;
import com.milevo.android.helpers.PicassoLoader;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Message;
import com.milevo.android.models.Session;
import com.milevo.android.models.User;
import com.vellevan.restclient.RestClient;

import java.util.ArrayList;

public class ViewMessageActivity extends FragmentActivity implements MessagePickerFragment.GalleryOrCameraPickerHandler {
	private AppPreferences _appPrefs;
	/**
	 * Used only as the fragment tag when the reply picker dialog is shown.
	 */
	private static final String TAG = MyMessagesActivity.class.getSimpleName();
	private Message mMessage;
	
	private FrameLayout mMessageHolder, mMessageCover;
	private ImageView mMessageImage, mMessageCoverMonster;
	private ProgressBar mMessageCountdownProgress;
	private TextView mMessageCountdown, mMessageText, mBackButton, mReplyButton, mRevealButton;
	private VideoView mMessageVideo;
	/**
	 * A new timer is created on each second-finger press, and the pointer-up branch cancels
	 * whichever one was created last.
	 */
	private CountDownTimer mCountDownTimer;
	
	/**
	 * Holds the single reply recipient set by showPicker; handleSelection forwards it, so
	 * showPicker must run before a picker choice arrives.
	 */
	private ArrayList mSelectedUser;
	

	/**
	 * Both values are in milliseconds. mDurationLeft shrinks on each tick and survives between
	 * presses, so releasing and pressing again resumes the countdown rather than restarting it.
	 */
	private Integer mDuration, mDurationLeft;
	/**
	 * The time the second finger went down. On release it is compared against a 2000 ms threshold
	 * that only selects which log line is written.
	 */
	private Long mSecondFingerTimeDown;
	private ProgressDialog mProgDailog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_message);
		// FLAG_SECURE keeps the window content out of screenshots and off non-secure displays
		// while the message is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);

		mBackButton = (TextView)findViewById(R.id.message_back);
		mBackButton.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
		mReplyButton = (TextView)findViewById(R.id.message_reply);
		mReplyButton.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
		mRevealButton = (TextView)findViewById(R.id.message_reveal_button);
		mRevealButton.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));

		mMessageHolder = (FrameLayout)findViewById(R.id.view_message_holder);
		mMessageText = (TextView)findViewById(R.id.message_text);
		mMessageCover = (FrameLayout)findViewById(R.id.view_message_cover);
		mMessageCoverMonster = (ImageView)findViewById(R.id.view_message_cover_monster);
		mMessageCountdownProgress = (ProgressBar)findViewById(R.id.view_message_countdown_progress);
		mMessageCountdown = (TextView)findViewById(R.id.view_message_countdown);

		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// The launching intent must carry a Message under "message"; with no extras at all,
		// getExtras() returns null and this line throws.
		mMessage = (Message) getIntent().getExtras().get("message");

		mReplyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The sender is looked up by the message's user id so that the reply is addressed
				// back to them.
				User user = User.fetch(mMessage.getUser_id());
				showPicker(user);
			}
		});

		mMessageCover.setBackgroundColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
		// An alpha of 225 out of 255 leaves the cover nearly opaque until the message is revealed.
		mMessageCover.getBackground().setAlpha(225);
		mMessageCoverMonster.setImageDrawable(getResources().getDrawable(Theme.getThemeMessageMonster(Session.currentSession().getBackpeddler())));
		
		// The duration is a string of whole seconds, converted to milliseconds for the timer; for
		// example "10" becomes 10000. A non-numeric value makes parseInt throw.
		mDuration = Integer.parseInt(mMessage.getDuration()) * 1000;
		mDurationLeft = mDuration;

		mMessageText.setText(mMessage.getText());

		// An image message gets a full-size ImageView loaded through PicassoLoader, and a video
		// message gets a streaming VideoView. A text message adds no view and relies on
		// mMessageText alone.
		if(mMessage.getType().equals("image")){
			mMessageImage = new ImageView(Session.currentSession().getContext());
			mMessageImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.FILL_HORIZONTAL));
			mMessageHolder.addView(mMessageImage);
			PicassoLoader.load(mMessage.getFile(), "full", mMessageImage);
		}else if(mMessage.getType().equals("video")){
			_appPrefs = new AppPreferences(Session.currentSession().getContext());

			mMessageVideo = new VideoView(this);
			mMessageVideo.setMediaController(new MediaController(this));
			mMessageVideo.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			mMessageHolder.addView(mMessageVideo);

			// The stream URL is the REST base URL plus the file path, with the session's api key
			// and username appended as query parameters.
			String URL = RestClient.baseURL() + mMessage.getFile() + "?api_key=" + Session.currentSession().getApi_key() + "&username=" + Session.currentSession().getUsername();
			Uri videoUri = Uri.parse(URL);
			mMessageVideo.setVideoURI(videoUri);
			// Playback starts as soon as the stream is prepared, even while the cover is still
			// showing.
			mMessageVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
				@Override
				public void onPrepared(MediaPlayer mp) {
					mMessageVideo.start();
					mMessageVideo.requestFocus();
				}
			});
		}else if(mMessage.getType().equals("text")){
			
		}
		// The media view was added to the holder after the text, so the text is raised back above
		// it.
		mMessageText.bringToFront();

		mRevealButton.setOnTouchListener(new RevealTouchListener());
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
	 * Wraps the sender in a one-element list, because handleSelection sends a list under
	 * CreateMessageActivity.USER_ID.
	 */
	public void showPicker(User user){
		mSelectedUser = new ArrayList();
		mSelectedUser.add(user);
		MessagePickerFragment dialog = new MessagePickerFragment();
		dialog.show(getSupportFragmentManager(), TAG);
	}

	/**
	 * Picker callback. Each choice maps to the CreateMessageActivity start mode of the same name,
	 * and every branch sends the same recipient list from showPicker.
	 */
	@Override
	public void handleSelection(
		MessagePickerFragment.Choice selection) {
		Intent intent;
		switch (selection) {
			case CAMERA:
				intent = new Intent(this.getApplicationContext(), CreateMessageActivity.class);
				intent.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.CAMERA_MODE);
				intent.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
				startActivity(intent);
				break;
			case GALLERY:
				intent = new Intent(this.getApplicationContext(), CreateMessageActivity.class);
				intent.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.GALLERY_MODE);
				intent.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
				startActivity(intent);
				break;
			case VIDEO:
				intent = new Intent(this.getApplicationContext(), CreateMessageActivity.class);
				intent.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.VIDEO_MODE);
				intent.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
				startActivity(intent);
				break;
			case AUDIO:
				intent = new Intent(this.getApplicationContext(), CreateMessageActivity.class);
				intent.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.AUDIO_MODE);
				intent.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
				startActivity(intent);
				break;
			case TEXT:
				intent = new Intent(this.getApplicationContext(), CreateMessageActivity.class);
				intent.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.TEXT_MODE);
				intent.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
				startActivity(intent);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Returns true for every event, so it also consumes the initial ACTION_DOWN; that is what lets
	 * it keep receiving the later pointer events.
	 */
	private final class RevealTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
        	// for two finger press
        	if(event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && event.getActionIndex()==1){
        		// Action index 1 means the second pointer has just touched down. A third or later
        		// finger has a higher index and does not start a timer.
        		mSecondFingerTimeDown = System.currentTimeMillis();
        		Log.e("****REVEAL MESSAGE", "PRESS: Two Finger Press");
                
                // The message is marked seen as soon as it is revealed, and again when the
                // countdown ends.
                mMessage.seen();
        		
        		mMessageHolder.setBackgroundColor(Color.parseColor("#000000"));
        		mMessageCover.setVisibility(View.INVISIBLE);
                
                // The bar shows the share of time already used. For example, a duration of 10000
                // with 4000 left gives (10000 - 4000) / 10000 * 100 = 60.
                mMessageCountdownProgress.setProgress((int) (((double)(mDuration - mDurationLeft)/mDuration) * 100));
				mMessageCountdownProgress.setVisibility(View.VISIBLE);
        		
                mCountDownTimer = new CountDownTimer(mDurationLeft, 1000) {
    				@Override
    				public void onTick(long millisUntilFinished) {
    					mMessageCountdownProgress.incrementProgressBy(1);
    					// dtotal is the elapsed percentage, and dtotal_left reduces to
    					// millisUntilFinished. With a duration of 10000 and 7000 left, the
    					// progress becomes 30, the label shows 7 and mDurationLeft becomes 7000.
    					int dtotal = (int) (((double)(mDuration - millisUntilFinished)/mDuration) * 100);
    					int dtotal_left = (int) (mDuration - (mDuration - millisUntilFinished));
    					int display = dtotal_left / 1000;
    					mMessageCountdown.setText(Integer.toString(display));
    					
    					mDurationLeft = dtotal_left;
    					
    					mMessageCountdownProgress.setProgress(dtotal);
    				}
    				@Override
    				public void onFinish() {
    					Log.e("****REVEAL COUNTDOWN", "Finished! ");

                        mMessage.seen();
    					
    					// Running out ends viewing: the remaining time is zeroed, the bar is
    					// filled and the activity is closed.
    					mDurationLeft = 0;
    					
    					mMessageCountdown.setText("0");
    					mMessageCountdownProgress.setProgress(100);
    					
    					finish();
    				}
    			};
    			
    			mCountDownTimer.start();
        	}
        	
        	// for two finger RELEASE
        	if(event.getActionMasked() == MotionEvent.ACTION_POINTER_UP){
        		// Any pointer lifting while two or more are down lands here. The hold length only
        		// picks the log message, and both cases hide the content again.
        		if((System.currentTimeMillis() - mSecondFingerTimeDown) >= 2000){
        			Log.e("****REVEAL MESSAGE", "UP: Two Finger LONG Up");
        		}else{
        			Log.e("****REVEAL MESSAGE", "UP: Two Finger SHORT Up");
        		}
        		
        		mMessageHolder.setBackgroundColor(Color.parseColor("#ffffff"));
        		// Cancelling leaves mDurationLeft at its last tick value, so the next two-finger
        		// press resumes from there.
        		mCountDownTimer.cancel();
        		
        		mMessageCover.setVisibility(View.VISIBLE);
        	}

            return true;
        }
    }
	

}
