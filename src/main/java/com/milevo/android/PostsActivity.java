/*
 * Shows two post feeds on one split screen, with the world feed in the top container and the
 * friends feed in the bottom one, divided by a draggable toolbar. onCreate lays out the title bars
 * and toolbar, wires the navigation buttons and asks Post for both feeds. Each reply comes back as
 * a broadcast, and its receiver stores the posts and puts a grid or horizontal fragment into its
 * container according to the orientation fields. Dragging the toolbar arrow moves the bar and
 * resizes the top container; lifting the finger snaps the bar to one of four positions kept in
 * bar_mode, and switchView then rebuilds the fragments for that mode. The create-post button opens
 * a picker whose choice starts CreatePostActivity in a matching mode, and onShareClicked shares a
 * post's link together with its image.
 */
package com.milevo.android;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milevo.android.fragments.GridViewFragment;
import com.milevo.android.fragments.HorizontalViewFragment;
import com.milevo.android.fragments.PickerFragment;
import com.milevo.android.helpers.AppPreferences;
import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Post;
import com.milevo.android.models.Session;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * Implementing the picker's handler interface supplies handleSelection, which turns a picker
 * choice into a CreatePostActivity start.
 */
public class PostsActivity extends FragmentActivity implements PickerFragment.GalleryOrCameraPickerHandler {

    /**
     * Also used as the fragment tag of the picker dialog shown from the create-post button.
     */
    private static final String TAG = PostsActivity.class.getSimpleName();

    /**
     * Raw screen coordinates of the drag: x1 and y1 are taken at the press, and x2 and y2 at each
     * move. dy = y2 - y1 decides whether the drag counts as down (positive) or up.
     */
    private float x1, x2, y1, y2, dy;
    /**
     * Holds the literal "down" or "up" from the latest move. It stays null until the first move
     * and keeps its value across gestures. A tap with no move therefore reuses the previous drag's
     * direction, and a very first tap takes the upward branches.
     */
    private String direction;

    private ImageView arrow;
    private View circle;
    private GradientDrawable shape;

    /**
     * dx is computed on every move alongside dy. py is the bar's Y during a drag, equal to the raw
     * touch Y minus 150, so a touch at raw Y 900 places the bar at 750.
     */
    private float dx;
    private float py;

    private Boolean up1 = false;
    private Boolean up2 = false;
    private Boolean down1 = true;
    private Boolean down2 = false;

    private View postBar;

    /**
     * Snap position of the toolbar, numbered 1 to 4 from top to bottom: 1 at
     * getPercentageHeight(-4), 2 at 17, 3 at 61 and 4 at 82. It starts at 3, which matches the
     * bar's initial Y in onCreate and the starting world-grid over friends-strip layout.
     * switchView reads it to choose the fragments.
     */
    private int bar_mode = 3;

    /**
     * Title bars over the top and bottom feeds; each receiver sets and fades only its own title.
     */
    public TextView mTitleTop, mTitleBottom = null;

    /**
     * World feed posts, replaced as a whole on each reply. Offset 0 and limit 100 are sent as
     * strings with every request. orientation_world decides the top fragment when a reply arrives:
     * "vertical" gives a grid, and any other value, including "none", gives a horizontal strip.
     */
    public ArrayList mData_World = new ArrayList();
    public Integer mWorldOffset = 0;
    public Integer mWorldLimit = 100;
    public String orientation_world = "vertical";

    /**
     * Friends feed counterpart of the world fields, sent with offset 0 and limit 75. It starts as
     * "horizontal", so the bottom feed first appears as a strip.
     */
    public ArrayList mData_Friends = new ArrayList();
    public Integer mFriendsOffset = 0;
    public Integer mFriendsLimit = 75;
    public String orientation_friends = "horizontal";

    private AppPreferences _appPrefs;
    /**
     * Built with the Session's context when the activity object is constructed, which happens
     * before onCreate runs.
     */
    private ProgressDialog dialog = new ProgressDialog( Session.currentSession().getContext() );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.split_view);

        // container receives the inflated toolbar, and its non-null lookup also gates the first
        // feed requests at the end of onCreate.
        FrameLayout container = (FrameLayout) findViewById(R.id.container);
        mTitleTop = (TextView) findViewById(R.id.titlebar_top);
        // Both title bars are getPercentageWidth(98) wide and getPercentageWidth(10) tall. The top
        // one is centred horizontally; the bottom one is centred as well and pinned to the
        // container's bottom edge.
        mTitleTop.setLayoutParams(new FrameLayout.LayoutParams(DisplaySize.getPercentageWidth(98), DisplaySize.getPercentageWidth(10), Gravity.CENTER_HORIZONTAL));
        mTitleTop.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);

        mTitleBottom = (TextView) findViewById(R.id.titlebar_bottom);
        mTitleBottom.setLayoutParams(new FrameLayout.LayoutParams(DisplaySize.getPercentageWidth(98), DisplaySize.getPercentageWidth(10), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        mTitleBottom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);

        LayoutInflater inflater = (LayoutInflater) Session.currentSession().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root drops the layout parameters of the XML root, so addView gives
        // the toolbar the container's default parameters.
        View toolbar = inflater.inflate(R.layout.toolbar, null);

        container.addView(toolbar);

        postBar = findViewById(R.id.layout_draggable);
        // The bar and the circle behind the arrow both take their colour from Theme.getThemeColor
        // for the session's getBackpeddler value.
        postBar.findViewById(R.id.toolbar).setBackgroundColor( getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())) );

        arrow = (ImageView) findViewById(R.id.toolbar_arrow);
        arrow.setVisibility(View.VISIBLE);

        circle = findViewById(R.id.toolbar_circle);
        // The circle's background must be a LayerDrawable whose circle_id layer is a
        // GradientDrawable; otherwise these casts throw ClassCastException.
        shape = (GradientDrawable) ((LayerDrawable) circle.getBackground()).findDrawableByLayerId(R.id.circle_id);
        shape.setColor( getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())) );

        // bringToFront raises the bar above its siblings in its parent. Its starting Y,
        // getPercentageHeight(61), is the mode 3 position, in line with bar_mode's initial value.
        postBar.bringToFront();
        postBar.setY(DisplaySize.getPercentageHeight(61));

        container.requestLayout();
        container.invalidate();

        ImageView happenings = (ImageView) findViewById(R.id.happenings);
        happenings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), HappeningsActivity.class);
                startActivity(intent);
            }
        });

        ImageView home = (ImageView) findViewById(R.id.home);
        // The home button shows a refresh icon and requests both feeds again with the current
        // offsets and limits; each reply then replaces the stored list and the fragment.
        home.setImageResource(R.drawable.refresh);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFriendFeed(mFriendsOffset.toString(), mFriendsLimit.toString());
                getWorldFeed(mWorldOffset.toString(), mWorldLimit.toString());
            }
        });

        ImageView create_post = (ImageView) findViewById(R.id.create_post);
        create_post.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is shown under TAG, and handleSelection maps the user's pick
                        // to a CreatePostActivity mode.
                        PickerFragment dialog = new PickerFragment(R.layout.gallery_or_camera_or_video_or_audio_dialog);
                        dialog.show(getSupportFragmentManager(), TAG);
                    }
                }
        );

        ImageView view_profile = (ImageView) findViewById(R.id.profile);
        view_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getApplicationContext(), MyProfileActivity.class);
                startActivity(intent);
            }
        });

        ImageView messaging = (ImageView) findViewById(R.id.messaging);
        messaging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MyMessagesActivity.class);
                startActivity(intent);
            }
        });

        // Only the arrow receives drag events, but ToolbarTouchListener moves the whole postBar.
        arrow.setOnTouchListener(new ToolbarTouchListener());

        // With the container present, the theme colours are applied again and both feeds are
        // requested, at first with offset 0 and limits of 75 for friends and 100 for world.
        if (findViewById(R.id.container) != null ) {
            postBar.findViewById(R.id.toolbar).setBackgroundColor( getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())) );
            shape.setColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
            this.getFriendFeed(mFriendsOffset.toString(), mFriendsLimit.toString());
            this.getWorldFeed(mWorldOffset.toString(), mWorldLimit.toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MilevoApp is told on each resume and each pause, so the two calls pair up across the
        // lifecycle.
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
     * Works in two steps. The background task downloads the post's image and saves it to the
     * MediaStore. onPostExecute then runs on the main thread and opens a share chooser with the
     * post's link and, if it was saved, the image.
     */
    public void onShareClicked(final Post post) throws IOException {
        _appPrefs = new AppPreferences( Session.currentSession().getContext() );

        AsyncTask<String, Integer, String> asyncTask = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                Bitmap bmp = null;
                try {
                    // skipMemoryCache makes Picasso bypass its memory cache. The blocking get() is
                    // allowed because doInBackground runs off the main thread. Failures, including
                    // OutOfMemoryError, are only printed and leave bmp null.
                    bmp = Picasso.with(getApplicationContext()).load(params[0]).skipMemoryCache().get();
                } catch (OutOfMemoryError ome) {
                    ome.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // insertImage returns the new entry's content URI as a string, or null when
                // nothing was stored; that string becomes onPostExecute's argument.
                return MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), bmp, "image", "Image for sharing");
            }

            @Override
            protected void onPostExecute(String bitmapPath)
            {
                String content_URL = post.createShareURL();

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // The type stays text/plain even when an image stream is attached below.
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, content_URL);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share this post");
                // The image may not have been stored (e.g. download failed); share the link alone then
                if (bitmapPath != null) {
                    Uri bmpUri = Uri.parse(bitmapPath);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                }
                startActivity(Intent.createChooser(sendIntent, "Share"));
            }
        };
        String media_URL = post.createImageURL();
        // execute hands the image URL to doInBackground as params[0].
        asyncTask.execute(media_URL);
    }


    //GET PRIMARY POST FEED...
    public void getFeeds(String offset, String limit) {
        //GET FRIEND FEED
        Post.getFriendsFeed(offset, limit);
        // The reply arrives as a "com.milevo.FEED_FRIENDS" broadcast handled by
        // receiver_friend_feed. Both feeds share the same offset and limit here.
        IntentFilter filter_friends = new IntentFilter();
        filter_friends.addAction("com.milevo.FEED_FRIENDS");
        registerReceiver(receiver_friend_feed, filter_friends);

        //GET WORLD FEED
        Post.getWorldFeed(offset, limit);
        // The world request mirrors the friends one with its own action and receiver, so the two
        // replies are handled independently and each fills only its own container.
        IntentFilter filter_world = new IntentFilter();
        filter_world.addAction("com.milevo.FEED_WORLD");
        registerReceiver(receiver_world_feed, filter_world);
    }

    /**
     * getFriendFeed and getWorldFeed are the single-feed halves of getFeeds. Each asks Post for
     * one page and registers the receiver that waits for the matching broadcast.
     */
    public void getFriendFeed(String offset, String limit){
        //GET FRIEND FEED
        Post.getFriendsFeed(offset, limit);
        IntentFilter filter_friends = new IntentFilter();
        filter_friends.addAction("com.milevo.FEED_FRIENDS");
        registerReceiver(receiver_friend_feed, filter_friends);
    }

    public void getWorldFeed(String offset, String limit){
        //GET WORLD FEED
        Post.getWorldFeed(offset, limit);
        IntentFilter filter_world = new IntentFilter();
        filter_world.addAction("com.milevo.FEED_WORLD");
        registerReceiver(receiver_world_feed, filter_world);
    }

    /**
     * Handles the world feed reply. Once a broadcast carries extras, the receiver unregisters
     * itself, copies the posts into a fresh mData_World, fades the top title and puts a new
     * fragment into container_one. A broadcast without extras is ignored and leaves the receiver
     * registered.
     */
    private BroadcastReceiver receiver_world_feed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                try {
                    // unregisterReceiver throws IllegalArgumentException when the receiver is not
                    // registered; that exception is swallowed so the feed is still shown.
                    unregisterReceiver(receiver_world_feed);
                } catch (Exception e) {
                    // ignore
                }

                ArrayList world_feed = extras.getParcelableArrayList("feed_world");
                // The posts go into a new list, so a later reply replaces the data rather than
                // extending it.
                mData_World = new ArrayList();
                for ( Object post : world_feed ) {
                    mData_World.add( post );
                }

                mTitleTop.setText("The World");
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
                final AlphaAnimation fadeOut = new AlphaAnimation( 1.0f , 0.0f );
                // The second startAnimation call replaces the first on the same view, so the title
                // appears at once. It then fades out over 1200 ms after a delay, and fillAfter
                // keeps it hidden. Durations set after starting still apply, because the animation
                // initialises on the next draw.
                mTitleTop.startAnimation( fadeIn );
                mTitleTop.startAnimation( fadeOut );
                fadeIn.setDuration(1200);
                fadeIn.setFillAfter(true);
                fadeOut.setDuration(1200);
                fadeOut.setFillAfter(true);
                // fadeIn's start offset is never set and so adds 0, which makes the fade-out wait
                // 3200 ms.
                fadeOut.setStartOffset(3200 + fadeIn.getStartOffset());

                try {
                    // orientation_world is assigned only from string literals, so this identity
                    // comparison matches "vertical". Every other value, including "none" left by
                    // switchView mode 1, builds the horizontal strip.
                    if ( orientation_world == "vertical" ) {
                        // The world feed sits at the top and the friends feed at the bottom,
                        // both here and in switchView.
                        GridViewFragment world_view = new GridViewFragment(mData_World, Gravity.TOP, 65);
                        FragmentTransaction ft_world = getSupportFragmentManager().beginTransaction();
                        ft_world.replace(R.id.container_one, world_view);
                        ft_world.commit();
                    }
                    else {
                        HorizontalViewFragment world_view = new HorizontalViewFragment(mData_World, Gravity.TOP);
                        FragmentTransaction ft_world = getSupportFragmentManager().beginTransaction();
                        ft_world.replace(R.id.container_one, world_view);
                        ft_world.commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Follows the same steps as receiver_world_feed, but for the friends reply, filling
     * mData_Friends, the bottom title and container_two.
     */
    private BroadcastReceiver receiver_friend_feed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                try {
                    unregisterReceiver(receiver_friend_feed);
                } catch (Exception e) {
                    // ignore
                }
                ArrayList friends_feed = extras.getParcelableArrayList("feed_friends");
                mData_Friends = new ArrayList();
                for (Object post : friends_feed) {
                    mData_Friends.add( post );
                }

                mTitleBottom.setText("My Feed");
                AlphaAnimation fadeIn = new AlphaAnimation( 0.0f , 1.0f );
                final AlphaAnimation fadeOut = new AlphaAnimation( 1.0f , 0.0f );
                mTitleBottom.startAnimation( fadeIn );
                mTitleBottom.startAnimation( fadeOut );
                fadeIn.setDuration(1200);
                fadeIn.setFillAfter(true);
                fadeOut.setDuration(1200);
                fadeOut.setFillAfter(true);
                fadeOut.setStartOffset(3200 + fadeIn.getStartOffset());

                try {
                    if ( orientation_friends == "vertical" ) {
                        // A friends grid built from a reply gets 60, whereas switchView gives it
                        // 68 or 85.
                        GridViewFragment friend_view = new GridViewFragment(mData_Friends, Gravity.BOTTOM, 60);
                        FragmentTransaction ft_friends = getSupportFragmentManager().beginTransaction();
                        ft_friends.replace(R.id.container_two, friend_view);
                        ft_friends.commit();
                    }
                    else {
                        HorizontalViewFragment friend_view = new HorizontalViewFragment(mData_Friends, Gravity.BOTTOM);
                        FragmentTransaction ft_friends = getSupportFragmentManager().beginTransaction();
                        ft_friends.replace(R.id.container_two, friend_view);
                        ft_friends.commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * Rebuilds the feed fragments for the bar_mode that the touch listener has just set. It also
     * records the orientations, so later feed replies build the same kinds of fragment.
     */
    public void switchView(String direction) {
        LinearLayout container_1 = (LinearLayout) findViewById(R.id.container_one);
        LinearLayout container_2 = (LinearLayout) findViewById(R.id.container_two);

        Log.d("****SWITCH VIEW", "Bar Mode: " + bar_mode);
        if (findViewById(R.id.container) != null ) {

            // Modes 1 and 4 give one feed the whole screen: the other container is emptied with
            // removeAllViews, its orientation becomes "none", and the shown feed's grid gets 85.
            // Modes 2 and 3 split the screen into one grid (68) and one horizontal strip. In mode
            // 2 the friends grid sits below, and in mode 3 the world grid sits on top.
            switch(bar_mode) {

                case 1:
                    //Show all Friends Feed
                    orientation_world = "none";
                    orientation_friends = "vertical";

                    container_1.removeAllViews();
                    GridViewFragment gFriend = new GridViewFragment(mData_Friends, Gravity.BOTTOM, 85);
                    FragmentTransaction ft_friends = getSupportFragmentManager().beginTransaction();
                    ft_friends.replace(R.id.container_two, gFriend);
                    ft_friends.commit();

                    break;
                case 2:
                    //SET GRID VIEW
                    orientation_world = "horizontal";
                    orientation_friends = "vertical";

                    GridViewFragment grid_view = new GridViewFragment(mData_Friends, Gravity.BOTTOM, 68);
                    FragmentTransaction booyah = getSupportFragmentManager().beginTransaction();
                    booyah.replace(R.id.container_two, grid_view);
                    booyah.commit();

                    HorizontalViewFragment a_world_fragment = new HorizontalViewFragment(mData_World, Gravity.TOP);
                    FragmentTransaction booyah_again = getSupportFragmentManager().beginTransaction();
                    booyah_again.replace(R.id.container_one, a_world_fragment);
                    booyah_again.commit();

                    break;
                case 3:
                    //SET HORIZONTAL VIEW
                    orientation_world = "vertical";
                    orientation_friends = "horizontal";

                    HorizontalViewFragment a_friend_fragment = new HorizontalViewFragment(mData_Friends, Gravity.BOTTOM);
                    FragmentTransaction wooyah = getSupportFragmentManager().beginTransaction();
                    wooyah.replace(R.id.container_two, a_friend_fragment);
                    wooyah.commit();

                    GridViewFragment slide_view = new GridViewFragment(mData_World, Gravity.TOP, 68);
                    FragmentTransaction wooyah_again = getSupportFragmentManager().beginTransaction();
                    wooyah_again.replace(R.id.container_one, slide_view);
                    wooyah_again.commit();

                    break;

                case 4:
                    //ShowAll World Feed
                    orientation_world = "vertical";
                    orientation_friends = "none";

                    container_2.removeAllViews();
                    GridViewFragment wGrid = new GridViewFragment(mData_World, Gravity.TOP, 85);
                    FragmentTransaction ft_world = getSupportFragmentManager().beginTransaction();
                    ft_world.replace(R.id.container_one, wGrid);
                    ft_world.commit();

                    break;

            }
        }
    }

    /**
     * Drags the toolbar by its arrow. A press records the start point, a move sets direction and
     * lets the bar follow the finger within per-mode bounds, and a release snaps the bar to a mode
     * position and calls switchView. Returning true consumes every event, so the arrow keeps
     * receiving the rest of the gesture after ACTION_DOWN.
     */
    private final class ToolbarTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final int X = (int) event.getRawX();
            final int Y = (int) event.getRawY();

            // Masking with ACTION_MASK strips the pointer index, so secondary-finger events reach
            // the POINTER cases, which do nothing.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                    x1 = event.getRawX();
                    y1 = event.getRawY();
                    break;

                case MotionEvent.ACTION_UP:
                    // A release moves the bar one step in the drag's direction: from 3, down goes
                    // to 4 (82) and up goes to 2 (17); from 2, down goes to 3 (61) and up goes to
                    // 1 (-4). Mode 1 can only go down to 2 and mode 4 only up to 3, and a drag
                    // past either end stays where it is.
                    switch(bar_mode){
                        case 1:
                            if (direction == "down"){
                                postBar.setY(DisplaySize.getPercentageHeight(17));
                                bar_mode = 2;
                            }
                            else {
                                postBar.setY(DisplaySize.getPercentageHeight(-4));
                                bar_mode = 1;
                            }
                            break;
                        case 2:
                            if (direction == "down"){
                                postBar.setY(DisplaySize.getPercentageHeight(61));
                                bar_mode = 3;
                            }
                            else{
                                postBar.setY(DisplaySize.getPercentageHeight(-4));
                                bar_mode = 1;
                            }
                            break;
                        case 3:
                            if (direction == "down"){
                                postBar.setY(DisplaySize.getPercentageHeight(82));
                                bar_mode = 4;
                            }
                            else{
                                postBar.setY(DisplaySize.getPercentageHeight(17));
                                bar_mode = 2;
                            }
                            break;
                        case 4:
                            if (direction == "down"){
                                postBar.setY(DisplaySize.getPercentageHeight(82));
                                bar_mode = 4;
                            }
                            else{
                                postBar.setY(DisplaySize.getPercentageHeight(61));
                                bar_mode = 3;
                            }
                            break;
                    }
                    // switchView runs after bar_mode is updated, so it builds the layout for the
                    // new position. It also runs when the mode did not change, which rebuilds the
                    // same fragments.
                    switchView(direction);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_MOVE:

                    x2 = event.getRawX();
                    y2 = event.getRawY();
                    dx = x2-x1;
                    dy = y2-y1;

                    // Both branches compute py the same way and only direction differs; a dy of
                    // exactly 0 counts as up.
                    if (dy > 0) {
                        direction = "down";
                        py = Y - 150;
                    }
                    else {
                        direction = "up";
                        py = Y - 150;
                    }

                    // The bar follows the finger only while py lies inside the mode's bounds:
                    // getPercentageHeight(18) to (61) in modes 1 and 4, (0) to (61) in mode 2, and
                    // (18) to (78) in mode 3. Outside those bounds the bar keeps its last Y.
                    // container_one's height is set to py, so the top feed ends where the bar is;
                    // a raw Y of 900 gives 750, which is used only if it falls inside the bounds.
                    switch(bar_mode){
                        case 1:
                            if ( py >= DisplaySize.getPercentageHeight(18) && py <= DisplaySize.getPercentageHeight(61) ){
                                postBar.setY( py );
                                findViewById(R.id.container_one).setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)py));

                            }
                            break;
                        case 2:
                            if ( py >= DisplaySize.getPercentageHeight(0) && py <= DisplaySize.getPercentageHeight(61) ){
                                postBar.setY( py );
                                findViewById(R.id.container_one).setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)py));
                            }
                            break;
                        case 3:
                            if ( py >= DisplaySize.getPercentageHeight(18) && py <= DisplaySize.getPercentageHeight(78) ){
                                postBar.setY( py );
                                findViewById(R.id.container_one).setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)py));
                            }
                            break;
                        case 4:
                            if ( py >= DisplaySize.getPercentageHeight(18) && py <= DisplaySize.getPercentageHeight(61) ){
                                postBar.setY( py );
                                findViewById(R.id.container_one).setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)py));
                            }
                            break;
                    }


            }
            return true;
        }

    }

    /**
     * Maps the picker choice to the START_MODE code for CreatePostActivity. AVIARY_MODE is not sent
     * from here.
     */
    @Override
    public void handleSelection(PickerFragment.Choice selection) {
        // Each of the four choices starts CreatePostActivity with its own START_MODE value, and a
        // choice that matches no case starts nothing.
        switch (selection) {
            case CAMERA:
                Intent camera_intent = new Intent(getApplicationContext(), CreatePostActivity.class);
                camera_intent.putExtra(CreatePostActivity.START_MODE, CreatePostActivity.CAMERA_MODE);
                startActivity(camera_intent);
                break;
            case GALLERY:
                Intent gallery_intent = new Intent(getApplicationContext(), CreatePostActivity.class);
                gallery_intent.putExtra(CreatePostActivity.START_MODE, CreatePostActivity.GALLERY_MODE);
                startActivity(gallery_intent);
                break;
            case VIDEO:
                Intent video_intent = new Intent(getApplicationContext(), CreatePostActivity.class);
                video_intent.putExtra(CreatePostActivity.START_MODE, CreatePostActivity.VIDEO_MODE);
                startActivity(video_intent);
                break;
            case AUDIO:
                Intent audio_intent = new Intent(getApplicationContext(), CreatePostActivity.class);
                audio_intent.putExtra(CreatePostActivity.START_MODE, CreatePostActivity.AUDIO_MODE);
                startActivity(audio_intent);
                break;
        }
    }

}
