/*
 * Builds the messaging screen: a split layout with a draggable toolbar bar between two containers,
 * a message list in the top container and a favorites list under a "Send Message To" title in the
 * bottom one. onCreate inflates the layout, tints the toolbar and its circle with the session's
 * theme color, and wires the five navigation icons to their activities; onStart applies the tint
 * again and replaces both list fragments. Picking a user goes through showPicker, which stores
 * that user and opens MessagePickerFragment as a dialog. The chosen media kind comes back through
 * handleSelection, which starts CreateMessageActivity for that user.
 */
package com.milevo.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.milevo.android.fragments.FavoritesListFragment;
import com.milevo.android.fragments.MessageListFragment;
import com.milevo.android.fragments.MessagePickerFragment;
import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Session;
import com.milevo.android.models.User;

import java.util.ArrayList;

public class MyMessagesActivity extends FragmentActivity implements MessagePickerFragment.GalleryOrCameraPickerHandler {
    private static final String TAG = MyMessagesActivity.class.getSimpleName();

    private TextView mTitleBottom;
    public TextView mTitleTop;
    private View circle;
    private View postBar;
    private GradientDrawable shape;
    /**
     * Set only in showPicker, to a new list holding just the chosen user; handleSelection sends
     * this list as the USER_ID extra of every intent it builds.
     */
    private ArrayList mSelectedUser;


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
        // With a null parent, the inflater drops the layout attributes on the toolbar's root, so
        // the container applies its defaults when the view is added.
        View toolbar = inflater.inflate(R.layout.toolbar, null);
        container.addView(toolbar);

        //Change the color programmatically
        postBar = findViewById(R.id.layout_draggable);
        // Toolbar and circle take the same color from Theme.getThemeColor of the session's
        // getBackpeddler value. The circle background must be a LayerDrawable whose circle_id
        // layer is a GradientDrawable, or the casts below fail.
        postBar.findViewById(R.id.toolbar).setBackgroundColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
        circle = findViewById(R.id.toolbar_circle);
        LayerDrawable circle_drawable = (LayerDrawable) circle.getBackground();
        // shape is kept as a field so onStart can recolor the circle without looking the layer up
        // again.
        shape = (GradientDrawable) circle_drawable.findDrawableByLayerId(R.id.circle_id);
        shape.setColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));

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
        ImageView create_message = (ImageView)findViewById(R.id.create_post);
        create_message.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SelectFollowersActivity.class);
                startActivity(intent);
            }
        });
        ImageView view_profile = (ImageView)findViewById(R.id.profile);
        view_profile.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MyProfileActivity.class);
                startActivity(intent);
            }
        });
        // The intent carries no flags, so each tap starts another MyMessagesActivity on top of
        // this one.
        ImageView messaging = (ImageView)findViewById(R.id.messaging);
        messaging.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MyMessagesActivity.class);
                startActivity(intent);
            }
        });
        // bringToFront draws the bar above its sibling views. Its Y comes from
        // DisplaySize.getPercentageHeight(60), and the container is then laid out and redrawn so
        // the move shows.
        postBar.bringToFront();
        postBar.setY(DisplaySize.getPercentageHeight(60));
        container.requestLayout();
        container.invalidate();
    }

    @Override
    protected void onStart() {
        super.onStart(); //call activity super

        // The color is read again on every start, so a change to the session's theme value made
        // while this screen was stopped shows on return. The two lists go through the platform
        // fragment manager, while showPicker uses the support one, and the two managers keep
        // separate sets of fragments.
        if (findViewById(R.id.container) != null) {
            postBar.findViewById(R.id.toolbar).setBackgroundColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
            shape.setColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
            //Get a fragment manager (from FragmentActivity), acquire a transaction (from FragMgr)
            //Specify lifecycle of Fragment being added (from FragTran), commit and execute
            getFragmentManager().beginTransaction().replace(R.id.container_one, new MessageListFragment(Gravity.TOP, 65)).commit();
            // Each start replaces rather than adds, so each container holds a single list however
            // often the screen restarts.
            getFragmentManager().beginTransaction().replace(R.id.container_two, new FavoritesListFragment(Gravity.BOTTOM, 21)).commit();
            mTitleBottom.setText("Send Message To");
            mTitleBottom.setVisibility(View.VISIBLE);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_messages, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        switch(id) {
            // Only action_settings is handled here and reports true; any other id goes to the
            // superclass, whose result is returned.
            case R.id.action_settings:
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                break;
            default: //for any other
                return super.onOptionsItemSelected(item); //perform default behavior
        }
        return true; //if got here then valid menu opt was selected and handled

    }

    /**
     * Each call replaces mSelectedUser with a new list, so a later handleSelection sends only the
     * user from the most recent call. The dialog goes through the support fragment manager under
     * this class's simple name as its tag.
     */
    public void showPicker(User user) {
        mSelectedUser = new ArrayList();
        mSelectedUser.add(user);
        MessagePickerFragment f = new MessagePickerFragment();
        f.show(getSupportFragmentManager(), TAG);
    }

    @Override
    public void handleSelection(MessagePickerFragment.Choice selection) {
        // Every choice opens CreateMessageActivity with the same user list and its own START_MODE.
        // Any other choice does nothing.
        switch (selection) {
            case CAMERA:
                Intent camera_intent = new Intent(getApplicationContext(), CreateMessageActivity.class);
                camera_intent.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.CAMERA_MODE);
                camera_intent.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
                startActivity(camera_intent);
                break;
            case GALLERY:
                Intent photo_intent = new Intent(getApplicationContext(), CreateMessageActivity.class);
                photo_intent.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.GALLERY_MODE);
                photo_intent.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
                startActivity(photo_intent);
                break;
            case VIDEO:
                Intent video_intent = new Intent(getApplicationContext(), CreateMessageActivity.class);
                video_intent.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.VIDEO_MODE);
                video_intent.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
                startActivity(video_intent);
                break;
            case AUDIO:
                Intent audio_intent = new Intent(getApplicationContext(), CreateMessageActivity.class);
                audio_intent.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.AUDIO_MODE);
                audio_intent.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
                startActivity(audio_intent);
                break;
            case TEXT:
                Intent text_intent = new Intent(getApplicationContext(), CreateMessageActivity.class);
                text_intent.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.TEXT_MODE);
                text_intent.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
                startActivity(text_intent);
                break;
            default:
                break;
        }
    }

    /**
     * MilevoApp hears about resume here and pause in onPause. Keep the two calls paired.
     */
    protected void onResume() {
        super.onResume();
        MilevoApp.activityResumed();
    }
    protected void onPause() {
        super.onPause();
        MilevoApp.activityPaused();
    }

}
