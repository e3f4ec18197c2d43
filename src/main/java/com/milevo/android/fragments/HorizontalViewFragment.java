/*
 * Builds a horizontal strip of square post thumbnails, one per Post in the list given to the
 * two-argument constructor. Each thumbnail gets a background picked at random from four theme
 * colours and the post image. When the data allows, it also gets an expiry corner with time and
 * label, an activity count with icon, and a play icon for video posts. Tapping the image records a
 * view through getPostViews and opens PostDetailActivity with the post. The view fields are reused
 * for every thumbnail, so after the loop they refer to the last one built.
 */
package com.milevo.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milevo.android.PostDetailActivity;
import com.milevo.android.R;
import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.helpers.PicassoLoader;
import com.milevo.android.helpers.PostActivity;
import com.milevo.android.helpers.PostExpiration;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Post;

import java.util.ArrayList;
import java.util.Random;

public class HorizontalViewFragment extends Fragment {

    /**
     * Reassigned on every pass of the loop; the click handlers capture thisPost instead, so they
     * do not depend on these fields.
     */
    private ImageView mPostImage;
    private LinearLayout mViewContainer;
    private FrameLayout mContainer;
    private ImageView mExpireCorner;
    private TextView mExpireTime;
    private TextView mExpireLabel;
    private ImageView mActivityImage;
    private TextView mActivityCount;
    private ImageView mPlayIcon;

    private final Object mDiskCacheLock = new Object();

    ArrayList mPosts;
    Integer gravity;
    /**
     * Keys passed to Theme.getThemeColor. The list is filled only by the two-argument constructor
     * and indexed by mRandom.nextInt(4), which yields 0 to 3 for its four entries.
     */
    private ArrayList mColors = new ArrayList();
    private java.util.Random mRandom = new java.util.Random();

    /**
     * With an empty list the loop in onCreateView runs zero times, so the strip shows no
     * thumbnails.
     */
    public HorizontalViewFragment() {
        mPosts = new ArrayList();
        gravity = 0;
    }

    public HorizontalViewFragment(ArrayList posts, Integer gravity) {
        this.mPosts = posts;
        this.gravity = gravity;

        mColors.add("ken");
        mColors.add("becky");
        mColors.add("al");
        mColors.add("cindy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.horizontal_images, container, false);

        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplaySize.getPercentageHeight(22), gravity));
        LinearLayout horizontal_container = (LinearLayout) rootView.findViewById(R.id.horizontal_container);

        int arrSize = mPosts.size();

        for (int i = 0; i < arrSize; i++) {
            // Counts arrive as strings and are parsed outside any try block, so each must be a
            // valid integer; views "5", winks "2" and comments "1" give an activity_count of 8.
            final Post thisPost = (Post) mPosts.get(i);

            // winks + comments
            int winksAndComments = Integer.parseInt(thisPost.getWinks()) + Integer.parseInt(thisPost.getComments());
            // "views + winks + comments = activity_count"
            Integer activity_count = Integer.parseInt(thisPost.getViews()) + winksAndComments;

            // inflate the view
            View postView = inflater.inflate(R.layout.view_post_thumbnail, container, false);

            // Setup the view and options for the expire_time,  post_image, and activity
            mViewContainer = (LinearLayout) postView.findViewById(R.id.post_thumb_view);
            mContainer = (FrameLayout) postView.findViewById(R.id.post_thumb_container);

            mPostImage = (ImageView) postView.findViewById(R.id.post_thumb_image);
            mExpireCorner = (ImageView) postView.findViewById(R.id.post_thumb_expires_corner);
            mExpireTime = (TextView) postView.findViewById(R.id.post_thumb_expires_time);
            mExpireLabel = (TextView) postView.findViewById(R.id.post_thumb_expires_label);
            mActivityImage = (ImageView) postView.findViewById(R.id.post_thumb_activity_image);
            mActivityCount = (TextView) postView.findViewById(R.id.post_thumb_activity_count);
            mPlayIcon = (ImageView) postView.findViewById(R.id.post_thumb_play);

            int index = mRandom.nextInt(4);

            // Each thumbnail is a square one third of the screen width per side, so three
            // thumbnails span the screen.
            mContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    DisplaySize.getPercentageWidth(33),
                    DisplaySize.getPercentageWidth(33)));

            mContainer.setBackgroundColor(getActivity().getResources().getColor(Theme.getThemeColor(mColors.get(index).toString())));

            mPostImage.setLayoutParams(new FrameLayout.LayoutParams(
                    DisplaySize.getPercentageWidth(33),
                    DisplaySize.getPercentageWidth(33)));
            mPostImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Started from the fragment's activity, so no new-task flag is set here, unlike the
            // receivers in HappeningFragment.
            mPostImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // update the views number
                    thisPost.getPostViews();

                    Intent i = new Intent(getActivity(), PostDetailActivity.class);
                    i.putExtra("post", thisPost);
                    getActivity().startActivity(i);

                }
            });
            // The image is requested at size "300" and cropped to the square by CENTER_CROP.
            PicassoLoader.load(
                    thisPost.getImage(),
                    "300",
                    mPostImage
            );

            // expires_in is in milliseconds and is cut to whole seconds, so "90500" becomes 90. A
            // value that does not parse is caught before any expiry view is touched.
            if (thisPost.getExpires_in() != null) {
                try {
                    // the milliseconds until this post expires
                    Long millis = Long.parseLong(thisPost.getExpires_in());
                    Integer secs = (int) (millis / 1000);
                    // get the color and apply it
                    mExpireCorner.setImageResource(PostExpiration.getExpirationColor(getActivity(), secs));
                    mExpireCorner.setVisibility(View.VISIBLE);
                    mExpireTime.setText(PostExpiration.getExpiration(secs));
                    mExpireTime.setVisibility(View.VISIBLE);
                    mExpireLabel.setText(PostExpiration.getExpirationLabel(secs));
                    mExpireLabel.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The activity views appear only when the sum is positive; PostActivity chooses the
            // icon from the count as text.
            if (activity_count > 0) {
                try {

                    mActivityImage.setImageResource(PostActivity.getActivityIcon(getActivity(), activity_count.toString()));
                    mActivityImage.setVisibility(View.VISIBLE);
                    mActivityCount.setText(activity_count.toString());
                    mActivityCount.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Any non-empty video string marks a video post and shows the play icon.
            if (!thisPost.getVideo().equals("")) {
                try {
                    mPlayIcon.setImageResource(R.drawable.icon_play);
                    mPlayIcon.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only the post_thumb_view found in the inflated layout is appended to the strip.
            horizontal_container.addView(mViewContainer);

        } //end: for loop

        return rootView;
    }
}
