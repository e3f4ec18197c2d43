/*
 * Uploads media in the background: onStartCommand queues one job per intent on a single
 * HandlerThread, so jobs run one after another off the main thread. Each job fills the passed Post
 * from a content URI, registers the shared PostReceiver through listenForResult, shows an ongoing
 * progress notification and calls save(). PostReceiver handles the Post.SAVE_SUCCESSFUL or
 * SAVE_FAILED broadcast, replaces the notification and, on success, may open a share screen. The
 * pending count, guarded by the receiver's monitor, ties registrations to results, and every
 * upload uses the same notification id, so only one progress notice shows at a time.
 */
package com.milevo.android.helpers;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.aviary.android.feather.library.utils.DecodeUtils;
import com.aviary.android.feather.library.utils.ImageSizes;
import com.milevo.android.FacebookShareActivity;
import com.milevo.android.GooglePlusShareActivity;
import com.milevo.android.Manifest;
import com.milevo.android.R;
import com.milevo.android.TwitterShareActivity;
import com.milevo.android.models.Post;
import com.milevo.android.models.Session;
import com.milevo.android.utils.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

public class PostUploadService extends Service{

	private static final String TAG = PostUploadService.class.getSimpleName();
	/**
	 * Bound to the worker thread's looper in onCreate and null before then.
	 */
	private Handler handler;
	/**
	 * A single instance, so that listenForResult and onReceive register and unregister the same
	 * object and its monitor can guard pending.
	 */
	private final PostReceiver receiver = new PostReceiver();
	/** Uploads whose result has not come yet; guarded by receiver. */
	private int pending;
	

	/**
	 * These are the intent extra keys read in onStartCommand; EXTRA_SHARES holds names of Shares
	 * constants.
	 */
	public static final String EXTRA_SHARES = "PostUploadService.SHARES";
	public static final String EXTRA_DATA_URI = "PostUploadService.dataUri";
	public static final String EXTRA_MESSAGE = "PostUploadService.message";
	public static final String EXTRA_POST = "PostUploadService.Post";
	public static final String EXTRA_IS_VIDEO = "PostUploadService.isVideo";
	public static final String EXTRA_IS_AUDIO = "PostUploadService.isAudio";
	public static final String EXTRA_FRIENDS_ONLY = "PostUploadService.friends_only";
	/**
	 * Shared by the progress and failure notices, so a failure notice replaces the progress notice
	 * in place.
	 */
	private static final int NOTIFICATION_ID = 66049;


	/**
	 * One worker thread serves all uploads, which keeps the decoding and whole-file reads off the
	 * main thread.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		HandlerThread thread = new HandlerThread(TAG);
		thread.start();

		handler = new Handler(thread.getLooper());

	}



	/**
	 * Only queues work and returns at once. With START_NOT_STICKY the system does not restart the
	 * service after its process is killed, so jobs still queued are then dropped.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
	    super.onStartCommand(intent, flags, startId);



		handler.post(new Runnable() {
			@SuppressWarnings("null")
			@Override
			public void run() {

				// The intent is read inside the job on the worker thread; the Post arrives in the
				// extras and is filled in by the chosen method.
				Post post = (Post) intent.getExtras().get(EXTRA_POST);
				String message = intent.getStringExtra(EXTRA_MESSAGE);
				Boolean isVideo = intent.getBooleanExtra(EXTRA_IS_VIDEO, false);
				Boolean isAudio = intent.getBooleanExtra(EXTRA_IS_AUDIO, false);
				Boolean friends_only = intent.getBooleanExtra(EXTRA_FRIENDS_ONLY, false);
				Uri dataUri = intent.getParcelableExtra(EXTRA_DATA_URI);



				// Video is tested first, so an intent with both flags set is posted as video, and
				// one with neither flag set is posted as an image.
				if(isVideo){
					
						postVideo(post,dataUri,message,getShares(intent), friends_only);
						
				}else if(isAudio){
					postAudio(post,dataUri,message,getShares(intent),friends_only);
				}else{
					postImage(post,dataUri,message,getShares(intent), friends_only);
				}
			}
		});

		return Service.START_NOT_STICKY;
	}

	/**
	 * Duplicate names collapse in the set, and a missing list gives an empty set. A name that is
	 * not a Shares constant makes valueOf throw IllegalArgumentException.
	 */
	private EnumSet<Shares> getShares(Intent i) {
		EnumSet<Shares> shares = EnumSet.noneOf(Shares.class);
		if (i.getStringArrayListExtra(EXTRA_SHARES) != null)	{
			for (final String sd : i.getStringArrayListExtra(EXTRA_SHARES)) {
				shares.add(Shares.valueOf(sd));
			}

		}
		return shares;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Audio is uploaded through the video fields: its bytes are stored under the last path segment
	 * plus ".mp4" with type "video", and a fixed drawable serves as the preview image.
	 */
	private void postAudio( Post post, Uri audioUri,String message,EnumSet<Shares> shares,Boolean friends_only) {
		MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
		mediaRetriever.setDataSource(getApplicationContext(), audioUri);

		    	post.setVideo_file(audioUri.getLastPathSegment()+".mp4", getBytesFromFile(getContentResolver(),audioUri));
		    	
		    	// audio posts use the equalizer drawable as their preview image
		    	Drawable d = getResources().getDrawable(R.drawable.equalizer);
		    	// This cast holds only while R.drawable.equalizer is a bitmap resource.
		    	Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
		    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream) ;
		    	byte[] bitmapdata = stream.toByteArray();
		    	post.setImage_file(audioUri.getLastPathSegment()+".png", bitmapdata);
		    	post.setMessage(message);
		    	post.setType("video");
		    	post.setFriends_only(friends_only.toString());
		    	post.setShares(shares);
		    	// EnumSet.toString lists constant names, for example "[FACEBOOK, MILEVO]", so this
		    	// tests for MILEVO and stores the result as a string flag.
		    	if(shares.toString().contains("MILEVO")){
		    		post.setShare_milevo("true");
		    	}else{
		    		post.setShare_milevo("false");
		    	}



                IntentFilter uploadFinishedFilter = new IntentFilter();
            	uploadFinishedFilter.addAction(Post.SAVE_SUCCESSFUL);  
            	uploadFinishedFilter.addAction(Post.SAVE_FAILED);  

            			// Registered before save(), so the receiver is in place whenever the
            			// result broadcast arrives.
            			listenForResult(uploadFinishedFilter);



				// Build notification
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				        .setSmallIcon(R.drawable.milevo_logo)
				       .setProgress(0, 0, true) 
				       .setOngoing(true)
				        .setContentTitle("Uploading " + audioUri.getLastPathSegment())
				        .setContentText("please wait...");
				        

				NotificationManager mNotificationManager =
				    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// mId allows you to update the notification later on.
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

		    	// The outcome comes back as a broadcast rather than a return value, and
		    	// PostReceiver handles it.
		    	post.save();


	}

	/**
	 * Follows the same steps as postAudio, except that the preview is the frame at time 0 from
	 * MediaMetadataRetriever, passed with 640 to ImageUtils.getScaledImageStream.
	 */
	private void postVideo( Post post, Uri videoUri,String message,EnumSet<Shares> shares,Boolean friends_only) {
		MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
		mediaRetriever.setDataSource(getApplicationContext(), videoUri);

		    	// Reads the whole file into memory; on a read error getBytesFromFile returns an
		    	// empty array, and the save still goes ahead with it.
		    	post.setVideo_file(videoUri.getLastPathSegment()+".mp4", getBytesFromFile(getContentResolver(),videoUri));
		    	post.setImage_file(videoUri.getLastPathSegment()+".png", ImageUtils.getScaledImageStream(mediaRetriever.getFrameAtTime(0),640));
		    	post.setMessage(message);
		    	post.setType("video");
		    	post.setFriends_only(friends_only.toString());
		    	post.setShares(shares);
		    	if(shares.toString().contains("MILEVO")){
		    		post.setShare_milevo("true");
		    	}else{
		    		post.setShare_milevo("false");
		    	}



                IntentFilter uploadFinishedFilter = new IntentFilter();
            	uploadFinishedFilter.addAction(Post.SAVE_SUCCESSFUL);  
            	uploadFinishedFilter.addAction(Post.SAVE_FAILED);  

            			listenForResult(uploadFinishedFilter);



				// Build notification
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				        .setSmallIcon(R.drawable.milevo_logo)
				       .setProgress(0, 0, true) 
				       .setOngoing(true)
				        .setContentTitle("Uploading " + videoUri.getLastPathSegment())
				        .setContentText("please wait...");
				        

				NotificationManager mNotificationManager =
				    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// mId allows you to update the notification later on.
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

		    	post.save();


	}
	/**
	 * The image is decoded and scaled rather than uploaded as raw bytes, and the content resolver
	 * comes from the session's context instead of the service.
	 */
	private void postImage( Post post,Uri imageUri ,String message,EnumSet<Shares> shares,Boolean friends_only) {
		
		ContentResolver cR = Session.currentSession().getContext().getContentResolver();
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		mime.getExtensionFromMimeType(cR.getType(imageUri));
		
		ImageSizes sizes = new ImageSizes();
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The decode bounds are the screen size divided by 1.5, so 1080×1920 pixels gives
		// 720×1280.
		int imageWidth = (int) (((float) dm.widthPixels) / 1.5);
		int imageHeight = (int) (((float) dm.heightPixels) / 1.5);
		Bitmap decodedBitmap = DecodeUtils.decode(getApplicationContext(), imageUri, imageWidth, imageHeight, sizes);
			    
		post.setImage_file(imageUri.getLastPathSegment()+".png", ImageUtils.getScaledImageStream(decodedBitmap,640));
    	post.setMessage(message);
    	post.setType("image");
    	post.setFriends_only(friends_only.toString());
    	post.setShares(shares);
    	if(shares.toString().contains("MILEVO")){
    		post.setShare_milevo("true");
    	}else{
    		post.setShare_milevo("false");
    	}



        IntentFilter uploadFinishedFilter = new IntentFilter();
    	uploadFinishedFilter.addAction(Post.SAVE_SUCCESSFUL);  
    	uploadFinishedFilter.addAction(Post.SAVE_FAILED);  

    			listenForResult(uploadFinishedFilter);



		// Build notification
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.milevo_logo)
		       .setProgress(0, 0, true) 
		       .setOngoing(true)
		        .setContentTitle("Uploading " + imageUri.getLastPathSegment())
		        .setContentText("please wait...");
		        

		NotificationManager mNotificationManager =
		    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

		post.save();
   	}

	/** One registration serves every upload in flight; the receiver leaves after the last result. */
	private void listenForResult(IntentFilter filter) {
		// The post-increment tests the old count, so the first upload sees 0 and registers while
		// later uploads only add to the count; two uploads give pending 1 and then 2 with a single
		// registration. The lock is needed because this runs on the worker thread while onReceive
		// runs on the main thread.
		synchronized (receiver) {
			if (pending++ > 0)
				return;
			// Android 13 and later take the RECEIVER_NOT_EXPORTED flag; earlier releases instead
			// limit senders to holders of the app-defined permission.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(receiver, filter, Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
			}
		}
	}

	/**
	 * Returns the whole stream as bytes, or an empty array after logging and showing a toast when
	 * opening or reading fails.
	 */
	public byte[] getBytesFromFile(ContentResolver cR,Uri file){
		 byte[] bytes = null;
		 try {
		   // convert file into array of bytes
			    InputStream is = cR.openInputStream(file);
			    bytes = readBytes(is); 
			    is.close();
			} catch (IOException e) {
			   Log.d(TAG, e.getMessage(), e);
			   Toast.makeText(this, "There was an error saving your video", Toast.LENGTH_LONG).show();
			   bytes = new byte[0];
			}
		return bytes;
	}
	
	/**
	 * Copies in 1024-byte chunks and writes only the len bytes each read filled, so a 2500-byte
	 * stream takes reads of 1024, 1024 and 452 and then -1. It does not close the stream; the
	 * caller does.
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
	 * Registered only while uploads are pending; each broadcast it handles settles one upload.
	 */
	private final class PostReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
			Log.d(TAG, intent.getAction());
			
			//REMOVE NOTIFICATION
			NotificationManager mNotificationManager =
				    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The ongoing progress notice is removed for either outcome.
			mNotificationManager.cancel(NOTIFICATION_ID);

			String s = intent.getAction();
	           // The failure notice goes under the same id and is not ongoing, so the user can
	           // dismiss it.
	           if(s.equals(Post.SAVE_FAILED)){
	            	Log.d(TAG, "SAVE FAILED!");
	    			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(PostUploadService.this)
	    	        .setSmallIcon(R.drawable.milevo_logo)
	    	        .setContentTitle("Upload failed.")
	    	        .setContentText("Please try again");
	    			        

	    			NotificationManager failedNotificationManager =
	    			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    			failedNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	            }else if(s.equals(Post.SAVE_SUCCESSFUL)){
	           	 Log.d(TAG, "SAVE YAY!");
	           		// Shares are read from the Post sent back in the broadcast, not from the one
	           		// passed to save().
	           		Post p = (Post) intent.getSerializableExtra("post_detail");
	        		new AppPreferences(Session.currentSession().getContext());
					Log.e(TAG,p.getShares().toString());

					// only the first non-MILEVO share is launched
					for (Shares _share : p.getShares()) {
						// EnumSet iterates in declaration order, so when TWITTER and GOOGLE_PLUS
						// are both chosen, Twitter opens. MILEVO reaches default, whose continue
						// moves on to the next share, while the break after the switch ends the
						// loop.
						switch (_share) {
                            case FACEBOOK:
                                Log.e("****SHARE","Facebook");
                                // Each share screen starts from a new thread, and
                                // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a
                                // non-Activity context.
                                Thread thread_facebook = new Thread(new Runnable() {
                                    public void run() {
                                        Intent facebookShareIntent = new Intent(getApplicationContext(), FacebookShareActivity.class);
                                        facebookShareIntent.putExtra("post_detail", p)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        Session.currentSession().getContext().startActivity(facebookShareIntent);
                                    }
                                });
                                thread_facebook.start();
                                break;

                            case TWITTER:
                                Log.e("****SHARE","Twitter");
                                Thread thread_twitter = new Thread(new Runnable() {
                                    public void run() {
                                        Intent twitterShareIntent = new Intent(getApplicationContext(), TwitterShareActivity.class);
                                        twitterShareIntent.putExtra("post_detail", p)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Session.currentSession().getContext().startActivity(twitterShareIntent);
                                    }
                                });
                                thread_twitter.start();
                                break;

							case GOOGLE_PLUS:
                                Log.e("****SHARE","Google");
								Thread thread_google = new Thread(new Runnable() {
									public void run() {
										Intent googlePlusShareIntent = new Intent(getApplicationContext(), GooglePlusShareActivity.class);
										googlePlusShareIntent.putExtra("post_detail", p)
																  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
																  .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
										Session.currentSession().getContext().startActivity(googlePlusShareIntent);
									}
								});
								thread_google.start();
								break;

							default:
								continue;
						}
						break;
					}
			}
			// Runs after either outcome; the last pending result unregisters the receiver, so a
			// later upload registers it again.
			synchronized (receiver) {
				if (--pending == 0)
					PostUploadService.this.unregisterReceiver(this);
			}
		}
	}

}
