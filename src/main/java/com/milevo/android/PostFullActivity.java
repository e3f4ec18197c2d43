/*
 * Shows one post full screen from the Post in the "post" intent extra. An "image" post is loaded
 * by PicassoLoader into a filling ImageView. Any other type is treated as video and streamed into
 * a VideoView with playback controls, behind a progress dialog that the prepared or error callback
 * closes. The back text finishes the activity.
 */
package com.milevo.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.milevo.android.helpers.AppPreferences;
import com.milevo.android.helpers.PicassoLoader;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Post;
import com.milevo.android.models.Session;
import com.vellevan.restclient.RestClient;

public class PostFullActivity extends Activity {
    private FrameLayout mPostContainer;
    private TextView mBackButton;
    private Post mPost;
    private ImageView mPostImage;
    private VideoView mPostVideo;
    ProgressDialog progDailog;
    private AppPreferences _appPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflate activity_post_full.xml
        setContentView(R.layout.activity_post_full);

        mPostContainer = (FrameLayout) findViewById(R.id.post_full_container);

        mBackButton = (TextView)findViewById(R.id.post_back);
        mBackButton.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // The extras must be present and hold a Post under "post" whose type is not null;
        // otherwise these lines throw before any view is added.
        mPost = (Post)getIntent().getExtras().get("post");
        Log.d("****FULL POST", "Type: " + mPost.getType());
        if (mPost.getType().equals("image")) {
            mPostImage = new ImageView(Session.currentSession().getContext());
            mPostImage.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL_HORIZONTAL));
            mPostContainer.addView(mPostImage);
            PicassoLoader.load(mPost.getImage(), "full", mPostImage);
        } else {
            Log.d("****FULL POST", "Video: " + mPost.getVideo());

            _appPrefs = new AppPreferences(Session.currentSession().getContext());

            mPostVideo = new VideoView(this);
            MediaController videoController = new MediaController(this);
            mPostVideo.setMediaController( videoController);

            mPostVideo.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            mPostContainer.addView(mPostVideo);

            // Indeterminate and shown until onPrepared or onError dismisses it, or the screen ends.
            progDailog = ProgressDialog.show(this, "Please wait ...", "Retrieving data ...", true);

            // The stream address is RestClient.baseURL() followed by the post's video path, with
            // the session's api_key and username added as query parameters. For base B, path P,
            // key K and user U, it is B + P + "?api_key=K&username=U".
            String URL = RestClient.baseURL() + mPost.getVideo() + "?api_key=" + Session.currentSession().getApi_key()
                    + "&username=" + Session.currentSession().getUsername();

            Uri aURI = Uri.parse(URL);
            mPostVideo.setVideoURI(aURI);
            // Playback starts only in onPrepared, once the player is ready to begin, and that is
            // also where the dialog closes.
            mPostVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    progDailog.dismiss();
                    mPostVideo.start();
                    mPostVideo.requestFocus();
                }
            });
            // A video that fails to load closes the dialog too; the view then says it can't play
            mPostVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    progDailog.dismiss();
                    return false;
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() { super.onResume(); }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // progDailog is set only on the video path, hence the null check. Dismissing it here keeps
        // the dialog from outliving its window when the activity ends before either callback runs.
        if (progDailog != null) {
            progDailog.dismiss();
        }
    }
}
