/*
 * Turns a list of Post objects into square thumbnail tiles for an AdapterView. Each tile shows the
 * post image on a randomly chosen theme background, with optional overlays for expiry time,
 * activity count and video. The constructor stores the context and the list, getCount reports the
 * list size, and getView builds one tile per position. On each call, getView inflates a fresh
 * layout, stores its child views in the shared view fields, and fills them from the post at that
 * position. The context must be an Activity, because getView casts it to get a layout inflater.
 */
package com.milevo.android;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.helpers.PicassoLoader;
import com.milevo.android.helpers.PostActivity;
import com.milevo.android.helpers.PostExpiration;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Post;

import java.util.ArrayList;
import java.util.Random;

public class PostThumbAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * These view fields are reassigned on every getView call, so between calls they point only at
	 * the views of the most recently built tile.
	 */
	private FrameLayout mContainer;
	private ImageView mPostImage;
	private ImageView mExpireCorner;
	private ImageView mActivityImage;
	private ImageView mPlayIcon;
	private TextView mExpireTime;
	private TextView mExpireLabel;
	private TextView mActivityCount;
	/**
	 * The list is untyped, and every access casts the element to Post, so an element of any other
	 * type fails with a ClassCastException.
	 */
	private ArrayList mPosts;
	/**
	 * Holds theme names that are looked up through Theme.getThemeColor. getView picks an index
	 * from 0 to 3, so this list must keep at least four entries.
	 */
	private ArrayList mColors = new ArrayList();
	private Random mRandom = new Random();
	
	// Keeps the context and the posts, and sets up the theme colors
	public PostThumbAdapter(Context c, ArrayList posts) {
		mContext = c;
		mPosts = posts;
		mColors.add("ray");
		mColors.add("nina");
		mColors.add("otto");
		mColors.add("gwen");
	}

	// Total number of things contained within the adapter
	public int getCount() {
		return mPosts.size();
	}

	// Required for structure, not really used in my code.
	public Object getItem(int position) {
		return null;
	}

	// Required for structure, not really used in my code. Can
	// be used to get the id of an item in the adapter for
	// manual control.
	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// Random theme color shown behind the thumbnail
		int mRandomNumber = mRandom.nextInt(4);
		LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();
		// Inflating with a null parent drops the root's XML layout params, which is why the
		// container gets explicit LayoutParams below.
		convertView = layoutInflater.inflate(R.layout.view_post_thumbnail, null);
		mContainer = (FrameLayout) convertView.findViewById(R.id.post_thumb_container);
		mPostImage = (ImageView) convertView.findViewById(R.id.post_thumb_image);
		mExpireCorner = (ImageView) convertView.findViewById(R.id.post_thumb_expires_corner);
		mExpireTime = (TextView) convertView.findViewById(R.id.post_thumb_expires_time);
		mExpireLabel = (TextView) convertView.findViewById(R.id.post_thumb_expires_label);
		mActivityImage = (ImageView) convertView.findViewById(R.id.post_thumb_activity_image);
		mActivityCount = (TextView) convertView.findViewById(R.id.post_thumb_activity_count);
		mPlayIcon = (ImageView) convertView.findViewById(R.id.post_thumb_play);
		// Width and height both use 50 percent of the display width, so the tile is a square whose
		// side is half the screen width.
		mContainer.setLayoutParams(new LinearLayout.LayoutParams(DisplaySize.getPercentageWidth(50), DisplaySize.getPercentageWidth(50)));
		mContainer.setBackgroundColor(mContext.getResources().getColor(Theme.getThemeColor(mColors.get(mRandomNumber).toString())));
		// The counts arrive as strings and are parsed outside any try block, so a non-numeric
		// value throws out of getView. For winks "3", comments "2" and views "10", interactions is
		// 5 and activity_count is 15.
		Integer interactions = Integer.parseInt(((Post) mPosts.get(position)).getWinks()) + Integer.parseInt(((Post) mPosts.get(position)).getComments());
		Integer activity_count = Integer.parseInt(((Post) mPosts.get(position)).getViews()) + interactions;
		mPostImage.setLayoutParams(new FrameLayout.LayoutParams(DisplaySize.getPercentageWidth(50), DisplaySize.getPercentageWidth(50)));
		mPostImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		PicassoLoader.load(((Post) mPosts.get(position)).getImage(), "300", mPostImage);
		if (((Post) mPosts.get(position)).getExpires_in() != null) {
			try {
				// Integer division by 1000 truncates, so an expires_in of "90500" gives 90
				// seconds. A parse failure here is caught below and leaves the expiry overlay as
				// the layout defines it.
				Long expires_second = Long.parseLong(((Post) mPosts.get(position)).getExpires_in()) / 1000L;
				Integer expires_int = expires_second.intValue(); 
				mExpireCorner.setImageResource(PostExpiration.getExpirationColor(mContext, expires_int));
				mExpireCorner.setVisibility(View.VISIBLE);
				mExpireTime.setText(PostExpiration.getExpiration(expires_int));
				mExpireTime.setVisibility(View.VISIBLE);
				mExpireLabel.setText(PostExpiration.getExpirationLabel(expires_int));
				mExpireLabel.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A total of zero skips this block, so the activity overlay is made visible only when
		// there is at least one view, wink or comment.
		if (activity_count.intValue() > 0) {
			try {
				mActivityImage.setImageResource(PostActivity.getActivityIcon(mContext, activity_count.toString()));
				mActivityImage.setVisibility(View.VISIBLE);
				mActivityCount.setText(activity_count.toString());
				mActivityCount.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Any non-empty video string marks the post as a video and shows the play icon over the
		// thumbnail.
		if (((Post) mPosts.get(position)).getVideo().equals("") != true) {
			try {
				mPlayIcon.setImageResource(R.drawable.icon_play);
				mPlayIcon.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

}
