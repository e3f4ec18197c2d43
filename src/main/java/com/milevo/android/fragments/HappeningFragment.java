/*
 * Builds a horizontal strip of happening cards, one per item of the list given to the constructor
 * and its arguments. Each card shows the username, a circular avatar or a default icon, and the
 * message. Cards of type "post" or "user" also get a tap handler, which starts Post.fetch or
 * User.fetch with the item's key and registers the matching receiver on the session context. When
 * the answer arrives, that receiver unregisters itself, stores the object in mPost or mUser, and
 * opens PostDetailActivity or UserProfileActivity.
 */
package com.milevo.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milevo.android.PostDetailActivity;
import com.milevo.android.R;
import com.milevo.android.UserProfileActivity;
import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.helpers.PicassoLoader;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Happening;
import com.milevo.android.models.Post;
import com.milevo.android.models.Session;
import com.milevo.android.models.User;

import java.util.ArrayList;

public class HappeningFragment extends Fragment {

    private View detailView;

    /**
     * Set by the receivers from the fetched object; each id field is copied from it just before
     * the detail screen starts.
     */
    private Post mPost;
    private String mPostId;
    private User mUser;
    private String mUserId;

    /**
     * Raw list whose elements are cast to Happening one at a time; it comes from the two-argument
     * constructor or is read back from the arguments.
     */
    ArrayList mHappenings;
    Integer gravity;

    public HappeningFragment() {

    }

    public HappeningFragment(ArrayList happenings, Integer gravity) {
        this.mHappenings = happenings;
        this.gravity = gravity;
        // Kept in the arguments too: the system hands them back when it recreates the fragment
        // through the no-argument constructor, e.g. after a rotation.
        Bundle args = new Bundle();
        args.putSerializable("happenings", happenings);
        args.putInt("gravity", gravity);
        setArguments(args);
    }

    /**
     * Handles one fetched post: a card's tap registers it, and it removes itself before acting, so
     * it hears nothing more until the next tap registers it again.
     */
    private BroadcastReceiver receiver_post = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();

            if (extras != null) {

                Session.currentSession().getContext().unregisterReceiver(receiver_post);

                Log.d("****BROADCAST RECEIVER", "Post Success: " + extras.get("post_detail"));

                mPost = (Post) extras.get("post_detail");

                mPostId = mPost.getId();

                Intent postDetail = new Intent(Session.currentSession().getContext(), PostDetailActivity.class);
                postDetail.putExtra("post", mPost);
                // Started from the session context rather than the fragment's activity, and
                // starting an activity outside an Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                postDetail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Session.currentSession().getContext().startActivity(postDetail);

            }
        }
    };

    /**
     * Same one-shot pattern as receiver_post, but for the user broadcast; only the user's id is
     * passed on, under "user_id", not the whole object.
     */
    private BroadcastReceiver receiver_user = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();

            if (extras != null) {

                Session.currentSession().getContext().unregisterReceiver(receiver_user);

                Log.d("****BROADCAST RECEIVER", "User Success: " + extras.get("user_detail"));

                mUser = (User) extras.get("user_detail");

                mUserId = mUser.getId();

                Intent userDetail = new Intent(Session.currentSession().getContext(), UserProfileActivity.class);
                userDetail.putExtra("user_id", mUserId);
                userDetail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Session.currentSession().getContext().startActivity(userDetail);

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.horizontal_images, container, false);
        // Arguments, when present, override the fields, so a fragment rebuilt through the
        // no-argument constructor still gets its list and gravity.
        if (getArguments() != null) {
            mHappenings = (ArrayList) getArguments().getSerializable("happenings");
            gravity = getArguments().getInt("gravity");
        }

        // The hosting container is resized to full width and 22 percent of the screen height, and
        // placed by the given gravity.
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplaySize.getPercentageHeight(22), gravity));
        LinearLayout horizontal_container = (LinearLayout) rootView.findViewById(R.id.horizontal_container);

        Log.e("****HAPPENING VIEW", "Size: " + mHappenings.size());
        int arrSize = mHappenings.size();

        for (int i = 0; i < arrSize; i++) {

            final Happening thisHappening = (Happening) mHappenings.get(i);

            LayoutInflater inflater2 = ((LayoutInflater) Session.currentSession().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // A fresh card view is made for each happening. detailView is overwritten on every
            // pass, but the listeners capture thisHappening, so each card keeps its own key and
            // type. Inflating with no parent drops the root layout parameters from the XML.
            detailView = inflater2.inflate(R.layout.happening, null);

            TextView username = (TextView) detailView.findViewById(R.id.happening_username);
            username.setText(thisHappening.getUsername());

            ImageView user_image = (ImageView) detailView.findViewById(R.id.happening_user_photo);
            // An empty image string selects the bundled default avatar; any other value is loaded
            // as a circle at size "70".
            if (!thisHappening.getUser_image().equals("")) {
                PicassoLoader.load_circle(thisHappening.getUser_image(), "70", user_image);
            } else {
                user_image.setImageResource(R.drawable.ic_user_image_default);
            }


            LinearLayout message_container = (LinearLayout) detailView.findViewById(R.id.happening_message_container);
            // Each message box is as wide as the strip is tall (both 22 percent of the screen
            // height) and fills the card's height.
            message_container.setLayoutParams(new LinearLayout.LayoutParams(DisplaySize.getPercentageHeight(22),
                    FrameLayout.LayoutParams.MATCH_PARENT));

            TextView message = (TextView) detailView.findViewById(R.id.happening_message);
            message.setText(thisHappening.getMessage());

            TextView view_happening = (TextView) detailView.findViewById(R.id.happening_view);
            // The view hint takes its colour from the theme chosen by the session's getBackpeddler
            // value.
            view_happening.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));

            // Only the types "post" and "user" make the hint visible and get a tap handler; a card
            // of any other type is still added but gets no handler.
            if (thisHappening.getType().equals("post")) {

                view_happening.setVisibility(View.VISIBLE);

                message_container.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {

                        Post.fetch(thisHappening.getPkey());

                        IntentFilter filter_post = new IntentFilter();
                        filter_post.addAction("com.milevo.post.fetch.successful");
                        Session.currentSession().getContext().registerReceiver(receiver_post, filter_post);

                    }
                });
            }

            if (thisHappening.getType().equals("user")) {

                view_happening.setVisibility(View.VISIBLE);

                message_container.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {

                        User.fetch(thisHappening.getPkey());

                        IntentFilter filter_user = new IntentFilter();
                        filter_user.addAction("com.milevo.USER_DETAIL");
                        Session.currentSession().getContext().registerReceiver(receiver_user, filter_user);

                    }
                });
            }

            // Cards are appended in list order, so an empty list leaves the strip empty.
            horizontal_container.addView(detailView);

        } // end: for loop

        TextView happening_label = new TextView(Session.currentSession().getContext());
        happening_label.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                DisplaySize.getPercentageHeight(10)));
        happening_label.setGravity(Gravity.CENTER);
        happening_label.setText("Happenings");

        return rootView;
    }
}
