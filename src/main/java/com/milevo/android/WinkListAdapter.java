/*
 * Builds one row per winking user in code: a round avatar that opens the user's profile, the
 * username with an optional verified badge, and a follow button whose icon tracks the follow
 * state. Rows are rebuilt on every getView call rather than recycled from convertView. Follow and
 * unfollow taps call the User model, then register a one-off receiver that waits for the matching
 * broadcast before flipping the user's flag and icon.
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

public class WinkListAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * Each element is cast to User in getView.
	 */
	ArrayList mWinks;

	// Constructor
	public WinkListAdapter(Context c, ArrayList winkResults) {
		mContext = c;
		mWinks = winkResults;
	}

	@Override
	public int getCount() {
		return mWinks.size();
	}

	/**
	 * getItem returns null and getItemId returns 0 for every position, so rows are only reachable
	 * through getView.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final User oUser = (User) mWinks.get(position);
		
		RelativeLayout.LayoutParams lp;

		RelativeLayout fView = new RelativeLayout(mContext);
		
		ImageView imageView = new ImageView(mContext);
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(DisplaySize.DPtoPX(50.0F), DisplaySize.DPtoPX(50.0F)));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setPadding(DisplaySize.DPtoPX(3.0F), DisplaySize.DPtoPX(3.0F), 0, DisplaySize.DPtoPX(3.0F));
		// An empty image string falls back to the bundled default avatar instead of loading a
		// remote one.
		if(!oUser.getImage().equals("")){
			PicassoLoader.load_circle(oUser.getImage(), "40", imageView);
		}else{
			imageView.setImageResource(R.drawable.ic_user_image_default);
		}
		fView.addView(imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent myIntent = new Intent(mContext, UserProfileActivity.class);
				// mContext may not be an Activity (the list activity passes the session context),
				// and Android requires NEW_TASK to start an activity from such a context.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				myIntent.putExtra("user_id", oUser.getId());
				mContext.startActivity(myIntent);
			}
		});

		TextView username = new TextView(mContext);
		username.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, DisplaySize.DPtoPX(50.0F)));
		// The 60 dp left padding keeps the text clear of the 50 dp avatar, which shares the same
		// origin in the RelativeLayout.
		username.setPadding(DisplaySize.DPtoPX(60.0F), DisplaySize.DPtoPX(1.0F), DisplaySize.DPtoPX(1.0F), DisplaySize.DPtoPX(1.0F));
		username.setGravity(Gravity.CENTER_VERTICAL);
		username.setTextColor(Color.parseColor("#000000"));
		username.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		username.setText(oUser.getUsername());
		// The user's numeric id becomes the view id so that the verified badge can be placed
		// RIGHT_OF it; a non-numeric id makes parseInt throw.
		username.setId(Integer.parseInt(oUser.getId()));
		fView.addView(username);

		if (oUser.getIs_verified_person().equals("true")) {
			ImageView is_verified = new ImageView(mContext);
			is_verified.setImageResource(R.drawable.icon_verified);
			is_verified.setColorFilter(mContext.getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())), PorterDuff.Mode.SRC_ATOP);

			lp = new RelativeLayout.LayoutParams(DisplaySize.DPtoPX(15.0F), DisplaySize.DPtoPX(15.0F));
			lp.addRule(RelativeLayout.RIGHT_OF, username.getId());
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			fView.addView(is_verified, lp);
		}

		final ImageView btn_follow = new ImageView(mContext);
		btn_follow.setTag(oUser.getId());
		btn_follow.setPadding(DisplaySize.DPtoPX(1.0F), DisplaySize.DPtoPX(1.0F), DisplaySize.DPtoPX(7.0F), DisplaySize.DPtoPX(1.0F));
		// The theme tint is applied first, and a pending request replaces it with grey below.
		btn_follow.setColorFilter(mContext.getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())), PorterDuff.Mode.SRC_ATOP);
		// Status flags are compared as the strings "true" and "false". A pending request takes
		// precedence over the follow state, and tapping it only shows a toast.
		if (oUser.getSent_friend_request().equals("true")) { // friend request pending
			btn_follow.setImageResource(R.drawable.icon_happening_pending_follow_accept);
			btn_follow.setColorFilter(Color.parseColor("#666666"), PorterDuff.Mode.SRC_ATOP);
			btn_follow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {					
					Toast.makeText(Session.currentSession().getContext(), "Your request is pending acceptance", Toast.LENGTH_LONG).show();
				}
			});
		} else {
			if (oUser.getIs_following().equals("false")) {
				btn_follow.setImageResource(R.drawable.btn_add);
			} else {
				btn_follow.setImageResource(R.drawable.icon_happening_ken_follow_accept);
			}
			btn_follow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// The flag is read at tap time, so the action matches the latest state written
					// by the receivers below.
					if (oUser.getIs_following().equals("false")) {
						oUser.follow();

						IntentFilter filter_follow = new IntentFilter();
						filter_follow.addAction("com.milevo.USER_FOLLOW");
						// Each tap registers its own receiver. It ignores broadcasts for other
						// user ids and unregisters itself only on one naming this user, then
						// stores the new state and swaps the icon.
						FollowersAdapter.registerAppReceiver(Session.currentSession().getContext(), new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent intent) {
								Bundle extras = intent.getExtras();
								if (extras != null && oUser.getId().equals(extras.getString("user_id"))) {
									Session.currentSession().getContext().unregisterReceiver(this);
									Log.e("****FOLLOW RECEIVER", "Success: " + extras.get("result"));
									oUser.setIs_following("true");
									btn_follow.setImageResource(R.drawable.icon_happening_ken_follow_accept);
								}
							}
						}, filter_follow);
					} else {
						// Mirrors the follow branch for the unfollow broadcast, restoring the add
						// icon on success.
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
		// The follow button is 30 dp square, pinned to the row's right edge and centred
		// vertically.
		lp = new RelativeLayout.LayoutParams(DisplaySize.DPtoPX(30.0F), DisplaySize.DPtoPX(30.0F));
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		fView.addView(btn_follow, lp);

		return fView;
	}
}
