/*
 * Builds the rows for the followers list: picture, username, a verified badge when the user is
 * verified, and one follow button whose icon and action depend on the user's flags. getView
 * creates every view in code for the User at that position. A pending request makes the button
 * gray, and tapping it only shows a toast. Otherwise a tap calls follow or unfollow on the User
 * model and registers a one-shot receiver. That receiver waits for this user's USER_FOLLOW or
 * USER_UNFOLLOW broadcast, then flips the is_following flag and the icon.
 */
package com.milevo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.helpers.PicassoLoader;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Session;
import com.milevo.android.models.User;

import java.util.ArrayList;

public class FollowersAdapter extends BaseAdapter {

    /**
     * Context for building views and starting the profile activity; FollowersActivity passes the
     * session context.
     */
    private Context mContext;
    /**
     * Holds User objects; getView casts the entry at each position to User.
     */
    ArrayList mUsers;

    public FollowersAdapter(Context c, ArrayList userResults) {
        mContext = c;
        mUsers = userResults;
    }

    public int getCount() {
        return mUsers.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * On API 33 and up this registers with RECEIVER_NOT_EXPORTED. Below that it uses the overload
     * that takes a permission name, with the app's DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION and a
     * null scheduler, so onReceive runs on the main thread.
     */
    static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    /**
     * Builds a new RelativeLayout on every call and never reuses convertView, so each row's
     * listeners capture their own final oUser and buttons.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final User oUser = (User) mUsers.get(position);
        RelativeLayout fView = new RelativeLayout(mContext);

        // Image
        ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(DisplaySize.DPtoPX(50), DisplaySize.DPtoPX(50)));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setPadding(DisplaySize.DPtoPX(3), DisplaySize.DPtoPX(3), 0, DisplaySize.DPtoPX(3));
        if (!oUser.getImage().equals("")) {
            PicassoLoader.load_circle(oUser.getImage(), "40", imageView);
        } else {
            imageView.setImageResource(R.drawable.ic_user_image_default);
        }
        fView.addView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent UserProfileViewIntent = new Intent(mContext, UserProfileActivity.class);
                // Starting an activity from a context that is not an Activity, such as the session
                // context passed in here, needs FLAG_ACTIVITY_NEW_TASK.
                UserProfileViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UserProfileViewIntent.putExtra("user_id", oUser.getId());
                mContext.startActivity(UserProfileViewIntent);
            }
        });

        // Add TextView
        TextView username = new TextView(mContext);
        username.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, DisplaySize.DPtoPX(50)));
        username.setPadding(DisplaySize.DPtoPX(60), DisplaySize.DPtoPX(1), DisplaySize.DPtoPX(1), DisplaySize.DPtoPX(1));
        username.setGravity(Gravity.CENTER_VERTICAL);
        username.setTextColor(Color.parseColor("#000000"));
        username.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        username.setText(oUser.getUsername());
        // The numeric user id becomes the TextView's view id so the verified badge can be placed
        // RIGHT_OF it; getId() must parse as an int, or parseInt throws NumberFormatException.
        username.setId(Integer.parseInt(oUser.getId()));
        fView.addView(username);

        // Add Verified
        if (oUser.getIs_verified_person().equals("true")) {
            ImageView is_verified = new ImageView(mContext);
            is_verified.setImageResource(R.drawable.icon_verified);
            is_verified.setColorFilter(mContext.getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())), PorterDuff.Mode.SRC_ATOP);
            RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(DisplaySize.DPtoPX(15), DisplaySize.DPtoPX(15));
            vlp.addRule(RelativeLayout.RIGHT_OF, username.getId());
            vlp.addRule(RelativeLayout.CENTER_VERTICAL);
            fView.addView(is_verified, vlp);
        }

        // Follow
        final ImageView btn_follow = new ImageView(mContext);
        btn_follow.setPadding(DisplaySize.DPtoPX(1), DisplaySize.DPtoPX(1), DisplaySize.DPtoPX(7), DisplaySize.DPtoPX(1));
        // This theme tint stays for the add and following icons; the pending branch replaces it
        // with gray.
        btn_follow.setColorFilter(mContext.getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())), PorterDuff.Mode.SRC_ATOP);
        // A sent request takes precedence over the following flag: the button shows pending, and a
        // tap sends no request.
        if (oUser.getSent_friend_request().equals("true")) {
            // Pending
            btn_follow.setImageResource(R.drawable.icon_happening_pending_follow_accept);
            btn_follow.setColorFilter(Color.parseColor("#666666"), PorterDuff.Mode.SRC_ATOP);
            btn_follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(Session.currentSession().getContext(), "Your request is pending acceptance", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Only "false" counts as not following; any other value shows the following icon.
            if (oUser.getIs_following().equals("false")) {
                btn_follow.setImageResource(R.drawable.btn_add);
            } else {
                btn_follow.setImageResource(R.drawable.icon_happening_ken_follow_accept);
            }
            btn_follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is read at tap time, not when the row was built, so once a
                    // broadcast flips it the next tap does the opposite. For example, with "false"
                    // a tap calls follow(); after this user's USER_FOLLOW arrives the flag is
                    // "true", and the next tap calls unfollow().
                    if (oUser.getIs_following().equals("false")) {
                        // Follow this user
                        oUser.follow();

                        // Until the broadcast arrives the flag is unchanged, so another tap calls
                        // follow() again and registers another receiver.
                        IntentFilter filter_follow = new IntentFilter();
                        filter_follow.addAction("com.milevo.USER_FOLLOW");
                        // Each tap registers a receiver that reacts only to this row's user and
                        // then unregisters. "result" is only logged.
                        registerAppReceiver(Session.currentSession().getContext(), new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                Bundle bundle = intent.getExtras();
                                // USER_FOLLOW is shared by all rows; the id check keeps this
                                // receiver registered until its own user's result arrives.
                                if (bundle != null && oUser.getId().equals(bundle.getString("user_id"))) {
                                    Session.currentSession().getContext().unregisterReceiver(this);
                                    Log.e("****FOLLOW RECEIVER", "Success: " + bundle.get("result"));

                                    oUser.setIs_following("true");
                                    // Change Button
                                    btn_follow.setImageResource(R.drawable.icon_happening_ken_follow_accept);
                                }
                            }
                        }, filter_follow);
                    } else {
                        // Unfollow this user
                        oUser.unfollow();

                        IntentFilter filter_unfollow = new IntentFilter();
                        filter_unfollow.addAction("com.milevo.USER_UNFOLLOW");
                        // The same applies to USER_UNFOLLOW: this row's broadcast resets it to the
                        // add icon.
                        registerAppReceiver(Session.currentSession().getContext(), new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                Bundle bundle = intent.getExtras();
                                // As with follow, only the broadcast for this row's user id
                                // unregisters the receiver and changes the flag.
                                if (bundle != null && oUser.getId().equals(bundle.getString("user_id"))) {
                                    Session.currentSession().getContext().unregisterReceiver(this);
                                    Log.e("****UNFOLLOW RECEIVER", "Success: " + bundle.get("result"));

                                    oUser.setIs_following("false");
                                    // Change Button
                                    btn_follow.setImageResource(R.drawable.btn_add);
                                }
                            }
                        }, filter_unfollow);
                    }
                }
            });
        }
        // The follow button is 30 by 30, right-aligned and vertically centered in every branch.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DisplaySize.DPtoPX(30), DisplaySize.DPtoPX(30));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        fView.addView(btn_follow, lp);


        return fView;
    }

}
