/*
 * Shows a dialog listing the theme names from the BackPeddlers array, each beside the entry at the
 * same index in the colors array. Each tap is reported to SettingsActivity.onPositiveClick under
 * "theme" with the tapped name. The "backpeddler" argument picks the starting row by a
 * case-insensitive match. The inner adapter keeps the selected index and builds each row's image,
 * background and texts from the theme name. The click handler moves the radio image from the old
 * row to the tapped one before reporting.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milevo.android.R;
import com.milevo.android.SettingsActivity;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Session;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsThemeDialogFragment extends DialogFragment {
	public SettingsDialogThemeAdapter adapter;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = this.getArguments();
		// Must be non-null, since it is lowercased for the match below.
		String backpeddler = bundle.getString("backpeddler");

		AlertDialog.Builder b = new AlertDialog.Builder(this.getActivity());
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.settings_dialog_theme, null);

		b.setView(v);

		String[] tArray = getResources().getStringArray(R.array.BackPeddlers);
		ArrayList<String> tArrayList = new ArrayList<String>(
				Arrays.asList(tArray));

		// Read in parallel with the names: entry i is the color text shown for theme i, so this
		// array needs an entry for every theme, in the same order.
		String[] cArray = getResources().getStringArray(
				R.array.BackPeddlers_colors);
		ArrayList<String> cArrayList = new ArrayList<String>(
				Arrays.asList(cArray));

		// The last case-insensitive match wins, and no match leaves position 0, the first theme;
		// e.g. the argument "B" against names {"a", "b"} gives 1.
		int position = 0;
		int ndx = 0;
		for (String val : tArray) {
			if (val.toLowerCase().equals(backpeddler.toLowerCase()))
				position = ndx;
			ndx++;
		}

		ListView theme_list = (ListView) v.findViewById(R.id.ListView_theme);

		adapter = new SettingsDialogThemeAdapter(Session.currentSession()
				.getContext(), tArrayList, cArrayList, position);
		theme_list.setAdapter(adapter);
		theme_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// Every tap moves the selection and reports the tapped theme name at once,
					// with no separate save step.
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						int selectedIndex = ((SettingsDialogThemeAdapter) parent
								.getAdapter()).getSelectedIndex();

						// Just changing the image resource from the old
						// selection, if its row is on screen; the children are
						// the visible rows only, and a row scrolled in later is
						// drawn from the adapter
						ImageView radioButton;
						// Converts an adapter index to a child index, e.g. old index 5 with the
						// first visible position 3 gives child 2; getChildAt returns null when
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
						((SettingsDialogThemeAdapter) parent.getAdapter())
								.setSelectedIndex(position);

						// Just changing the image resource
						radioButton = (ImageView) view
								.findViewById(R.id.radio_img);
						radioButton
								.setImageResource(R.drawable.settings_dialog_selected);

						((SettingsActivity) SettingsThemeDialogFragment.this
								.getActivity()).onPositiveClick("theme",
								((SettingsDialogThemeAdapter) parent
										.getAdapter()).getSelectedTheme());

					}
				});

		TextView back = (TextView) v.findViewById(R.id.settings_back);
		back.setTextColor(getResources().getColor(
				Theme.getThemeColor(Session.currentSession().getBackpeddler())));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((SettingsActivity) SettingsThemeDialogFragment.this
						.getActivity()).getDialog().dismiss();
			}

		});

		return b.create();
	}

	/**
	 * Keeps the theme names, their color strings and the selected index; both lists are raw, so
	 * each read casts its entry to String.
	 */
	private class SettingsDialogThemeAdapter extends BaseAdapter {
		private ArrayList mThemes;
		private ArrayList mColorStrings;
		private int mSelectedIndex;

		public SettingsDialogThemeAdapter(Context c, ArrayList Themes,
				ArrayList ColorStrings, int selectedIndex) {
			mThemes = Themes;
			mColorStrings = ColorStrings;
			mSelectedIndex = selectedIndex;
		}

		public int getCount() {
			return mThemes.size();
		}

		public String getItem(int position) {
			return (String) mThemes.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public void setSelectedIndex(int position) {
			mSelectedIndex = position;
		}

		public int getSelectedIndex() {
			return mSelectedIndex;
		}

		public String getSelectedTheme() {
			return getItem(mSelectedIndex);
		}

		/**
		 * Color string at the selected index, taken from the list that runs parallel to the names.
		 */
		public String getSelectThemeColor() {
			return (String) mColorStrings.get(mSelectedIndex);
		}

		/**
		 * Inflates a new row on each call without reusing convertView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) Session.currentSession()
					.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(R.layout.settings_dialog_theme_item, null);

			// The drawable name uses the theme name exactly as stored, not lowercased;
			// getIdentifier returns 0 when no resource has that name.
			String ImageName = "profile_".concat(getItem(position));

			int ImageRes = v.getResources().getIdentifier(ImageName,
					"drawable",
					Session.currentSession().getContext().getPackageName());

			ImageView theme_img = (ImageView) v.findViewById(R.id.theme_img);
			theme_img.setImageResource(ImageRes);

			RelativeLayout rv = (RelativeLayout) v.findViewById(R.id.theme_row);
			// The row background is the color resource named after the lowercased theme name.
			int color = v.getResources().getIdentifier(
					getItem(position).toLowerCase(), "color",
					Session.currentSession().getContext().getPackageName());
			rv.setBackgroundColor(v.getResources().getColor(color));

			TextView colorText = (TextView) v.findViewById(R.id.theme_color);
			colorText.setText((String) mColorStrings.get(position));

			TextView themeName = (TextView) v.findViewById(R.id.theme_name);
			// Shows the name capitalized in parentheses, e.g. "aBC" becomes "(Abc)"; an empty name
			// would make substring(0, 1) throw.
			themeName.setText("("
					+ getItem(position).substring(0, 1).toUpperCase()
					+ getItem(position).substring(1).toLowerCase() + ")");

			// Only the row at the selected index gets the selected image; the others keep the
			// layout's own image.
			if (position == mSelectedIndex) {
				ImageView radioButton = (ImageView) v
						.findViewById(R.id.radio_img);
				radioButton
						.setImageResource(R.drawable.settings_dialog_selected);
			}

			return v;

		}
	}
}
