/*
 * Shows one post passed in the launching intent: a header with author, image, counts and expiry, a
 * comments list and a field for adding a comment. Work on the server is started by fire-and-forget
 * calls (Comment.fetch, User.fetch, post_new, wink, follow), and each result comes back as a
 * broadcast to a receiver registered right after the call. Most receivers unregister themselves on
 * first delivery, and the next click registers them again. The counters winks, views and comments
 * feed the total label. mUser stays null until the user details broadcast arrives, so every
 * handler that reads it checks for null first.
 */
package com.milevo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milevo.android.fragments.MessagePickerFragment;
import com.milevo.android.helpers.AppPreferences;
import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.helpers.PicassoLoader;
import com.milevo.android.helpers.PostExpiration;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Comment;
import com.milevo.android.models.Post;
import com.milevo.android.models.Session;
import com.milevo.android.models.User;
import com.milevo.android.views.PeddleBoard;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * Also acts as the message picker's callback: showPicker stores the chosen recipient and opens the
 * dialog, and handleSelection later reads that recipient back to start the composer.
 */
public class PostDetailActivity extends FragmentActivity implements MessagePickerFragment.GalleryOrCameraPickerHandler {
    private final static String TAG = PostDetailActivity.class.getSimpleName();
    private static AppPreferences _appPrefs;
    /**
     * Raw list shared by every CommentsAdapter built here. Fetched comments are appended to the
     * end, and a newly posted one is inserted at index 0, so it shows first.
     */
    private ArrayList mData_Comments = new ArrayList();
    /**
     * Holds exactly the one recipient set by showPicker. The whole list is passed as the USER_ID
     * extra in handleSelection.
     */
    private ArrayList mSelectedUser;
    private BaseAdapter adapter;
    /**
     * The post author's details. This is null until receiver_user runs, and it is replaced
     * completely on each delivery.
     */
    private User mUser;
    private Post mPost;
    private String mPostId;
    /**
     * Created only when the comments broadcast arrives, so it is null before then.
     */
    private ListView comments_list;
    private ImageView mUserImageView;
    private ImageView mIsVerified;
    private ImageView mDetailMenu;
    private TextView mUsernameTextView;
    private RelativeLayout mPostImageContainer;
    private ImageView mPostImage;
    private ImageView mThumbnail;
    private TextView mPostTitle;
    private ImageButton mShareButton;
    private ImageView mFollowButton;
    private ImageView mMessageButton;
    private ImageView mButtonWink;
    private TextView mWinksTextView;
    private TextView mViewsTextView;
    private TextView mCommentsTextView;
    /**
     * These three counters start from the post's strings in loadPost and change when broadcasts
     * arrive. The total label is their sum, and in "winks + views + comments + \"\"" the ints are
     * added before the string is appended, so 3, 10 and 2 give "15", not "3102".
     */
    private int winks;
    private int views;
    private int comments;
    private TextView mTotalTextView;
    private ImageView mTotalImageView;
    private ImageView mPlayIcon;
    private TextView mPostCommentButton;
    private EditText mPostCommentField;
    private FrameLayout mMileVoBoard;
    private ImageView mMileVoCorner;
    private FrameLayout mPostHeader;
    private FrameLayout mPostComments;
    private TextView mBackButton;
    private TextView mExpires;
    private TextView mExpiresLabel;
    /**
     * Takes the fetched comments from the "comments" extra. It unregisters first, so a later
     * comments broadcast is ignored. The ListView is built in code and added to mPostComments, but
     * an adapter is set only when at least one comment exists, so an empty post gets an empty
     * list.
     */
    private BroadcastReceiver receiver_comments = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                unregisterReceiver(receiver_comments);
                ArrayList oComment = extras.getParcelableArrayList("comments");
                for (Object comment : oComment) {
                    mData_Comments.add(comment);
                }
                comments_list = new ListView(Session.currentSession().getContext());
                mPostComments.addView(comments_list);
                if (mData_Comments.size() > 0) {
                    adapter = new CommentsAdapter(PostDetailActivity.this, mData_Comments, mPost);
                    comments_list.setAdapter(adapter);
                }
            }
        }
    };
    /**
     * Handles the reply to a posted comment. It is registered afresh on each tap of the post
     * button and unregisters itself here, so there is at most one registration at a time.
     */
    private BroadcastReceiver receiver_post_comment = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                unregisterReceiver(receiver_post_comment);
                Comment oComment = (Comment) extras.get("comment");
                mData_Comments.add(0, oComment);
                if (mData_Comments.size() > 0) {
                    mPostCommentField.setText("");
                    // The count becomes the size of the list rather than the old count plus one;
                    // for example, 4 stored comments plus the new one give "Comments 5".
                    comments = mData_Comments.size();
                    mCommentsTextView.setText("Comments " + comments);
                    mTotalTextView.setText(winks + views + comments + "");
                    adapter = new CommentsAdapter(PostDetailActivity.this, mData_Comments, mPost);
                    // No list before the comments arrive; it shows this one with them then
                    if (comments_list != null) {
                        comments_list.setAdapter(adapter);
                    }
                }
            }
        }
    };
    /**
     * Receives the new comment count as an int under "comments"; Bundle.getInt yields 0 if the key
     * is absent. Only the two labels change here; the comments field and mData_Comments keep their
     * values.
     */
    private BroadcastReceiver receiver_remove_comment = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            Log.e("****REMOVE COMMENT RECEIVER", "Received ");
            if (extras != null) {
                unregisterReceiver(receiver_remove_comment);
                int Comment_size = extras.getInt("comments");
                Log.e("****REMOVE COMMENT RECEIVER", "New Size: " + extras.getInt("comments"));
                mCommentsTextView.setText("Comments " + Comment_size);
                mTotalTextView.setText(winks + views + Comment_size + "");

                // Unregistering and then registering the same filter again leaves this receiver
                // listening for further removals. onDestroy is what finally removes it.
                IntentFilter filter_remove_comment = new IntentFilter();
                filter_remove_comment.addAction("com.milevo.REMOVE_COMMENT");
                registerReceiver(receiver_remove_comment, filter_remove_comment);
            }
        }
    };
    /**
     * Sets the local flag on any broadcast that carries extras, whatever the "result" value is. It
     * is registered in onAddClicked and stays registered after it fires.
     */
    private BroadcastReceiver receiver_follow = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Log.d("****FOLLOW RECEIVER", "Success: " + extras.get("result"));
                mUser.setIs_following("true");
            }
        }
    };
    /**
     * Mirror of receiver_follow: it clears the local following flag on any delivery that carries
     * extras.
     */
    private BroadcastReceiver receiver_unfollow = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Log.d("****UNFOLLOW RECEIVER", "Success: " + extras.get("result"));
                mUser.setIs_following("false");
            }
        }
    };
    /**
     * Runs once per User.fetch, then unregisters. Until it runs, the message, follow and profile
     * menu handlers do nothing.
     */
    private BroadcastReceiver receiver_user = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                unregisterReceiver(receiver_user);
                Log.d("****BROADCAST RECEIVER", "User Success: " + extras.get("user_detail"));
                mUser = null;
                mUser = (User) extras.get("user_detail");

                // The verified badge is tinted with the theme colour and shown only for the string
                // "true". Otherwise it keeps its visibility from the layout.
                if (mUser.getIs_verified_person().equals("true")) {
                    mIsVerified.setColorFilter(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())), PorterDuff.Mode.SRC_ATOP);
                    mIsVerified.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    /**
     * Stays registered from loadPost until onDestroy, so every expiry update for the open screen
     * repaints the corner and labels.
     */
    private BroadcastReceiver receiver_set_expires = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            if (extras != null) {
                Log.e("****SET EXPIRES RECEIVER", "Success: " + (Post) extras.get("post"));
                Log.e("****SET EXPIRES RECEIVER", "Expires In: " + extras.get("post_expires"));

                Post oPost = (Post) extras.get("post");

                // An expiry counts as absent either when the post has none or when the separate
                // "post_expires" extra is the literal string "null". In that case the corner is
                // reset to the green image and both labels are blanked.
                if (oPost.getExpires_in() == null || extras.get("post_expires").equals("null")) {
                    mMileVoCorner.setImageResource(R.drawable.corner_green_1);
                    mExpires.setText("");
                    mExpiresLabel.setText("");
                } else {
                    // expires_in is a decimal string of milliseconds, turned into whole seconds
                    // for PostExpiration. For example, "90500" becomes 90, because integer
                    // division drops the remainder.
                    Long millis = Long.parseLong(oPost.getExpires_in());
                    Integer secs = (int) (millis / 1000);

                    mMileVoCorner.setImageResource(PostExpiration.getExpirationColor(Session.currentSession().getContext(), secs));
                    mExpires.setText(PostExpiration.getExpiration(secs));
                    mExpiresLabel.setText(PostExpiration.getExpirationLabel(secs));
                }
            }
        }
    };
    /**
     * Serves both the WINK and UNWINK actions. The "winked_at" extra of "false" means the wink was
     * removed, so the count drops by one and the white, off icon is shown. Any other value counts
     * as a wink: the count rises by one and the icon gets the theme tint. It unregisters itself,
     * and onWinkClicked registers it again each time.
     */
    private BroadcastReceiver receiver_wink = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                unregisterReceiver(receiver_wink);
                if (((String) extras.get("winked_at")).equals("false")) {
                    winks--;
                    mButtonWink.setImageResource(R.drawable.btn_winky_off);
                    mButtonWink.setColorFilter(getApplicationContext().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                } else {
                    winks++;
                    mButtonWink.setImageResource(R.drawable.btn_winky_on);
                    mButtonWink.setColorFilter(getApplicationContext().getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())), PorterDuff.Mode.SRC_ATOP);
                }

                mWinksTextView.setText("Winks " + winks);
                mTotalTextView.setText(winks + views + comments + "");
            }
        }
    };

    /**
     * Order matters here: the views are bound, the click handlers are set and the remove-comment
     * receiver is registered before the intent is read. With no extras or no "post" key the
     * activity finishes without calling loadPost.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);

        mPostHeader = (FrameLayout) findViewById(R.id.post_header);
        mPostComments = (FrameLayout) findViewById(R.id.post_comments);
        mPostCommentButton = (TextView) findViewById(R.id.comment_post_button);
        // Theme.getThemeColor returns a colour resource id for the session's getBackpeddler()
        // value. getResources().getColor turns that id into the actual colour, and the same lookup
        // is used for every themed view in this class.
        mPostCommentButton.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
        mPostCommentField = (EditText) findViewById(R.id.comment_field);
        mBackButton = (TextView) findViewById(R.id.post_back);
        mBackButton.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPostCommentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mPostCommentField.getWindowToken(), 0);

                // post comment
                Comment.post_new(mPost, mPostCommentField.getText().toString());
                // unregisterReceiver throws IllegalArgumentException when the receiver isn't
                // registered, as on the first tap, so the exception is swallowed. Registering
                // afterwards leaves exactly one registration, however many times the button is
                // tapped.
                try {
                    unregisterReceiver(receiver_post_comment);
                } catch (Exception e) {
                }
                IntentFilter filter_post_comment = new IntentFilter();
                filter_post_comment.addAction("com.milevo.POST_COMMENT");
                registerReceiver(receiver_post_comment, filter_post_comment);
            }
        });

        IntentFilter filter_remove_comment = new IntentFilter();
        filter_remove_comment.addAction("com.milevo.REMOVE_COMMENT");
        registerReceiver(receiver_remove_comment, filter_remove_comment);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("post")) {
                mPost = (Post) getIntent().getExtras().get("post");
                mPostId = mPost.getId();
                loadPost();
            } else {
                finish();
            }
        } else {
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MilevoApp.activityPaused in onPause, so the two calls always alternate over
        // the activity's life.
        MilevoApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MilevoApp.activityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Each unregister has its own try, because receivers that already unregistered themselves
     * throw here. A failure on one must not skip the others. Only these four receivers are
     * covered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(receiver_remove_comment);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(receiver_comments);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(receiver_user);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(receiver_set_expires);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onMessageClicked(View v) {
        // The author is known once the user details arrive
        if (mUser != null) {
            showPicker(mUser);
        }
    }

    /**
     * The recipient must be stored before the dialog is shown, because handleSelection reads
     * mSelectedUser when the user picks a mode.
     */
    public void showPicker(User user){
        mSelectedUser = new ArrayList();
        mSelectedUser.add(user);
        MessagePickerFragment dialog = new MessagePickerFragment();
        dialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Serves as a three-way toggle driven by mUser's string flags. If a friend request was sent,
     * it only shows a toast. If the flag reads "false", it follows and listens for USER_FOLLOW.
     * Otherwise it unfollows and listens for USER_UNFOLLOW. The profile menu routes all three
     * follow entries here, so the choice depends on these flags and not on which item was tapped.
     */
    public void onAddClicked(View v) {
        // The author's state is known once the user details arrive
        if (mUser == null) {
            return;
        }
        if (mUser.getSent_friend_request().equals("true")) {
            Toast.makeText(Session.currentSession().getContext(), "Your request is pending acceptance", Toast.LENGTH_LONG).show();
        } else {
            if (mUser.getIs_following().equals("false")) {
                mUser.follow();

                IntentFilter filter_follow = new IntentFilter();
                filter_follow.addAction("com.milevo.USER_FOLLOW");
                registerReceiver(receiver_follow, filter_follow);
            } else {
                mUser.unfollow();

                IntentFilter filter_unfollow = new IntentFilter();
                filter_unfollow.addAction("com.milevo.USER_UNFOLLOW");
                registerReceiver(receiver_unfollow, filter_unfollow);
            }


        }
    }

    /**
     * Downloads the post image on a background thread, stores it in MediaStore, then on the main
     * thread opens a share chooser. The text is always the post's share URL, and the image is
     * attached as EXTRA_STREAM when it was stored.
     */
    public void onShareClicked(View v) throws IOException {


        _appPrefs = new AppPreferences(Session.currentSession().getContext());

        AsyncTask<String, Integer, String> asyncTask = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {

                mPostImage.buildDrawingCache();
                Bitmap bmp = null;
                try {
                    // skipMemoryCache makes Picasso bypass its memory cache for this load. get()
                    // blocks, which is allowed here because doInBackground runs off the main
                    // thread.
                    bmp = Picasso.with(getApplicationContext()).load(params[0]).skipMemoryCache().get();
                } catch (OutOfMemoryError e) {

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //save image to content provider
                return MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), bmp, "image", "Image for sharing");
            }

            @Override
            protected void onPostExecute(String bitmapPath) {


                String content_URL = mPost.createShareURL();

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content_URL);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Share this post");
                // The image may not have been stored (e.g. download failed); share the link alone then
                if (bitmapPath != null) {
                    Uri bmpUri = Uri.parse(bitmapPath);
                    intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                }
                startActivity(Intent.createChooser(intent, "Share"));
            }
        };

        // The image URL is built on the main thread and reaches doInBackground as params[0].
        String media_URL = mPost.createImageURL();
        asyncTask.execute(media_URL);
    }

    /**
     * The action is chosen from the post's current winked_at string. Both actions are answered by
     * the same receiver_wink, which reads the outcome from its own extra and not from this choice.
     */
    public void onWinkClicked(View v) {
        if (mPost.getWinked_at().equals("false")) {
            mPost.wink();

            IntentFilter filter_wink = new IntentFilter();
            filter_wink.addAction("com.milevo.WINK");
            registerReceiver(receiver_wink, filter_wink);
        } else {
            mPost.unwink();

            IntentFilter filter_wink = new IntentFilter();
            filter_wink.addAction("com.milevo.UNWINK");
            registerReceiver(receiver_wink, filter_wink);
        }

    }

    /**
     * Starts the comment and author fetches, builds and fills the header from mPost, then
     * registers for expiry updates and parses the counters. Receivers registered without a Handler
     * run on the main thread, and this method also runs there. So no receiver can fire before the
     * header views they touch are bound.
     */
    private void loadPost() {
        if (mPost != null) {

            Comment.fetch(mPost);

            IntentFilter filter_comments = new IntentFilter();
            filter_comments.addAction("com.milevo.COMMENTS");
            registerReceiver(receiver_comments, filter_comments);

            User.fetch(mPost.getUser_id());

            IntentFilter filter_user = new IntentFilter();
            filter_user.addAction("com.milevo.USER_DETAIL");
            registerReceiver(receiver_user, filter_user);

            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The header is inflated against mPostHeader so it gets the right layout params, with
            // attachToRoot set to false. It is added explicitly further down, once its views are
            // bound.
            final View listHeader = inflater.inflate(R.layout.post_detail_list_header, mPostHeader, false);

            mUserImageView = (ImageView) listHeader.findViewById(R.id.user_photo);
            mUsernameTextView = (TextView) listHeader.findViewById(R.id.username_text_view);
            mIsVerified = (ImageView) listHeader.findViewById(R.id.user_is_verified);
            mDetailMenu = (ImageView) listHeader.findViewById(R.id.post_detail_menu);

            // On the viewer's own post the menu is made INVISIBLE, so it still takes its space.
            // For other authors it opens the follow and message popup.
            if (mPost.getUser_id().equals(Session.currentSession().getUser_id())) {
                mDetailMenu.setVisibility(View.INVISIBLE);
            } else {
                mDetailMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The menu shows the author's state, known once the user details arrive
                        if (mUser != null) {
                            CreateUserProfileMenu(mDetailMenu);
                        }
                    }
                });
            }
            mPostImageContainer = (RelativeLayout) listHeader.findViewById(R.id.post_image_container);
            mPostImage = (ImageView) listHeader.findViewById(R.id.post_photo);
            mThumbnail = new ImageView(Session.currentSession().getContext());
            mPostTitle = (TextView) listHeader.findViewById(R.id.title_text_view);
            mShareButton = (ImageButton) listHeader.findViewById(R.id.btn_share);

            mButtonWink = (ImageView) listHeader.findViewById(R.id.btn_wink);

            // The wink button's first state comes from the post. Afterwards only receiver_wink
            // changes it.
            if (mPost.getWinked_at().equals("true")) {
                mButtonWink.setImageResource(R.drawable.btn_winky_on);
                mButtonWink.setColorFilter(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())), PorterDuff.Mode.SRC_ATOP);
            } else {
                mButtonWink.setImageResource(R.drawable.btn_winky_off);
                mButtonWink.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
            mWinksTextView = (TextView) listHeader.findViewById(R.id.winks_text_view);
            mViewsTextView = (TextView) listHeader.findViewById(R.id.views_text_view);

            mCommentsTextView = (TextView) listHeader.findViewById(R.id.comments_text_view);

            mTotalImageView = (ImageView) listHeader.findViewById(R.id.total_img);
            mPlayIcon = (ImageView) listHeader.findViewById(R.id.post_play_icon);

            // The total icon and the total label open the same WinkListActivity for this post.
            mTotalImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent winkList = new Intent(Session.currentSession().getContext(), WinkListActivity.class);
                    winkList.putExtra("post", mPost);
                    startActivity(winkList);
                }
            });

            mTotalTextView = (TextView) listHeader.findViewById(R.id.total_text_view);
            mTotalTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent winkList = new Intent(Session.currentSession().getContext(), WinkListActivity.class);
                    winkList.putExtra("post", mPost);
                    startActivity(winkList);
                }
            });

            mExpires = (TextView) listHeader.findViewById(R.id.post_expires);
            mExpiresLabel = (TextView) listHeader.findViewById(R.id.post_expires_label);

            mMileVoCorner = (ImageView) listHeader.findViewById(R.id.milevo_corner);
            mMileVoBoard = (FrameLayout) listHeader.findViewById(R.id.milevo_board);

            // Add header to the post header container
            mPostHeader.addView(listHeader);

            // An empty user image string falls back to the default avatar instead of a network
            // load.
            if (!mPost.getUser_image().equals("")) {
                PicassoLoader.load_circle(mPost.getUser_image(), "140", mUserImageView);
            } else {
                mUserImageView.setImageResource(R.drawable.ic_user_image_default);
            }
            // The play icon is shown and clickable only when the video string is non-empty.
            // Otherwise it keeps its layout visibility.
            if (!mPost.getVideo().equals("")) {
                mPlayIcon.setVisibility(View.VISIBLE);
                mPlayIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent postImage = new Intent(Session.currentSession().getContext(), PostFullActivity.class);
                        postImage.putExtra("post", mPost);
                        startActivity(postImage);
                    }
                });
            }

            PicassoLoader.load(mPost.getImage(), "225", mPostImage);
            PicassoLoader.loadUnauth(mPost.getImage(), "225", mThumbnail);

            mPostImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent postImage = new Intent(Session.currentSession().getContext(), PostFullActivity.class);
                    postImage.putExtra("post", mPost);
                    startActivity(postImage);
                }
            });

            mUserImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(Session.currentSession().getContext(), UserProfileActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("user_id", mPost.getUser_id());
                    startActivity(intent);
                }
            });

            mUsernameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(Session.currentSession().getContext(), UserProfileActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("user_id", mPost.getUser_id());
                    startActivity(intent);
                }
            });

            mUsernameTextView.setText(mPost.getUsername());
            mPostTitle.setText(mPost.getMessage());

            mWinksTextView.setText("Winks " + mPost.getWinks());
            mViewsTextView.setText("Views " + mPost.getViews());
            mCommentsTextView.setText("Comments " + mPost.getComments());

            // With no expiry the corner is hidden from other viewers but kept for the owner, who
            // uses it to open the board. With an expiry, the corner image, countdown text and
            // label are all derived from the seconds left.
            if (mPost.getExpires_in() == null) {
                if (!mPost.getUser_id().equals(Session.currentSession().getUser_id())) {
                    mMileVoCorner.setVisibility(View.INVISIBLE);
                }
            } else {
                Long millis = Long.parseLong(mPost.getExpires_in());
                Integer secs = (int) (millis / 1000);

                mMileVoCorner.setImageResource(PostExpiration.getExpirationColor(Session.currentSession().getContext(), secs));
                mExpires.setText(PostExpiration.getExpiration(secs));
                mExpiresLabel.setText(PostExpiration.getExpirationLabel(secs));
            }

            // Only the owner gets this toggle. Each time the board is shown, a new PeddleBoard
            // view built for the post at DPtoPX(250.0F) is added to it, and hiding only changes
            // visibility.
            if (mPost.getUser_id().equals(Session.currentSession().getUser_id())) {
                mMileVoCorner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mMileVoBoard.getVisibility() == View.INVISIBLE) {
                            mMileVoBoard.setVisibility(View.VISIBLE);
                            PeddleBoard peddleBoard = new PeddleBoard(mPost);
                            View peddleboardView = peddleBoard.loadPeddleBoard(DisplaySize.DPtoPX(250.0F));
                            mMileVoBoard.addView(peddleboardView);

                        } else {
                            mMileVoBoard.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }

            // Unlike the other receivers, this one is not removed on delivery; it stays until
            // onDestroy.
            IntentFilter filter_set_expires = new IntentFilter();
            filter_set_expires.addAction("com.milevo.SET_EXPIRES");
            registerReceiver(receiver_set_expires, filter_set_expires);


            // Integer.parseInt needs the post's counts to be plain decimal strings, and anything
            // else throws NumberFormatException here.
            winks = Integer.parseInt(mPost.getWinks());
            views = Integer.parseInt(mPost.getViews());
            comments = Integer.parseInt(mPost.getComments());

            mTotalTextView.setText(winks + views + comments + "");

        }
    }

    /**
     * Each choice opens CreateMessageActivity with its matching mode constant, plus the
     * one-element recipient list from showPicker. Any other value does nothing.
     */
    @Override
    public void handleSelection(MessagePickerFragment.Choice selection) {
        switch(selection){
            case CAMERA:
                Intent intentImage = new Intent(getApplicationContext(),CreateMessageActivity.class);
                intentImage.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.CAMERA_MODE);
                intentImage.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
                startActivity(intentImage);
                break;
            case GALLERY:
                Intent intentGallery = new Intent(getApplicationContext(),CreateMessageActivity.class);
                intentGallery.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.GALLERY_MODE);
                intentGallery.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
                startActivity(intentGallery);
                break;
            case VIDEO:
                Intent intentVideo = new Intent(getApplicationContext(),CreateMessageActivity.class);
                intentVideo.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.VIDEO_MODE);
                intentVideo.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
                startActivity(intentVideo);
                break;
            case AUDIO:
                Intent intentAudio = new Intent(getApplicationContext(),CreateMessageActivity.class);
                intentAudio.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.AUDIO_MODE);
                intentAudio.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
                startActivity(intentAudio);
                break;
            case TEXT:
                Intent intentText = new Intent(getApplicationContext(),CreateMessageActivity.class);
                intentText.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.TEXT_MODE);
                intentText.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
                startActivity(intentText);
                break;
            default:
        }
    }

    /**
     * Only one of pending, follow and unfollow is shown. Pending shows alone when a request was
     * sent; otherwise follow or unfollow shows according to is_following. Message appears only
     * when is_follower is "true". Items are matched by their displayed titles, so the strings
     * compared below must equal the titles in the popup_user_profile menu. Returning false leaves
     * the click unconsumed.
     */
    private void CreateUserProfileMenu(final View v) {
        final PopupMenu mypopupmenu = new PopupMenu(Session.currentSession().getContext(), v);
        final MenuInflater inflater = mypopupmenu.getMenuInflater();
        inflater.inflate(R.menu.popup_user_profile, mypopupmenu.getMenu());

        MenuItem follow = mypopupmenu.getMenu().findItem(R.id.action_follow_user);
        MenuItem unfollow = mypopupmenu.getMenu().findItem(R.id.action_unfollow_user);
        MenuItem pending = mypopupmenu.getMenu().findItem(R.id.action_pending);
        MenuItem message = mypopupmenu.getMenu().findItem(R.id.action_message_user);

        if (mUser.getSent_friend_request().equals("true")) {
            pending.setVisible(true);
            follow.setVisible(false);
            unfollow.setVisible(false);
        } else {
            if (mUser.getIs_following().equals("false")) {
                pending.setVisible(false);
                follow.setVisible(true);
                unfollow.setVisible(false);
            } else {
                pending.setVisible(false);
                follow.setVisible(false);
                unfollow.setVisible(true);
            }
        }

        if (mUser.getIs_follower().equals("true")) {
            message.setVisible(true);
        } else {
            message.setVisible(false);
        }


        mypopupmenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.toString().equals("Follow")) {
                    onAddClicked(v);
                } else if (item.toString().equals("Unfollow")) {
                    onAddClicked(v);
                } else if (item.toString().equals("Follow Request Pending")) {
                    onAddClicked(v);
                } else if (item.toString().equals("Message")) {
                    onMessageClicked(v);
                }
                return false;
            }
        });
        mypopupmenu.show();
    }

}
