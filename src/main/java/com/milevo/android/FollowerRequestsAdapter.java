/*
 * Builds the rows for the follower-request list: each row shows a requester's picture, username,
 * an accept button and a reject button. getView creates every view in code for the User at that
 * position, and tapping the picture opens UserProfileActivity for that user. Accept and reject
 * call the User model. Each then registers a one-shot receiver that waits for the matching
 * USER_ACCEPT or USER_REJECT broadcast carrying this user's id, updates the user's friend flag and
 * swaps the accept icon. Rows read from the ArrayList the activity passes in.
 */
package com.milevo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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

import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.helpers.PicassoLoader;
import com.milevo.android.models.Session;
import com.milevo.android.models.User;

import java.util.ArrayList;

public class FollowerRequestsAdapter extends BaseAdapter {
    /**
     * Context used to build every row's views and to start the profile activity; the requests
     * activity passes the session context.
     */
    private Context mContext;
    /**
     * Holds User objects; getView casts the entry at each position to User, so an entry of any
     * other type fails there.
     */
    ArrayList mRequest;

    public FollowerRequestsAdapter(Context c, ArrayList requestResults) {
        mContext = c;
        mRequest = requestResults;
    }

    public int getCount() {
        // The row count comes straight from the list, so the list must not be null.
        return mRequest.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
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

    /**
     * Builds a new RelativeLayout on every call and never reuses convertView, so each row gets new
     * views and click listeners bound to its own final oUser.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final User oUser = (User) mRequest.get(position);

        RelativeLayout fView = new RelativeLayout(mContext);

        ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(DisplaySize.DPtoPX(50), DisplaySize.DPtoPX(50)));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setPadding(DisplaySize.DPtoPX(3), DisplaySize.DPtoPX(3), 0, DisplaySize.DPtoPX(3));
        // An empty image string shows the default drawable; any other value is loaded through
        // PicassoLoader.load_circle.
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
                // mContext may not be an Activity (here it is the session context), and Android
                // requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
                // context.
                UserProfileViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UserProfileViewIntent.putExtra("user_id", oUser.getId());
                mContext.startActivity(UserProfileViewIntent);
            }
        });

        // Add TextView
        TextView username = new TextView(mContext);
        username.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, DisplaySize.DPtoPX(50)));
        // The left padding of 60 is larger than the image's width of 50, both passed through
        // DisplaySize.DPtoPX, so the name starts just right of the picture instead of under it.
        username.setPadding(DisplaySize.DPtoPX(60), DisplaySize.DPtoPX(1), DisplaySize.DPtoPX(1), DisplaySize.DPtoPX(1));
        username.setGravity(Gravity.CENTER_VERTICAL);
        username.setTextColor(Color.parseColor("#000000"));
        username.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        username.setText(oUser.getUsername());
        fView.addView(username);

        // Accept
        final ImageView btn_request = new ImageView(mContext);
        btn_request.setPadding(DisplaySize.DPtoPX(1), DisplaySize.DPtoPX(1), DisplaySize.DPtoPX(7), DisplaySize.DPtoPX(1));
        btn_request.setImageResource(R.drawable.icon_happening_ken_follow_request);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DisplaySize.DPtoPX(30), DisplaySize.DPtoPX(30));
        // Both buttons are 30 by 30 and vertically centered; the accept box sits flush against the
        // right edge.
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        fView.addView(btn_request, lp);

        // Reject
        final ImageView btn_reject = new ImageView(mContext);
        // The reject box is right-aligned 30dp in from the edge, just left of the accept box, and
        // pads its image as the accept button does.
        btn_reject.setPadding(DisplaySize.DPtoPX(1), DisplaySize.DPtoPX(1), DisplaySize.DPtoPX(7), DisplaySize.DPtoPX(1));
        btn_reject.setImageResource(R.drawable.icon_close_circle_x_off);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(DisplaySize.DPtoPX(30), DisplaySize.DPtoPX(30));
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp2.rightMargin = DisplaySize.DPtoPX(30);
        lp2.addRule(RelativeLayout.CENTER_VERTICAL);
        fView.addView(btn_reject, lp2);

        btn_request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result arrives by broadcast. Every tap registers a receiver that reacts only
                // to this row's user and then unregisters.
                oUser.accept();

                IntentFilter filter_accept = new IntentFilter();
                filter_accept.addAction("com.milevo.USER_ACCEPT");
                registerAppReceiver(Session.currentSession().getContext(), new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Bundle bundle = intent.getExtras();
                        // Every row listens for the same action, so the id check keeps a receiver
                        // from reacting to another user's result; receivers for other users stay
                        // registered until their own broadcast arrives.
                        if (bundle != null && oUser.getId().equals(bundle.getString("user_id"))) {
                            Session.currentSession().getContext().unregisterReceiver(this);
                            Log.e("****ACCEPT RECEIVER", "Success: " + bundle.get("result"));

                            // "result" is only logged, never checked. This row's USER_ACCEPT
                            // broadcast marks this user as a friend.
                            oUser.setIs_friend("true");
                            // Change Button
                            btn_request.setImageResource(R.drawable.icon_happening_ken_follow_accept);
                        }
                    }
                }, filter_accept);

            }
        });

        btn_reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reject follows the same flow as accept: call the model, then wait for this
                // user's USER_REJECT broadcast.
                oUser.reject();

                IntentFilter filter_reject = new IntentFilter();
                filter_reject.addAction("com.milevo.USER_REJECT");
                registerAppReceiver(Session.currentSession().getContext(), new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null && oUser.getId().equals(bundle.getString("user_id"))) {
                            Session.currentSession().getContext().unregisterReceiver(this);
                            Log.e("****ACCEPT RECEIVER", "Success: " + bundle.get("result"));

                            // A matching reject sets the friend flag to "false" and puts the
                            // accept button back to the request icon; the reject button's own
                            // image never changes.
                            oUser.setIs_friend("false");
                            // Change Button
                            btn_request.setImageResource(R.drawable.icon_happening_ken_follow_request);
                        }
                    }
                }, filter_reject);

            }
        });



        return fView;
    }

}
