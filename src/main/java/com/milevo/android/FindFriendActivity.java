/*
 * Lets the user search for other users by username or by email and shows the matches in a list.
 * Two tabs set FIND_BY, and each non-empty query change or submit asks the current user to run the
 * matching search, then registers receiver_find on the session's context for
 * "com.milevo.FIND_USER". When that broadcast arrives, the receiver copies its "users" list into a
 * new mFindResults and attaches a new FindFriendAdapter. Clearing the text or closing the search
 * empties the list, and onDestroy unregisters the receiver.
 */
package com.milevo.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Session;
import com.milevo.android.models.User;

import java.util.ArrayList;

public class FindFriendActivity extends Activity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    private SearchView mSearchUsers;
    private ListView mFindList;
    private TextView mBack;
    private TextView mInvite;
    private TextView mFindByUsername;
    private TextView mFindByEmail;
    /**
     * Null until the first result broadcast arrives; each broadcast replaces it with a new list.
     */
    private ArrayList mFindResults;
    private static final int FIND_BY_USERNAME = 1;
    private static final int FIND_BY_EMAIL = 2;
    /**
     * Current search mode, starting as username; the query handlers read it to pick findUsername
     * or findEmail.
     */
    private int FIND_BY = FIND_BY_USERNAME;
    private BaseAdapter mFindUserAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_friend);
        mBack = (TextView) findViewById(R.id.find_back);
        // Each header label takes the theme color that Theme derives from the current session.
        mBack.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mInvite = (TextView) findViewById(R.id.find_invite);
        mInvite.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
        mInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the session's context rather than this activity, which is why
                // FLAG_ACTIVITY_NEW_TASK is added.
                Intent i = new Intent(Session.currentSession().getContext(), InviteActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        mSearchUsers = (SearchView) findViewById(R.id.find_search);
        mSearchUsers.setIconifiedByDefault(false);
        mSearchUsers.setOnQueryTextListener(this);
        mSearchUsers.setOnCloseListener(this);
        mFindList = (ListView) findViewById(R.id.find_container);
        mFindList.setFastScrollEnabled(true);

        mFindByUsername = (TextView) findViewById(R.id.find_by_username);
        mFindByUsername.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
        mFindByUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FIND_BY = FIND_BY_USERNAME;
                // A grey background marks the selected mode and a white one the other.
                mFindByUsername.setBackgroundColor(Color.parseColor("#dddddd"));
                mFindByEmail.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        });

        mFindByEmail = (TextView) findViewById(R.id.find_by_email);
        mFindByEmail.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
        mFindByEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FIND_BY = FIND_BY_EMAIL;
                mFindByUsername.setBackgroundColor(Color.parseColor("#ffffff"));
                mFindByEmail.setBackgroundColor(Color.parseColor("#dddddd"));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The receiver is registered on the session's context, so it must be removed here;
            // unregisterReceiver throws when it is not registered, which the empty catch absorbs.
            Session.currentSession().getContext().unregisterReceiver(receiver_find);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.e("****FIND USER", "String: " + newText.length());
        // Every change to non-empty text starts a search, so typing "abc" sends three searches:
        // "a", "ab", then "abc".
        if (newText.length() != 0) {
            switch (FIND_BY) {
                case FIND_BY_USERNAME:
                    Session.currentSession().getCurrentUser().findUsername(newText);
                    break;
                case FIND_BY_EMAIL:
                    Session.currentSession().getCurrentUser().findEmail(newText);
                    break;
            }
            // Unregistering before registering keeps the receiver from being registered twice; the
            // first time nothing is registered and the exception is caught.
            try {
                Session.currentSession().getContext().unregisterReceiver(receiver_find);
            } catch (Exception e) {
            }
            IntentFilter filter_find = new IntentFilter();
            filter_find.addAction("com.milevo.FIND_USER");
            Session.currentSession().getContext().registerReceiver(receiver_find, filter_find);
        } else {
            try {
                // Before any result has arrived both fields are still null; the catch covers that
                // case.
                mFindResults.clear();
                mFindUserAdapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
        // Returning false leaves the SearchView to do its default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (query.length() != 0) {
            switch (FIND_BY) {
                case FIND_BY_USERNAME:
                    Session.currentSession().getCurrentUser().findUsername(query);
                    break;
                case FIND_BY_EMAIL:
                    Session.currentSession().getCurrentUser().findEmail(query);
                    break;
            }
            try {
                Session.currentSession().getContext().unregisterReceiver(receiver_find);
            } catch (Exception e) {
            }
            IntentFilter filter_find = new IntentFilter();
            filter_find.addAction("com.milevo.FIND_USER");
            Session.currentSession().getContext().registerReceiver(receiver_find, filter_find);
        } else {
            // Same clearing as on a text change, but without the guard.
            mFindResults.clear();
            mFindUserAdapter.notifyDataSetChanged();
        }
        return false;
    }

    @Override
    public boolean onClose() {
        mFindResults.clear();
        mFindUserAdapter.notifyDataSetChanged();
        // Returning false lets the SearchView run its default close behaviour.
        return false;
    }

    /**
     * Results come as a parcelable ArrayList under "users", each element a User; a new adapter is
     * attached for each broadcast instead of notifying the old one.
     */
    private BroadcastReceiver receiver_find = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Broadcasts without extras are ignored and leave the shown list unchanged.
            if(extras !=null) {
                Log.e("****BROADCAST RECEIVER", "Find results: " + String.valueOf(extras.getParcelableArrayList("users")));
                ArrayList users = extras.getParcelableArrayList("users");

                mFindResults = new ArrayList();
                for (Object user : users) {
                    Log.e("****BROADCAST RECEIVER", "User: " + ((User) user).getUsername().toString());
                    mFindResults.add(user);
                }
                mFindUserAdapter = new FindFriendAdapter(Session.currentSession().getContext(), mFindResults);
                mFindList.setAdapter(mFindUserAdapter);
            }
        }
    };
}
