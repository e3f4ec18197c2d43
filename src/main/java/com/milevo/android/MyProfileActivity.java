/*
 * Shows the signed-in user's profile: a header fragment in the top container and a row of
 * happenings in the bottom one, split by a toolbar bar the user can drag up and down. onCreate
 * builds the layout, the tint and the navigation icons, and attaches ToolbarTouchListener to the
 * bar. onStart starts two fetches and registers a receiver for each result broadcast; each
 * receiver unregisters itself on its first broadcast with extras and then fills its container.
 * onDestroy unregisters whichever receiver is still registered. The user-detail receiver also
 * stores the user in the session, which getFollowing and getFollowers later read.
 */
package com.milevo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.milevo.android.fragments.HappeningFragment;
import com.milevo.android.fragments.PickerFragment;
import com.milevo.android.fragments.ProfileHeaderFragment;
import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Happening;
import com.milevo.android.models.Session;
import com.milevo.android.models.User;

import java.util.ArrayList;
import java.util.Iterator;

public class MyProfileActivity extends FragmentActivity implements PickerFragment.GalleryOrCameraPickerHandler {
    private static final String TAG = MyProfileActivity.class.getSimpleName();

    private TextView mTitleTop;
    private TextView mTitleBottom;
    /**
     * Touch state shared with ToolbarTouchListener: x1 and y1 hold the press point, x2 and y2 the
     * latest move point, dy their vertical difference, py the bar's next Y, and direction the sign
     * of the last vertical move.
     */
    private float x1, x2, y1, y2, dx, dy, py;
    private String direction;
    private View circle;
    private View postBar;
    private GradientDrawable shape;

    public String orientation_header = "vertical";
    public String orientation_happening = "horizontal";
    /**
     * Replaced by a new list each time receiver_happenings runs, and then handed to
     * HappeningFragment.
     */
    private ArrayList mData_Happenings = new ArrayList();
    public ArrayList mData_user = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Inflate view and get handle to container layout
        setContentView(R.layout.split_view);
        FrameLayout container = (FrameLayout)findViewById(R.id.container);
        mTitleTop = (TextView) findViewById(R.id.titlebar_top);
        mTitleBottom = (TextView) findViewById(R.id.titlebar_bottom);

        //Inflate layout and add as header
        LayoutInflater inflater = (LayoutInflater) Session.currentSession().getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View toolbar = inflater.inflate(R.layout.toolbar, null);
        container.addView(toolbar);

        //Get handle to the draggable bar
        postBar = findViewById(R.id.layout_draggable);

        //Set layout and background colors
        postBar.findViewById(R.id.toolbar).setBackgroundColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
        circle = findViewById(R.id.toolbar_circle);
        LayerDrawable circle_drawable = (LayerDrawable) circle.getBackground();
        shape = (GradientDrawable) circle_drawable.findDrawableByLayerId(R.id.circle_id);
        shape.setColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));

        postBar.bringToFront();
        // The starting Y is the same position a downward drag snaps back to on release.
        postBar.setY(DisplaySize.getPercentageHeight(61));
        postBar.setOnTouchListener(new ToolbarTouchListener());
        container.requestLayout();
        container.invalidate();


        //Attach Listener to app control icons
        ImageView happenings = (ImageView)findViewById(R.id.happenings);
        happenings.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HappeningsActivity.class);
                startActivity(intent);
            }
        });
        ImageView home = (ImageView)findViewById(R.id.home);
        home.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PostsActivity.class);
                startActivity(intent);
            }
        });
        // This icon has the create_post id, as on the messages screen, but here it opens
        // FindFriendActivity with FLAG_ACTIVITY_NEW_TASK.
        ImageView find_friend = (ImageView)findViewById(R.id.create_post);
        find_friend.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                Intent mIntent = new Intent(Session.currentSession().getContext(), FindFriendActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntent);
            }
        });
        ImageView view_profile = (ImageView)findViewById(R.id.profile);
        view_profile.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MyProfileActivity.class);
                startActivity(intent);
            }
        });
        ImageView messaging = (ImageView)findViewById(R.id.messaging);
        messaging.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MyMessagesActivity.class);
                startActivity(intent);
            }
        });

        Session.currentSession().getCurrentUser();
    }

    @Override
    protected void onStart() {
        super.onStart(); //call activity super

        // Fetches run on every start. A receiver that unregistered itself on its last result is
        // registered again here, so the header and happenings refresh whenever the screen returns.
        if (findViewById(R.id.container) != null) {
            postBar.findViewById(R.id.toolbar).setBackgroundColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
            shape.setColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));

            // receiver_user_detail listens for com.milevo.USER_DETAIL and reads the
            // "user_detail" extra as a User.
            User.fetch(Session.currentSession().getUser_id());
            IntentFilter filter_user_detail = new IntentFilter();
            filter_user_detail.addAction("com.milevo.USER_DETAIL");
            registerReceiver(receiver_user_detail, filter_user_detail);

            // receiver_happenings listens for com.milevo.HAPPENINGS and reads the "happenings"
            // parcelable list.
            Happening.fetch(null);
            IntentFilter filter_happenings = new IntentFilter();
            filter_happenings.addAction("com.milevo.HAPPENINGS");
            registerReceiver(receiver_happenings, filter_happenings);
        }
    }

    /**
     * A broadcast without extras is ignored and leaves the receiver registered. With extras, it
     * unregisters first, so one registration handles one result. It then makes the user the
     * session's current user and places a ProfileHeaderFragment for that user in container_one.
     * Any exception while placing the fragment is caught and dropped, leaving the container as it
     * was.
     */
    private BroadcastReceiver receiver_user_detail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                unregisterReceiver(receiver_user_detail);
                User user = (User)extras.get("user_detail");
                Session.currentSession().setCurrentUser(user);
                try {
                    if (orientation_header == "vertical") {
                        ProfileHeaderFragment userHeaderView = new ProfileHeaderFragment(user, Gravity.TOP, 70);
                        FragmentTransaction ft_user_header = getSupportFragmentManager().beginTransaction();
                        ft_user_header.replace(R.id.container_one, userHeaderView);
                        ft_user_header.commit();
                    }
                } catch (Exception ex) {
                }

            }
        }
    };

    /**
     * Ignored without extras; otherwise it unregisters and copies the parcelable list item by item
     * into a new mData_Happenings, logging each message. The bottom title reads "Happenings" even
     * for an empty list, but container_two is replaced only when at least one item arrived. With
     * zero items, the container keeps what it showed before.
     */
    private BroadcastReceiver receiver_happenings = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                unregisterReceiver(receiver_happenings);
                ArrayList happenings = extras.getParcelableArrayList("happenings");
                mData_Happenings = new ArrayList();
                Iterator iterator = happenings.iterator();
                while (iterator.hasNext()) {
                    Happening mHappening = (Happening)iterator.next();
                    Log.d("****HAPPENING RECEIVER", "Happening: " + mHappening.getMessage());
                    mData_Happenings.add(mHappening);
                }
                mTitleBottom.setText("Happenings");
                mTitleBottom.setVisibility(View.VISIBLE);

                try {
                    if (mData_Happenings.size() > 0 && orientation_happening == "horizontal") {
                        HappeningFragment happeningView = new HappeningFragment(mData_Happenings, Gravity.BOTTOM);
                        FragmentTransaction ft_happening = getSupportFragmentManager().beginTransaction();
                        ft_happening.replace(R.id.container_two, happeningView);
                        ft_happening.commit();
                    }
                } catch (Exception ex) {
                }
            }
        }
    };

    protected void onResume() {
        super.onResume();
        MilevoApp.activityResumed();
    }
    protected void onPause() {
        super.onPause();
        MilevoApp.activityPaused();
    }
    protected void onStop() {
        super.onStop();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * Each call has its own catch, so a failure on the first does not skip the second.
     */
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver may already have unregistered itself on receipt
        try {
            unregisterReceiver(receiver_user_detail);
        } catch (IllegalArgumentException ex) {}
        try {
            unregisterReceiver(receiver_happenings);
        } catch (IllegalArgumentException ex) {}
    }

    /**
     * Only CAMERA, GALLERY and VIDEO are handled here. They open CreatePostActivity in that
     * START_MODE, and other choices do nothing.
     */
    public void handleSelection(PickerFragment.Choice selection) {
        switch (selection) {
            case CAMERA:
                // No user extra is added here; CreatePostActivity receives only the mode.
                Intent camera_intent = new Intent(getApplicationContext(), CreatePostActivity.class);
                camera_intent.putExtra(CreatePostActivity.START_MODE, CreatePostActivity.CAMERA_MODE);
                startActivity(camera_intent);
                break;
            case GALLERY:
                Intent photo_intent = new Intent(getApplicationContext(), CreatePostActivity.class);
                photo_intent.putExtra(CreatePostActivity.START_MODE, CreatePostActivity.GALLERY_MODE);
                startActivity(photo_intent);
                break;
            case VIDEO:
                Intent video_intent = new Intent(getApplicationContext(), CreatePostActivity.class);
                video_intent.putExtra(CreatePostActivity.START_MODE, CreatePostActivity.VIDEO_MODE);
                startActivity(video_intent);
                break;
            default:
                break;
        }
    }

    /**
     * Public methods taking a View match the signature Android needs for handlers named in a
     * layout's android:onClick attribute; the view is not read. This one passes the session's user
     * id under "user_id".
     */
    public void getPosts(View v) {
        Intent mIntent = new Intent(Session.currentSession().getContext(), UserPostsActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.putExtra("user_id", Session.currentSession().getUser_id());
        startActivity(mIntent);
    }

    public void getFollowing(View v) {
        Intent mIntent = new Intent(Session.currentSession().getContext(), FollowingActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Sends the session's current user, which receiver_user_detail sets; until that broadcast
        // arrives, it is whatever the session already held. getFollowers does the same.
        mIntent.putExtra("user", Session.currentSession().getCurrentUser());
        startActivity(mIntent);
    }

    public void getFollowers(View v) {
        Intent mIntent = new Intent(Session.currentSession().getContext(), FollowersActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.putExtra("user", Session.currentSession().getCurrentUser());
        startActivity(mIntent);
    }

    /**
     * Drags the bar vertically with the finger and snaps it on release. Returning true for every
     * event keeps the whole gesture coming to this listener after the press.
     */
    private final class ToolbarTouchListener implements View.OnTouchListener {
        public boolean onTouch(View view, MotionEvent event) {
            int X = (int) event.getRawX();
            int Y = (int) event.getRawY();

            // ACTION_MASK strips the pointer-index bits, so the multi-touch variants of an action
            // match these cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    x1 = event.getRawX(); //Initial X location on touch event
                    y1 = event.getRawY(); //Initial Y location on touch event
                    break;
                // The bar snaps to getPercentageHeight(61) if the last move went down, and to
                // getPercentageHeight(18) otherwise. That includes a tap with no move, where
                // direction is unset or still holds the value from an earlier gesture.
                case MotionEvent.ACTION_UP:
                    //Evaluate final location for snap location
                    if (direction == "down") {
                        view.setY(DisplaySize.getPercentageHeight(61));
                    } else {
                        view.setY(DisplaySize.getPercentageHeight(18));
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    x2 = event.getRawX(); //current x coordinate
                    y2 = event.getRawY(); //current y coordinate
                    // dy measures from the press point, not the previous move, so direction
                    // reflects net travel since the press. py is the raw Y less 150 in both
                    // branches; a finger at raw Y 900 gives py 750.
                    dx = x2 - x1;
                    dy = y2 - y1;

                    //Determine Direction
                    if (dy > 0) {
                        direction = "down";
                        py = (Y - 150);
                    } else {
                        direction = "up";
                        py = (Y - 150);
                    }

                    //Set boundary and move based on Y
                    if (py >= DisplaySize.getPercentageHeight(18)
                            && py <= DisplaySize.getPercentageHeight(61)) {
                        // The bar moves only while py is within the getPercentageHeight(18) to
                        // getPercentageHeight(61) range; outside it, the bar keeps its last Y.
                        // container_one is given new layout params with height py, so the top
                        // fragment ends where the bar begins.
                        view.setY(py);
                        findViewById(R.id.container_one).setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                (int) py));
                    }
                    break;
            }
            return true;
        }
    }
}
