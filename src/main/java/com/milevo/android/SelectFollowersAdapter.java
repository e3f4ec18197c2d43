package com.milevo.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import com.milevo.android.models.User;

import java.util.ArrayList;

/**
 * Shows followers as checkable rows and filters them by username.
 */
public class SelectFollowersAdapter extends BaseAdapter implements Filterable {

	// Followers shown in the list and the unfiltered original
	ArrayList mFollowers;
	ArrayList orig;
	private Context mContext;

	private LinearLayout fView;

	public SelectFollowersAdapter(Context c, ArrayList followerResults) {
		mContext = c;
		mFollowers = followerResults;
		// Both fields start as the same list; filtering only reassigns mFollowers, so orig keeps
		// every follower for the next query.
		orig = followerResults;

	}

	@Override
	public int getCount() {
		return mFollowers.size();

	}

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

		// A new row view is built on every call; convertView is not reused.
		User oUser = (User) mFollowers.get(position);

		CheckedTextView check_view = new CheckedTextView(mContext);
		check_view.setText(oUser.getUsername());

		check_view.setCheckMarkDrawable(R.drawable.checkbox);
		check_view.setTextColor(Color.parseColor("#333333"));
		check_view.setTextSize(16f);
		check_view.setGravity(Gravity.CENTER_VERTICAL);
		check_view.setPadding(10, 0, 0, 0);

		return check_view;
	}
	
	@Override
	public Filter getFilter() // performs the filtering of the search query
	{
		return new Filter()
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				// Matching is a case-insensitive substring test, so "Ann" matches "joanne". An
				// empty query restores the full list.
				String s = constraint.toString().toLowerCase();
				FilterResults result = new FilterResults();
				if (s != null && s.length() > 0) {
					ArrayList founded = new ArrayList();
					for (Object user : orig) {
						if (((User) user).getUsername().toLowerCase().contains(s))
						{
							founded.add(user);
						}
					}

					// set the result for return
					result.values = founded;
					result.count = founded.size();

				} else {
					// default to the full following list
					result.values = orig;
					result.count = orig.size();
				}

				return result;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results)
			{
				// refresh the list with filtered data
				mFollowers = (ArrayList) results.values;
				// Reassigning mFollowers changes getCount and the positions the activity reads
				// checked users from.
				notifyDataSetChanged();
			}

		};
	}
}
