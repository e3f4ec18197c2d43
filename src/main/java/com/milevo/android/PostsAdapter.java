/*
 * Builds the grid cells for a list of posts. List entries that are already Views are returned
 * unchanged, and Post entries become a square checkable frame holding the post image, plus a
 * centered logo when the post's expires_in is "0". Each cell keeps its post id, and checking or
 * unchecking it adds or removes that id in the adapter's shared selection list, then hands the
 * whole list to the DataTransferInterface.
 */
package com.milevo.android;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.helpers.PicassoLoader;
import com.milevo.android.models.Post;
import com.milevo.android.utils.DataTransferInterface;

import java.util.ArrayList;
import java.util.Collections;

public class PostsAdapter extends BaseAdapter {
	private Context mContext;

	ArrayList mPosts;
	/**
	 * Holds post id strings, each at most once, shared by every cell this adapter creates; a newly
	 * created cell starts unchecked whatever this list holds.
	 */
	public ArrayList mData_posts_Selected = new ArrayList();

	DataTransferInterface dtInterface;

	// Disk cache size in bytes
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10;

	// Constructor
	public PostsAdapter(Context c, ArrayList posts, DataTransferInterface dtInterface) {
		mContext = c;
		mPosts = posts;

		this.dtInterface = dtInterface;
	}

	public int getCount() {
		return mPosts.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	// Create a view for each image added
	public View getView(int position, View convertView, ViewGroup parent) {
		View cView;

		// Items that are already views are returned as they are
		if (mPosts.get(position) instanceof View) {
			cView = (View) mPosts.get(position);
		} else {
			// Any entry that is not a View is cast to Post, so a list of another type throws
			// ClassCastException here.
			Post thisPost = (Post) mPosts.get(position);

			// get post_id
			final String post_id = thisPost.getId();

			// Create a view & add the gridview item to it

			ImageView imageView = new ImageView(mContext);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(
					DisplaySize.getPercentageWidth(33),
					DisplaySize.getPercentageWidth(33)));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(5, 5, 5, 5);
			PicassoLoader.load(thisPost.getImage(), "300", imageView);
			cView = new CheckableLayout(mContext, post_id);
			// The cell uses AbsListView.LayoutParams because its parent is the list view, while
			// the image uses FrameLayout.LayoutParams because its parent is this cell.
			cView.setLayoutParams(new AbsListView.LayoutParams(
					DisplaySize.getPercentageWidth(33),
					DisplaySize.getPercentageWidth(33)));
			cView.setTag(post_id);
			((FrameLayout) cView).addView(imageView);
			
			// The null check comes first so posts with no expires_in value get no logo instead of
			// throwing.
			if (thisPost.getExpires_in() != null && thisPost.getExpires_in().equals("0"))
			{
				ImageView logo = new ImageView(mContext);
				logo.setLayoutParams(new FrameLayout.LayoutParams(
						DisplaySize.getPercentageWidth(25),
						DisplaySize.getPercentageWidth(25), Gravity.CENTER));
				logo.setImageResource(R.drawable.milevo_logo_small);
				((FrameLayout) cView).addView(logo);
			}
		}

		return cView;
	}

	/**
	 * An inner, non-static class, so each cell writes to the enclosing adapter's selection list
	 * and interface.
	 */
	public class CheckableLayout extends FrameLayout implements Checkable {

		private boolean mChecked;
		private String post_id;

		public CheckableLayout(Context context, String p_id) {
			super(context);
			post_id = p_id;
		}

		public void setChecked(boolean checked) {
			mChecked = checked;
			setBackgroundDrawable(checked ? getResources().getDrawable(
					R.drawable.grid_selected_border)
					: null);
			if (checked) {
				// add to array
				int count = Collections.frequency(mData_posts_Selected, post_id);
				if (count == 0) {
					mData_posts_Selected.add(post_id);
					System.out.println("Selected List: "
							+ mData_posts_Selected);
					dtInterface.setValues(mData_posts_Selected);
				}
			} else {
				// remove from array
				for (int i = (mData_posts_Selected.size() - 1); i >= 0; i--) {
					if (mData_posts_Selected.get(i).equals(post_id)) {
						System.out.println("Value: " + post_id);
						mData_posts_Selected.remove(mData_posts_Selected
								.get(i));
					}
				}

				System.out.println("Selected List: " + mData_posts_Selected);
				dtInterface.setValues(mData_posts_Selected);				
			}
		}

		public boolean isChecked() {
			return mChecked;
		}

		public void toggle() {
			setChecked(!mChecked);
		}

	}

}
