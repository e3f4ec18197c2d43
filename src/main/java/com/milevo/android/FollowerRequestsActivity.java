/*
 * Shows the pending follower requests of the User passed in the launching intent. onCreate reads
 * that user and wires the back button and list. onStart asks the user model for its requests and
 * registers a receiver for the FOLLOWER_REQUESTS broadcast, and onStop unregisters it from the
 * same session context. When a broadcast arrives, its "requests" list is copied into mRequests
 * and, if not empty, shown through a new FollowerRequestsAdapter. Resume and pause are reported to
 * MilevoApp.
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

public class FollowerRequestsActivity extends Activity {

    // Variables and Constants
    private User oUser;
    private String user_id;
    private ListView request_list;
    private BaseAdapter adapter;
    private ArrayList mRequests;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follower_requests);

        Intent iin = getIntent();
        Bundle b = iin.getExtras();
        // Requires the launching intent to carry a User under "user"; getExtras() returns null for
        // an intent with no extras, and this cast assumes a User.
        oUser = (User) b.get("user");

        // BACK
        TextView back_button = (TextView) findViewById(R.id.requests_back);
        // The back button text takes the color that Theme.getThemeColor maps from the session's
        // getBackpeddler value.
        back_button.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowerRequestsActivity.this.finish();
            }
        });

        // ListView
        request_list = (ListView) findViewById(R.id.requests_container);
        request_list.setFastScrollEnabled(true);

    }

    protected void onStart() {
        super.onStart();

        // Only starts the fetch; the list comes back through the receiver registered below, which
        // hears broadcasts only while registered, from here until onStop.
        oUser.getFollowerRequests();

        IntentFilter filter_requests = new IntentFilter();
        filter_requests.addAction("com.milevo.FOLLOWER_REQUESTS");
        registerAppReceiver(Session.currentSession().getContext(), receiver_follower_requests, filter_requests);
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
        // Must use the same session context the receiver was registered on in onStart, because
        // unregisterReceiver throws IllegalArgumentException for a receiver not registered on that
        // context.
        Session.currentSession().getContext().unregisterReceiver(receiver_follower_requests);
    }

    /**
     * On API 33 and up, the not-exported flag limits delivery to this app's own broadcasts. Older
     * levels have no such flag; there the app's signature permission does the same.
     */
    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    private BroadcastReceiver receiver_follower_requests = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                ArrayList followers = bundle.getParcelableArrayList("requests");
                // Each broadcast rebuilds the list from scratch, so a repeated broadcast replaces
                // the rows rather than appending to them.
                mRequests = new ArrayList<User>();
                for (Object follower : followers) {
                    User user_obj = (User) follower;
                    Log.e("****BROADCAST RECEIVER", "Request User: " + user_obj.getUsername().toString());
                    mRequests.add(follower);
                }

                // An empty result leaves the list's current adapter in place, so rows from an
                // earlier non-empty broadcast stay visible.
                if (mRequests.size() > 0) {
                    // Update Adapter
                    adapter = new FollowerRequestsAdapter(Session.currentSession().getContext(), mRequests);
                    request_list.setAdapter(adapter);
                }
            }
        }
    };
}
