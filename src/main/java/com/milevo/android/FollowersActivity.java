/*
 * Shows the followers of the User passed in the launching intent. onCreate reads that user and
 * wires the back button and list. onStart asks the user model for followers and registers a
 * receiver for the FOLLOWERS broadcast, both inside one try block, and onStop unregisters it from
 * the session context. A broadcast's "followers" list replaces mFollowers and, if not empty, is
 * shown through a new FollowersAdapter. Resume and pause are reported to MilevoApp.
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

public class FollowersActivity extends Activity {

    // Variables and Constants
    private User oUser;
    private String userId;
    private ArrayList mFollowers;
    private ListView follower_list;
    private BaseAdapter adapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers);

        Intent iin = getIntent();
        Bundle b = iin.getExtras();
        // Requires extras holding a User under "user"; getExtras() returns null when the intent
        // has none.
        oUser = (User) b.get("user");

        // BACK
        TextView back_button = (TextView) findViewById(R.id.followers_back);
        // The back button text takes the color that Theme.getThemeColor maps from the session's
        // getBackpeddler value.
        back_button.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowersActivity.this.finish();
            }
        });

        follower_list = (ListView) findViewById(R.id.followers_container);
        follower_list.setFastScrollEnabled(true);
    }

    protected void onStart() {
        super.onStart();

        // If getFollowers throws, registration is skipped and the exception is only printed, so no
        // list arrives during this start.
        try {
            oUser.getFollowers();

            IntentFilter filter_followers = new IntentFilter();
            filter_followers.addAction("com.milevo.FOLLOWERS");
            registerAppReceiver(Session.currentSession().getContext(), receiver_followers, filter_followers);

        } catch (Exception e) {
            e.printStackTrace();
        }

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
        // onStart skips the registration when the fetch throws
        try {
            // Unregisters from the same session context used in onStart; unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered there.
            Session.currentSession().getContext().unregisterReceiver(receiver_followers);
        } catch (IllegalArgumentException e) {
        }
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

    private BroadcastReceiver receiver_followers = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                ArrayList followers = bundle.getParcelableArrayList("followers");
                // Each broadcast rebuilds the list, replacing earlier rows rather than adding to
                // them.
                mFollowers = new ArrayList<User>();
                for (Object follower : followers) {
                    User user_obj = (User) follower;
                    Log.e("****BROADCAST RECEIVER", "Follower User: " + user_obj.getUsername().toString());
                    mFollowers.add(follower);
                }

                // With zero followers the adapter is not replaced, so any rows from an earlier
                // broadcast remain.
                if (mFollowers.size() > 0) {
                    // Update Adapter
                    adapter = new FollowersAdapter(Session.currentSession().getContext(), mFollowers);
                    follower_list.setAdapter(adapter);
                }
            }
        }
    };
}
