/*
 * Shows a single-choice dialog between two audience options and reports each tap to
 * SettingsActivity.onPositiveClick under "share_with", with the chosen label. The starting choice
 * comes from the "position" argument. The inner adapter keeps the current index and draws the
 * radio image for it. The click handler moves that image from the old row to the tapped one before
 * reporting, so there is no separate save step.
 */
package com.milevo.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.milevo.android.R;
import com.milevo.android.SettingsActivity;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Session;

import java.util.ArrayList;

public class SettingsShareWithDialogFragment extends DialogFragment {
	public SettingsDialogShareWithAdapter adapter;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = this.getArguments();
		// Index into the adapter's choices: 0 selects "The World" and 1 selects "My Followers
		// Only".
		int position = bundle.getInt("position");

		AlertDialog.Builder b = new AlertDialog.Builder(this.getActivity());
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.settings_dialog_share_with,
				null);

		b.setView(v);

		TextView back = (TextView) v.findViewById(R.id.settings_back);
		// The text takes the theme color chosen by the current session's Backpeddler value.
		back.setTextColor(getResources().getColor(
				Theme.getThemeColor(Session.currentSession().getBackpeddler())));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((SettingsActivity) SettingsShareWithDialogFragment.this
						.getActivity()).getDialog().dismiss();
			}

		});

		ListView share_list = (ListView) v
				.findViewById(R.id.ListView_share_with);

		adapter = new SettingsDialogShareWithAdapter(Session.currentSession()
				.getContext(), position);
		share_list.setAdapter(adapter);
		// Every tap moves the selection and reports it to the activity at once, even when the
		// tapped row was already selected.
		share_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Reassigns the field from the list's adapter, which is the same object
						// that was set on the list above.
						adapter = (SettingsDialogShareWithAdapter) parent
								.getAdapter();

						int selectedIndex = ((SettingsDialogShareWithAdapter) parent
								.getAdapter()).getPosition();

						// Just changing the image resource from the old
						// selection, if its row is on screen; the children are
						// the visible rows only, and a row scrolled in later is
						// drawn from the adapter
						ImageView radioButton;
						// Converts an adapter index to a child index, e.g. old index 1 with the
						// first visible position 0 gives child 1; getChildAt returns null when
						// that row is off screen.
						View oldRow = parent.getChildAt(selectedIndex
								- parent.getFirstVisiblePosition());
						if (oldRow != null) {
							radioButton = (ImageView) oldRow
									.findViewById(R.id.radio_img);
							radioButton
									.setImageResource(R.drawable.settings_dialog_deselected);
						}

						// Update the new selected position
						((SettingsDialogShareWithAdapter) parent.getAdapter())
								.setPosition(position);

						// Just changing the image resource
						radioButton = (ImageView) view
								.findViewById(R.id.radio_img);
						radioButton
								.setImageResource(R.drawable.settings_dialog_selected);

						((SettingsActivity) SettingsShareWithDialogFragment.this
								.getActivity()).onPositiveClick(
								"share_with",
								((SettingsDialogShareWithAdapter) parent
										.getAdapter()).getSelected());
					}
				});

		return b.create();
	}

	/**
	 * Holds the two fixed labels and the index of the selected one, which starts from the dialog
	 * argument and changes on each tap.
	 */
	private class SettingsDialogShareWithAdapter extends BaseAdapter {
		private Context mContext;
		private int mPosition;
		private ArrayList<String> mChoices = new ArrayList<String>();

		public SettingsDialogShareWithAdapter(Context c, int position) {
			mContext = c;
			mPosition = position;
			mChoices.add("The World");
			mChoices.add("My Followers Only");
		}

		public void setPosition(int position) {
			mPosition = position;
		}

		public int getPosition() {
			return mPosition;
		}

		public int getCount() {
			return mChoices.size();
		}

		public String getItem(int position) {
			return mChoices.get(position);
		}

		public long getItemId(int position) {
			return mPosition;
		}

		/**
		 * Label at the selected index, e.g. index 1 gives "My Followers Only".
		 */
		public String getSelected() {
			return getItem(mPosition);
		}

		/**
		 * Inflates a new row on each call. Every row's background takes the current theme color,
		 * and only the row at the selected index gets the selected image.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) Session.currentSession()
					.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(R.layout.settings_dialog_share_with_item, null);
			TextView tv = (TextView) v.findViewById(R.id.share_with);
			tv.setText(getItem(position));

			LinearLayout item_row = (LinearLayout) v
					.findViewById(R.id.share_with_row);
			item_row.setBackgroundColor(getResources().getColor(
					Theme.getThemeColor(Session.currentSession()
							.getBackpeddler())));

			if (mPosition == position) {
				ImageView radioButton = (ImageView) v
						.findViewById(R.id.radio_img);
				radioButton
						.setImageResource(R.drawable.settings_dialog_selected);
			}

			return v;
		}
	}
}
