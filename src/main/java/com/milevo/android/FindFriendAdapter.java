/*
 * Builds one list row per found user for FindFriendActivity: an avatar, the username, an optional
 * verified badge and a follow toggle on the right. getView builds each row anew from the User at
 * that position without reusing convertView, while getItem and getItemId return fixed values.
 * Tapping the avatar opens that user's profile; tapping the follow button calls follow or unfollow
 * on the User and registers a one-shot receiver that updates the row when the matching broadcast
 * arrives. The User flags are strings compared with "true" and "false".
 */
package com.milevo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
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

public class FindFriendAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Holds the list the activity passes in, so the activity's clear() changes getCount here as
     * well.
     */
    ArrayList mUsers;

    public FindFriendAdapter(Context c, ArrayList userResults) {
        this.mContext = c;
        this.mUsers = userResults;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null; rows get their User from mUsers inside getView instead.
        return null;
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The position indexes straight into mUsers, and each element must be a User.
        final User oUser = (User) mUsers.get(position);

        RelativeLayout fView = new RelativeLayout(mContext);
        ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(DisplaySize.DPtoPX(50), DisplaySize.DPtoPX(50)));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setPadding(DisplaySize.DPtoPX(3), DisplaySize.DPtoPX(3), 0, DisplaySize.DPtoPX(3));
        // An empty image string falls back to the bundled default picture.
        if (!oUser.getImage().equals("")) {
            PicassoLoader.load_circle(oUser.getImage(), "40", imageView);
        } else {
            imageView.setImageResource(R.drawable.ic_user_image_default);
        }
        fView.addView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent(mContext, UserProfileActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The profile screen receives the user's id under "user_id".
                i.putExtra("user_id", oUser.getId());
                mContext.startActivity(i);
            }
        });

        final TextView username = new TextView(mContext);
        username.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, DisplaySize.DPtoPX(50)));
        // The 60dp left padding clears the 50dp avatar at the row's left edge, so the name starts
        // 10dp to its right.
        username.setPadding(DisplaySize.DPtoPX(60), DisplaySize.DPtoPX(1), DisplaySize.DPtoPX(1), DisplaySize.DPtoPX(1));
        username.setGravity(Gravity.CENTER_VERTICAL);
        username.setTextColor(Color.parseColor("#000000"));
        username.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        username.setText(oUser.getUsername());
        // The view id is the numeric user id, used below as the anchor for the badge's RIGHT_OF
        // rule; parseInt throws NumberFormatException on a non-numeric id.
        username.setId(Integer.parseInt(oUser.getId()));
        fView.addView(username);

        // The badge is shown only for the exact string "true".
        if (oUser.getIs_verified_person().equals("true")) {
            ImageView is_verified = new ImageView(mContext);
            is_verified.setImageResource(R.drawable.icon_verified);
            is_verified.setColorFilter(mContext.getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())), PorterDuff.Mode.SRC_ATOP);
            RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(DisplaySize.DPtoPX(15), DisplaySize.DPtoPX(15));
            vlp.addRule(RelativeLayout.RIGHT_OF, username.getId());
            vlp.addRule(RelativeLayout.CENTER_VERTICAL);
            fView.addView(is_verified, vlp);
        }

        final ImageView btn_follow = new ImageView(mContext);
        btn_follow.setTag(oUser.getId());
        btn_follow.setPadding(DisplaySize.DPtoPX(1), DisplaySize.DPtoPX(1), DisplaySize.DPtoPX(7), DisplaySize.DPtoPX(1));
        // The themed tint is applied first; the pending branch then replaces it with grey.
        btn_follow.setColorFilter(mContext.getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())), PorterDuff.Mode.SRC_ATOP);
        // A pending outgoing request takes precedence over the follow state, and the button then
        // only shows a toast.
        if (oUser.getSent_friend_request().equals("true")) {
            btn_follow.setImageResource(R.drawable.icon_happening_pending_follow_accept);
            btn_follow.setColorFilter(Color.parseColor("#666666"), PorterDuff.Mode.SRC_ATOP);
            btn_follow.setOnClickListener(new View.OnClickListener() {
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
                public void onClick(View view) {
                    // The flag is re-read on each tap, so after a confirmed follow the next tap
                    // unfollows.
                    if (oUser.getIs_following().equals("false")) {
                        oUser.follow();
                        IntentFilter filter_follow = new IntentFilter();
                        filter_follow.addAction("com.milevo.USER_FOLLOW");
                        // The receiver stays registered until a USER_FOLLOW broadcast with this
                        // user's id arrives and ignores broadcasts for other users, so several
                        // rows can wait at the same time.
                        FollowersAdapter.registerAppReceiver(Session.currentSession().getContext(), new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                Bundle extras = intent.getExtras();
                                if (extras != null && oUser.getId().equals(extras.getString("user_id"))) {
                                    // The receiver unregisters itself, so it acts once; the flag
                                    // and icon change only when the broadcast arrives, not when
                                    // the button is tapped.
                                    Session.currentSession().getContext().unregisterReceiver(this);
                                    Log.e("****FOLLOW RECEIVER", "Success: " + extras.get("result"));
                                    oUser.setIs_following("true");
                                    btn_follow.setImageResource(R.drawable.icon_happening_ken_follow_accept);
                                }
                            }
                        }, filter_follow);
                    } else {
                        oUser.unfollow();
                        IntentFilter filter_unfollow = new IntentFilter();
                        filter_unfollow.addAction("com.milevo.USER_UNFOLLOW");
                        FollowersAdapter.registerAppReceiver(Session.currentSession().getContext(), new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                Bundle extras = intent.getExtras();
                                if (extras != null && oUser.getId().equals(extras.getString("user_id"))) {
                                    Session.currentSession().getContext().unregisterReceiver(this);
                                    Log.e("****UNFOLLOW RECEIVER", "Success: " + extras.get("result"));
                                    oUser.setIs_following("false");
                                    btn_follow.setImageResource(R.drawable.btn_add);
                                }
                            }
                        }, filter_unfollow);
                    }
                }
            });
        }
        // The follow button is 30dp square, pinned to the right edge and centered vertically.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DisplaySize.DPtoPX(30), DisplaySize.DPtoPX(30));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        fView.addView(btn_follow, lp);

        return fView;
    }
}
