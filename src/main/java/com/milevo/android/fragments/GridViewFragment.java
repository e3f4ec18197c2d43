/*
 * Shows posts as thumbnails in a GridView backed by PostThumbAdapter and sizes the host container
 * to a share of the display height. The constructor also stores the posts, gravity and height in
 * the fragment's arguments, and onCreateView reads them back from there. Tapping a thumbnail
 * starts PostDetailActivity with the Post at that position. A pull-to-refresh touch listener
 * tracks drags at the top the same way as in GridLayoutFragment, but on release it only hides the
 * title.
 */
package com.milevo.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.milevo.android.PostDetailActivity;
import com.milevo.android.PostThumbAdapter;
import com.milevo.android.PostsActivity;
import com.milevo.android.R;
import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.models.Post;

import java.util.ArrayList;

public class GridViewFragment extends Fragment {
    BaseAdapter mAdapter;
    ArrayList mPosts = new ArrayList();
    Integer gravity;
    Integer height;
    private Boolean refreshing = false;
    private Integer pullCount = 0;

    /**
     * posts must hold Post objects; the same list backs the adapter and is read by position on
     * click.
     */
    public GridViewFragment(ArrayList posts, Integer g, Integer h)
    {
        this.mPosts = posts;
        this.gravity = g;
        this.height = h;
        // Kept in the arguments too: the system hands them back when it recreates the fragment
        // through the no-argument constructor, e.g. after a rotation.
        Bundle args = new Bundle();
        // The list goes in whole through putSerializable, so recreation needs the list and its
        // posts to serialize.
        args.putSerializable("posts", posts);
        args.putInt("gravity", g);
        args.putInt("height", h);
        setArguments(args);
    }

    public GridViewFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.grid_view, container, false);
        if (getArguments() != null) {
            // The arguments override the constructor fields. Without arguments, gravity and height
            // stay null, so unboxing them below throws, and the catch returns the bare layout.
            mPosts = (ArrayList) getArguments().getSerializable("posts");
            gravity = getArguments().getInt("gravity");
            height = getArguments().getInt("height");
        }
        // Any setup failure is printed, and the inflated layout is still returned, possibly
        // without an adapter.
        try {
            container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplaySize.getPercentageHeight(height), this.gravity));

            GridView gridview = (GridView) rootView.findViewById(R.id.grid_container);
            gridview.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                // Only logs scroll positions; it does not page or load more posts.
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    Log.e("GridView", "firstVisibleItem" + firstVisibleItem + "\nLastVisibleItem" + totalItemCount);
                }
            });

            // The adapter gets the same list that the click handler below indexes into.
            mAdapter = new PostThumbAdapter(getActivity(), mPosts);
            gridview.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();


            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // position indexes mPosts directly, so the adapter must show items in
                    // mPosts order.
                    Post thisPost = (Post) mPosts.get(position);
                    Intent postDetail = new Intent(getActivity(), PostDetailActivity.class);
                    postDetail.putExtra("post", thisPost);
                    getActivity().startActivity(postDetail);
                }
            });

        } catch(Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Unlike the GridLayoutFragment version, an armed release here hides the title but calls no
     * feed reload.
     */
    class RefreshTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            GridView scroll = (GridView) v;
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Perform Event
                    try {
                        if(refreshing) {
                            ((PostsActivity) getActivity()).mTitleTop.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {}
                    // Reset
                    pullCount = 0;
                    refreshing = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.e("***SCROLL","Scroll Y: " + scroll.getScrollY());
                    Log.e("***SCROLL","Scroll X: " + scroll.getTop());
                    // Pulls count only while scrollY is 0, and three or more show "Release to
                    // refresh..." and arm the release.
                    if (scroll.getScrollY() == 0) {
                        pullCount++;
                        if (pullCount >= 3) {
                            try {
                                ((PostsActivity) getActivity()).mTitleTop.setText("Release to refresh...");
                                ((PostsActivity) getActivity()).mTitleTop.setVisibility(View.VISIBLE);
                                refreshing = true;
                            } catch (Exception e) {
                            }
                        }
                    }
                    break;
            }
            // Returning false leaves the event to the GridView's own handling.
            return false;
        }
    }
}
