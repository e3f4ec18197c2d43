/*
 * A started service that turns one start intent into one Message save per recipient, for video,
 * image or text content. onStartCommand queues the work on a private HandlerThread, so file reads
 * and image decoding stay off the main thread. Each post method fills a Message, shows a progress
 * notification for media, and calls save(). The save's outcome comes back as a SAVE_SUCCESSFUL or
 * SAVE_FAILED broadcast, which the receiver registered in onCreate and removed in onDestroy turns
 * into notification changes.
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
import android.media.MediaMetadataRetriever;
import android.net.Uri;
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
import com.milevo.android.R;
import com.milevo.android.models.Message;
import com.milevo.android.models.Session;
import com.milevo.android.models.User;
import com.milevo.android.utils.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MessageUploadService extends Service {

    private static final String TAG = MessageUploadService.class.getSimpleName();

    /**
     * Every upload shares one progress notification id, so a later upload's notification replaces
     * an earlier one, and any save result cancels it. A failure shows under the next id, so a
     * later success does not clear it.
     */
    private static final int NOTIFICATION_ID = 66049;

    public static final String EXTRA_MESSAGE_OBJECT = "MessageUploadService.Message";
    /**
     * This key carries a parcelable ArrayList of User recipients, not a single id string.
     */
    public static final String EXTRA_USER_ID = "MessageUploadService.user_id";
    public static final String EXTRA_DURATION = "MessageUploadService.duration";
    public static final String EXTRA_MESSAGE = "MessageUploadService.message";
    public static final String EXTRA_TYPE = "MessageUploadService.type";
    public static final String EXTRA_DATA_URI = "MessageUploadService.dataUri";
    public static final String EXTRA_IS_VIDEO = "MessageUploadService.isVideo";

    private final MessageReceiver receiver = new MessageReceiver();

    private Handler handler;


    @Override
    public void onCreate() {
        super.onCreate();
        // One worker thread per service instance runs the posted runnables in order, so two start
        // commands are processed one after the other.
        final HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());

        // One receiver hears the result of every save, success or failure.
        IntentFilter uploadFinishedFilter = new IntentFilter();
        uploadFinishedFilter.addAction(Message.SAVE_SUCCESSFUL);
        uploadFinishedFilter.addAction(Message.SAVE_FAILED);
        registerReceiver(receiver, uploadFinishedFilter);
    }

    @Override
    public void onDestroy() {
        // Unregistering pairs with the registration in onCreate; save results that arrive after
        // this are not heard.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // EXTRA_USER_ID and EXTRA_TYPE are required, since the loop and the type
                // comparison dereference them without a null check.
                ArrayList<User> recipients = (ArrayList)intent.getParcelableArrayListExtra(EXTRA_USER_ID);
                String duration = intent.getStringExtra(EXTRA_DURATION);
                String message = intent.getStringExtra(EXTRA_MESSAGE);
                String type = intent.getStringExtra(EXTRA_TYPE);
                Uri dataUri = intent.getParcelableExtra(EXTRA_DATA_URI);

                // Each recipient gets its own Message: a save's reply is merged into its Message
                // on the main thread, which would otherwise overwrite the next recipient's fields.
                for(int i=0; i < recipients.size(); i++) {
                    Message message_obj = new Message();
                    // The type must match "video", "image" or "text" exactly; any other value
                    // sends nothing for that recipient.
                    if(type.equals("video")) {
                        postVideo(message_obj, dataUri, message, duration, recipients.get(i).getId());
                    } else if(type.equals("image")) {
                        postImage(message_obj, dataUri, message, duration, recipients.get(i).getId());
                    } else if(type.equals("text")) {
                        postText(message_obj, message, duration, recipients.get(i).getId());
                    }
                }


            }
        });

        // START_NOT_STICKY means the system does not recreate the service to redeliver this intent
        // if the process is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    private void postVideo(Message m, Uri videoUri, String message, String duration, String user_id) {

        MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
        mediaRetriever.setDataSource(this.getApplicationContext(), videoUri);

        m.setRecipient(user_id);

        // The name is the URI's last segment plus ".mp4", whatever the real container is; a URI
        // ending "1234" becomes "1234.mp4".
        String ext = "mp4";
        // The whole file is read into memory. On a read error the bytes are empty and the save
        // still goes ahead.
        m.setFile_data(videoUri.getLastPathSegment()+"."+ext, getBytesFromFile(getContentResolver(), videoUri));

        m.setText(message);
        m.setType("video");
        m.setDuration(duration);

        // Show an ongoing progress notification while the upload runs
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.milevo_logo)
                .setProgress(0, 0, true)
                .setOngoing(true)
                .setContentTitle("Uploading " + videoUri.getLastPathSegment())
                .setContentText("please wait...");

        // gets an instance of the NotificationManager service
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        // The result of save() arrives later as a broadcast to MessageReceiver, which clears this
        // notification.
        m.save();

    }

    private void postImage(Message m, Uri imageUri, String message, String duration, String user_id) {

        m.setRecipient(user_id);

        ContentResolver cR = com.milevo.android.models.Session.currentSession().getContext().getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        mime.getExtensionFromMimeType(cR.getType(imageUri));

        ImageSizes sizes = new ImageSizes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Decodes to at most two-thirds of the screen, so a 1080x1920 display asks for 720x1280.
        // The bitmap is then handed to ImageUtils.getScaledImageStream with 640.
        int imageWidth  = (int)(metrics.widthPixels / 1.5);
        int imageHeight = (int)(metrics.heightPixels / 1.5);
        Bitmap pic = DecodeUtils.decode(getApplicationContext(), imageUri, imageWidth, imageHeight, sizes);
        // The file name always ends in ".png", whatever the source type.
        m.setFile_data(imageUri.getLastPathSegment() + "."+"png", ImageUtils.getScaledImageStream(pic, 640));

        m.setText(message);
        m.setType("image");
        m.setDuration(duration);

        // Show an ongoing progress notification while the upload runs
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.milevo_logo)
                .setProgress(0, 0, true)
                .setOngoing(true)
                .setContentTitle("Uploading " + imageUri.getLastPathSegment())
                .setContentText("please wait...");

        // gets an instance of the NotificationManager service
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        m.save();
    }

    private void postText(Message m, String message, String duration, String user_id) {
        Log.e("****POST TEXT MESSAGE", "Posting... ");
        m.setRecipient(user_id);
        m.setText(message);
        m.setType("text");
        // Text messages send an empty file and show no progress notification.
        m.setFile("");
        m.setDuration(duration);
        m.save();
    }

    /**
     * On an IOException it logs, shows a toast and returns an empty array instead of throwing, so
     * the caller always gets a non-null array.
     */
    public byte[] getBytesFromFile(ContentResolver cR, Uri fileUri) {
        byte[] byte_content= null;
        try
        {
            InputStream is = cR.openInputStream(fileUri);
            byte_content = readBytes(is);
            is.close();
        }
        catch (IOException e)
        {
            Log.d(TAG, e.getMessage(), e);
            Toast.makeText(this, "There was an error saving your video", Toast.LENGTH_LONG).show();
            byte_content = new byte[0];
        }
        return byte_content;
    }

    /**
     * Copies the stream in 1 KB chunks until read returns -1. A 2500-byte stream takes reads of
     * 1024, 1024 and 452. The caller owns closing the stream.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException
    {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Any save result cancels the progress notification. A failure then posts "Upload failed."
     * under the next id; a success is only logged.
     */
    private final class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            intent.getAction();
            Log.d(TAG, intent.getAction());
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Every result cancels the single shared id. With several recipients, the first save
            // to finish clears the progress notification while the others may still be uploading.
            mNotificationManager.cancel(NOTIFICATION_ID);

            String s = intent.getAction();
            // The action cannot be null here, because the filter admits only these two actions.
            if (s.equals(Message.SAVE_FAILED)) {
                Log.d(TAG, "SAVE FAILED!");
                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MessageUploadService.this)
                        .setSmallIcon(R.drawable.milevo_logo)
                        .setContentTitle("Upload failed.")
                        .setContentText("Please try again");

                // gets an instance of the NotificationManager service
                NotificationManager mNotificationManager_ =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Builds the notification and issues it.
                mNotificationManager_.notify(NOTIFICATION_ID + 1, mBuilder.build());

            } else if (s.equals(Message.SAVE_SUCCESSFUL)) {
                Log.d(TAG, "SAVE YAY!");
            }
        }
    }
}
