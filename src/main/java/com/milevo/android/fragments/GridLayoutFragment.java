/*
 * Builds a three-column grid of post thumbnails inside a ScrollView, where each cell is a
 * FrameLayout that stacks the image with optional expiry, activity-count and play-icon overlays.
 * onCreateView sizes the host container to a share of the display height, adds one cell per post
 * in list order, then pads the last row with empty cells. Clicking a cell inserts a full-width
 * detail view after that cell's row, and openIndex and curOpen track where it sits; clicking the
 * same cell again closes it. A touch listener on the scroll view counts drags made at the top and,
 * on release, calls getWorldFeed on the hosting PostsActivity.
 */
package com.milevo.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.milevo.android.PostsActivity;
import com.milevo.android.R;
import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.helpers.PicassoLoader;
import com.milevo.android.helpers.PostActivity;
import com.milevo.android.helpers.PostExpiration;
import com.milevo.android.models.Post;
import com.milevo.android.views.PostQuickView;

import java.util.ArrayList;

public class GridLayoutFragment extends Fragment {
    private ScrollView mGridScroll;
    private ViewTreeObserver mObserver;
	BaseAdapter mAdapter;
    ArrayList mPosts = new ArrayList();
    private final Object mDiskCacheLock = new Object();
    private GridLayout mGridContainer;
    /**
     * Child index in mGridContainer where the detail view sits, or null when none is shown.
     */
    private Integer openIndex = null;
    /**
     * Child index of the cell whose detail view is open, or -1 when none is open.
     */
    private Integer curOpen = -1;
    /**
     * Set during a drag at the top and read on release by RefreshTouchListener.
     */
    private Boolean refreshing = false;
    private Integer pullCount = 0;
    private ViewGroup mContainer;
    /**
     * With the no-argument constructor, gravity and height stay 0 and mPosts stays the empty list
     * above.
     */
    Integer gravity = 0;
    Integer height = 0;

	public GridLayoutFragment()
	{
		
	}
	
	/**
	 * posts must hold Post objects; every read below casts to Post.
	 */
	public GridLayoutFragment(ArrayList posts, Integer g, Integer h) {
		// Only fields are set here; unlike GridViewFragment, nothing goes into the fragment's
		// arguments.
		this.mPosts = posts;
        this.gravity = g;
        this.height = h;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.grid_images, container, false);
        mContainer = container;
        // The host container spans full width, and height is the percentage of display height
        // passed to DisplaySize.
        mContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplaySize.getPercentageHeight(height), this.gravity));
        // Bind Objects to UI

        mGridScroll = (ScrollView) rootView.findViewById(R.id.gridScrollView);
        // The listener returns false, so the ScrollView still scrolls normally while pulls are
        // counted.
        mGridScroll.setOnTouchListener(new RefreshTouchListener());
        mGridContainer = (GridLayout) rootView.findViewById(R.id.grid_container);
        mGridContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        int arrSize = mPosts.size();
        // Number of empty cells needed to complete the last row, e.g. 7 posts give 7 % 3 = 1 and
        // fill = 2. A full last row gives fill = 3, which the check after the loop skips.
        int fill = 3 - (arrSize % 3);

        Log.d("****GRID VIEW", "Size: " + arrSize + " Remainder: " + fill);

        for (int i = 0; i < arrSize; i++) {
            // Counts arrive as strings, and parseInt is outside any try here, so a non-numeric
            // value throws out of onCreateView.
            Integer c = Integer.parseInt(((Post) mPosts.get(i)).getWinks()) + Integer.parseInt(((Post) mPosts.get(i)).getComments());
            // Total activity is views + winks + comments, e.g. 10 + 2 + 1 = 13.
            final Integer activity_count = Integer.parseInt(((Post) mPosts.get(i)).getViews()) + c ;
            FrameLayout gView = new FrameLayout(getActivity());
            GridLayout.LayoutParams param = new GridLayout.LayoutParams();

            // Cells are square, a third of the display width on each side, which fits three per
            // row.
            param.height = DisplaySize.getPercentageWidth(33);
            param.width = DisplaySize.getPercentageWidth(33);
            param.setMargins(8,8,0,0);
            param.setGravity(Gravity.RIGHT | Gravity.TOP);

            gView.setLayoutParams(param);
            // The Post is kept on the cell so the click listener can read it back with getTag.
            gView.setTag(mPosts.get(i));

            ImageView img = new ImageView(getActivity());
            img.setLayoutParams(new FrameLayout.LayoutParams(DisplaySize.getPercentageWidth(33),DisplaySize.getPercentageWidth(33)));
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);

            PicassoLoader.load(((Post) mPosts.get(i)).getImage(), "300", img);
            gView.addView(img);

            // Build expiration
            if (((Post) mPosts.get(i)).getExpires_in() != null) {
                try{
                    // Build base image for expiration
                    Integer secs = (int) (Long.parseLong(((Post) mPosts.get(i)).getExpires_in()) / 1000);
                    ImageView corner_img = new ImageView(getActivity());
                    // A 60dp badge sits in the top-right corner, and getExpirationColor picks its
                    // drawable from the seconds left.
                    corner_img.setLayoutParams(new FrameLayout.LayoutParams(DisplaySize.DPtoPX(60), DisplaySize.DPtoPX(60), Gravity.RIGHT | Gravity.TOP));
                    corner_img.setImageResource(PostExpiration.getExpirationColor(getActivity(), secs));

                    // Build expiration number
                    TextView expires = new TextView(getActivity());
                    // The number and the label share the corner. The number fills the top 22dp,
                    // and the label's 22dp top padding places its text just below.
                    expires.setLayoutParams(new FrameLayout.LayoutParams(DisplaySize.DPtoPX(25), DisplaySize.DPtoPX(22), Gravity.RIGHT | Gravity.CLIP_HORIZONTAL));
                    expires.setPadding(0, DisplaySize.DPtoPX(1), DisplaySize.DPtoPX(1), 0);
                    expires.setTextColor(Color.parseColor("#FFFFFF"));
                    expires.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                    expires.setText(PostExpiration.getExpiration(secs));

                    // Build expiration label
                    TextView expires_label = new TextView(getActivity());
                    expires_label.setLayoutParams(new FrameLayout.LayoutParams(DisplaySize.DPtoPX(25), DisplaySize.DPtoPX(40), Gravity.RIGHT | Gravity.CLIP_HORIZONTAL));
                    expires_label.setPadding(0, DisplaySize.DPtoPX(22), DisplaySize.DPtoPX(1), 0);
                    expires_label.setTextColor(Color.parseColor("#FFFFFF"));
                    expires_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
                    expires_label.setText(PostExpiration.getExpirationLabel(secs));

                    // Add expiration object to grid
                    gView.addView(corner_img);
                    gView.addView(expires);
                    gView.addView(expires_label);

                } catch(Exception e) {
                    e.printStackTrace();
                }
            } // End Expiration

            // Add Corner Activity to Grid (if activity is non-zero)
            if(activity_count > 0) {
                try {
                    ImageView activity_img = new ImageView(getActivity());
                    // The activity icon and its count share the bottom-right 35dp corner, with the
                    // count drawn over the icon.
                    activity_img.setLayoutParams(new FrameLayout.LayoutParams(DisplaySize.DPtoPX(35),DisplaySize.DPtoPX(35),Gravity.RIGHT | Gravity.BOTTOM));
                    activity_img.setPadding(0,0,0,DisplaySize.DPtoPX(1));
                    activity_img.setImageResource(PostActivity.getActivityIcon(getActivity(),activity_count.toString()));

                    TextView activity = new TextView(getActivity());
                    activity.setLayoutParams(new FrameLayout.LayoutParams(DisplaySize.DPtoPX(35),DisplaySize.DPtoPX(17),Gravity.RIGHT | Gravity.BOTTOM));
                    activity.setPadding(0,0,0,DisplaySize.DPtoPX(6));
                    activity.setTextColor(Color.parseColor("#FFFFFF"));
                    activity.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
                    activity.setGravity(Gravity.CENTER);
                    activity.setText(activity_count.toString());

                    gView.addView(activity_img);
                    gView.addView(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Add play icon for video posts
            if(!((Post) mPosts.get(i)).getVideo().equals("")) {
                try {
                    ImageView play_img = new ImageView(getActivity());
                    play_img.setLayoutParams(new FrameLayout.LayoutParams(DisplaySize.DPtoPX(40),DisplaySize.DPtoPX(40),Gravity.CENTER));
                    play_img.setAlpha(0.50f);
                    play_img.setImageResource(R.drawable.icon_play);
                    gView.addView(play_img);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cells are appended in post order, so child index i matches post i until a detail
            // view is inserted.
            mGridContainer.addView(gView);

            gView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Hide open post
                    if(openIndex != null) {
                        // The open detail view is removed first so that later children shift back
                        // and indexOfChild(v) below ignores it.
                        mGridContainer.removeViewAt(openIndex);
                    }

                    // Detect which post was clicked
                    if(curOpen != mGridContainer.indexOfChild(v)) {
                        // Get position to place post under.
                        openIndex = (Math.abs(mGridContainer.indexOfChild(v)/3) + 1) * 3;

                        // Build Post Detail
                        PostQuickView post_detail = new PostQuickView(getActivity(), ((Post) v.getTag()).getId(), (Post) v.getTag());
                        View detailView = post_detail.loadPostDetail();
                        GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                        // The detail view is full display width, half as tall, and spans all three
                        // columns from column 0.
                        param.height = DisplaySize.getPercentageWidth(100)/2;
                        param.width = DisplaySize.getPercentageWidth(100);
                        param.rightMargin = 5;
                        param.topMargin = 5;
                        param.setGravity(Gravity.CENTER);
                        param.columnSpec = GridLayout.spec(0,3);
                        detailView.setLayoutParams(param);

                        mGridContainer.addView(detailView,openIndex);
                        // The detail view goes after v's row, so v keeps the index it had before
                        // insertion.
                        curOpen = mGridContainer.indexOfChild(v);
                    } else {
                        // Clicking the cell whose detail is open only resets state, since that
                        // detail view was already removed above.
                        curOpen = -1;
                        openIndex = null;
                    }
                }
            });
        } // End Grid Loop

        // Pad the last row with empty cells so it is always complete.
        if(fill < 3)
        { // Should add ghost fills
            // The ghost cells keep openIndex within the child count. With 7 posts and no ghosts,
            // clicking cell 6 would give openIndex 9 with only 7 children; with two ghosts, 9
            // equals the child count.
            for(int i = 0; i< fill;i++) {
                FrameLayout gView = new FrameLayout(getActivity());
                GridLayout.LayoutParams param = new GridLayout.LayoutParams();

                param.height = DisplaySize.getPercentageWidth(33);
                param.width = DisplaySize.getPercentageWidth(33);
                param.setMargins(8,8,0,0);
                param.setGravity(Gravity.RIGHT | Gravity.TOP);

                gView.setLayoutParams(param);
                mGridContainer.addView(gView);
            } // Stop ghost loop
        } // Finished loading ghost image views
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("****GRID VIEW", "View Destroyed");
    }

    /**
     * Implements pull-to-refresh on the ScrollView. Three or more move events while at scroll
     * position 0 arm a refresh, and the next ACTION_UP calls getWorldFeed("0","15"). Failures from
     * the PostsActivity casts are swallowed.
     */
    class RefreshTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ScrollView scroll = (ScrollView) v;
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Perform Event
                    try {
                        // Every ACTION_UP resets the counter, whether or not a refresh was armed.
                        if(refreshing) {
                            ((PostsActivity) getActivity()).mTitleTop.setVisibility(View.INVISIBLE);
                            ((PostsActivity) getActivity()).getWorldFeed("0","15");
                        }
                    } catch (Exception e) {}
                    // Reset
                    pullCount = 0;
                    refreshing = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // pullCount only grows during a gesture, so moves at the top add up even if
                    // the view scrolls away and back before release.
                    if (scroll.getScrollY() == 0) {
                        pullCount++;
                        if (pullCount >= 3) {
                            try{
                                ((PostsActivity) getActivity()).mTitleTop.setText("Release to refresh...");
                                ((PostsActivity) getActivity()).mTitleTop.setVisibility(View.VISIBLE);
                                refreshing = true;
                            } catch(Exception e) {}
                        }
                    }
                    break;
            }
            // Returning false leaves the event to the ScrollView's own scrolling.
            return false;
        }
    }
}
