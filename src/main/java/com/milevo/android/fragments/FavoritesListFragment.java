package com.milevo.android.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.milevo.android.Manifest;
import com.milevo.android.MyMessagesActivity;
import com.milevo.android.R;
import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.helpers.PicassoLoader;
import com.milevo.android.models.Session;
import com.milevo.android.models.User;
import com.milevo.android.views.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment shows the current user's followers in a horizontal list.
 */
public class FavoritesListFragment extends Fragment {
    private ArrayList<User> followers = null;
    private UserListAdapter adapter;
    private HorizontalListView horizontalView;
    private FollowersListReceiver receiver;

    Integer gravity = 0;
    Integer height = 0;

    public FavoritesListFragment (){
        // empty
    }

    public FavoritesListFragment(Integer g, Integer h) {
        this.gravity = g;
        this.height = h;
        // Kept in the arguments too: the system hands them back when it recreates the fragment
        // through the no-argument constructor, e.g. after a rotation.
        Bundle args = new Bundle();
        args.putInt("gravity", g);
        args.putInt("height", h);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            gravity = getArguments().getInt("gravity");
            height = getArguments().getInt("height");
        }
        // The container spans full width, with its height a percentage of the display given by
        // height.
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplaySize.getPercentageHeight(height), this.gravity));
        // Returned as the fragment's view, so replacing the fragment removes it from the container.
        horizontalView = (HorizontalListView) inflater.inflate(R.layout.fragment_favorites, container, false);
        return horizontalView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get Picker Images
        try { // User wasn't logged in.
            // Any exception, including one from the session or current user, is swallowed; the
            // fragment then shows no followers.
            User cu = Session.currentSession().getCurrentUser();
            // Followers are not returned here; the list is filled only when a
            // "com.milevo.FOLLOWERS" broadcast reaches the receiver below.
            cu.getFollowers();

            // Setup Receiver to catch Follower information; onDestroyView unregisters it
            receiver = new FollowersListReceiver();
            IntentFilter filter = new IntentFilter("com.milevo.FOLLOWERS");
            Context receiverContext = Session.currentSession().getContext();
            // The overload taking RECEIVER_NOT_EXPORTED exists only from API 33; with it, or
            // below 33 with the app's signature permission, broadcasts from other apps do not
            // reach this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                receiverContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                receiverContext.registerReceiver(receiver, filter, Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
            }

            followers = new ArrayList<User>();
            // The adapter starts empty and is filled by the receiver.
            adapter = new UserListAdapter(Session.currentSession().getContext(),followers);
            horizontalView.setAdapter(adapter);
        }catch(Exception e){}
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered only when onActivityCreated got that far.
        if (receiver != null) {
            Session.currentSession().getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Receive post Follower Information
     */
    private class FollowersListReceiver extends BroadcastReceiver {
        public FollowersListReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // After this, followers refers to the broadcast list, not the adapter's list;
                // each broadcast holds all the followers, so it replaces what the strip shows.
                followers = (ArrayList<User>) extras.get("followers");
                adapter.clear();
                adapter.addAll(followers);
            }
        }
    }

    private class UserListAdapter extends ArrayAdapter<User> {
        private UserListAdapter(Context ctx, List<User> users) {
            super(ctx, R.layout.favorites_row, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get User Details
            final User user = getItem(position);
            // Create View
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.favorites_row, parent, false);


            // User Profile Image
            ImageView userImage = (ImageView) rowView.findViewById(R.id.fav_user_image);
            // An empty image string shows the default drawable; a null image would throw here.
            if(!user.getImage().equals("")){
                PicassoLoader.load_circle(user.getImage(), "140", userImage);
            }else{
                userImage.setImageResource(R.drawable.ic_user_image_default);
            }
            // The long press assumes the host activity is a MyMessagesActivity; any other host
            // throws ClassCastException.
            userImage.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {
                    ((MyMessagesActivity) getActivity()).showPicker(user);
                    return true;
                }
            });

            // Username
            TextView username = (TextView) rowView.findViewById(R.id.fav_username);
            username.setText(user.getUsername());

            return rowView;
        }

    }
}
