/*
 * Shows the users that the User passed in the launching intent follows. onCreate reads that user
 * and wires the back button and list. onStart asks the user model for its following list and
 * registers a receiver for the FOLLOWING broadcast, and onStop unregisters it from the same
 * session context. A broadcast's "following" list replaces mFollowing and, if not empty, is shown
 * through a new FollowingAdapter. Resume and pause are reported to MilevoApp.
 */
package com.milevo.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Session;
import com.milevo.android.models.User;

import java.util.ArrayList;

public class FollowingActivity extends Activity {

    // Variables and Constants
    private User oUser;
    private String user_id;
    private ArrayList mFollowing;
    private ListView mFollowingList;
    private BaseAdapter mFollowingAdapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_following);

        Intent iin = getIntent();
        Bundle b = iin.getExtras();
        // Requires extras holding a User under "user"; getExtras() returns null when the intent
        // has none.
        oUser = (User) b.get("user");

        // BACK
        TextView back_button = (TextView) findViewById(R.id.following_back);
        // The back button text takes the color that Theme.getThemeColor maps from the session's
        // getBackpeddler value.
        back_button.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowingActivity.this.finish();
            }
        });

        // ListView
        mFollowingList = (ListView) findViewById(R.id.following_container);
        mFollowingList.setFastScrollEnabled(true);

    }

    protected void onStart() {
        super.onStart();

        // Only starts the fetch; the list arrives through receiver_following, which hears
        // broadcasts only while registered, from here until onStop.
        oUser.getFollowing();

        IntentFilter filter_following = new IntentFilter();
        filter_following.addAction("com.milevo.FOLLOWING");
        registerAppReceiver(Session.currentSession().getContext(), receiver_following, filter_following);

    }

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
        // Must use the session context from onStart, because unregisterReceiver throws
        // IllegalArgumentException for a receiver not registered on that context.
        Session.currentSession().getContext().unregisterReceiver(receiver_following);
    }

    /**
     * Only this app's broadcasts reach the receiver: on API 33 and up through the export flag, on
     * older levels, which take no such flag, through the app's signature permission.
     */
    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    private BroadcastReceiver receiver_following = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                ArrayList following = bundle.getParcelableArrayList("following");
                // Each broadcast replaces the list rather than appending to it.
                mFollowing = new ArrayList<User>();
                for (Object followingUser : following) {
                    User user_obj = (User) followingUser;
                    Log.e("****BROADCAST RECEIVER", "Following User: " + user_obj.getUsername().toString());
                    mFollowing.add(followingUser);
                }

                // Zero entries leave the current adapter in place, so earlier rows stay shown.
                if (mFollowing.size() > 0) {
                    // Update Adapter
                    mFollowingAdapter = new FollowingAdapter(Session.currentSession().getContext(), mFollowing);
                    mFollowingList.setAdapter(mFollowingAdapter);
                }
            }

        }
    };

}
