/*
 * Builds a dialog listing four sharing networks in which each row toggles a per-network flag.
 * Tapping a Facebook or Google+ row that is turning on also starts that service's sign-in. The
 * flags start from the "positions" argument and are drawn by the inner adapter. The update button
 * joins them into a comma-separated name list and hands it to SettingsActivity.onPositiveClick
 * under the "share_to" key. A Facebook session is made the active session when the dialog is
 * created, is written to the saved state, and gets activity results passed on; its status callback
 * asks for publish permission once the session opens. Google+ connection callbacks come back to
 * this fragment, which keeps the last failed ConnectionResult so the next tap can start its
 * resolution.
 */
package com.milevo.android.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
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
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsShareToDialogFragment extends DialogFragment implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {
	/**
	 * Created in onCreateDialog; the update button reads the joined selection from it, so it is
	 * null until the dialog has been built.
	 */
	public SettingsDialogShareToAdapter adapter;
	private Session mFBSession;
	private PlusClient mPlusClient;
	/**
	 * Last failure reported to onConnectionFailed; while it is set, a Google+ tap starts its
	 * resolution instead of calling connect.
	 */
	private ConnectionResult mConnectionResult;
	/**
	 * Request code passed to startResolutionForResult when a Google+ connection failure has a
	 * resolution.
	 */
	private final static int REQUEST_CODE_RESOLVE_ERR = 9000;
	/**
	 * One flag per network, in the adapter's order: Facebook, Twitter, Google+, MileVo. It is
	 * filled from the "positions" argument in onCreateDialog.
	 */
	private Boolean[] sNetworks = new Boolean[4];
	/**
	 * Shared by every Facebook open request in this fragment, so state changes from any of them
	 * reach SessionStatusCallback.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	private Activity activity = this.getActivity();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands a Facebook login result to the active session so it can finish opening; an active
		// session is expected here, and onCreateDialog sets one up.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode,
				resultCode, data);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Writes the active Facebook session into the bundle; onCreateDialog restores it from
		// savedInstanceState when no session is active.
		Session.saveSession(session, outState);
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.e("****GOOGLE+", "Connected");
	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e("****GOOGLE+", "Connection failed: " + result);
		// Only a failure that carries a resolution starts the resolution intent; if starting it
		// throws, connect is tried again at once.
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(getActivity(),
						REQUEST_CODE_RESOLVE_ERR);
			} catch (IntentSender.SendIntentException e) {
				// Try connecting again.
				mPlusClient.connect();
			}
		}
		// Kept even after a resolution was started, so the next Google+ tap starts that resolution
		// again.
		mConnectionResult = result;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fragment is attached by now, unlike at field initialization
		activity = this.getActivity();

		// The Facebook session is set up only when none is active. It is restored from the saved
		// state if possible, otherwise created new, and a session that already loaded a cached
		// token is opened right away.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null,
						statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(activity);
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity)
						.setCallback(statusCallback));
			}
		}

		Bundle bundle = this.getArguments();
		int[] positions = bundle.getIntArray("positions");
		int ndx = 0;
		// Each entry is -1 for a network that is off and any other value for one that is on, e.g.
		// {0, -1, 2, -1} turns on Facebook and Google+. The array must have no more than four
		// entries, the size of sNetworks.
		for (int v : positions) {
			sNetworks[ndx++] = v != -1;
		}

		AlertDialog.Builder b = new AlertDialog.Builder(this.getActivity());
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		View v = inflater
				.inflate(R.layout.settings_dialog_share_to, null);

		b.setView(v);

		TextView save = (TextView) v.findViewById(R.id.settings_update);
		// The text takes the theme color chosen by the current session's Backpeddler value.
		save.setTextColor(getResources().getColor(
				Theme.getThemeColor(com.milevo.android.models.Session
						.currentSession().getBackpeddler())));
		// Sends the comma-joined names of the flagged networks, e.g. "Facebook,Google+"; the
		// dialog is not dismissed here.
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((SettingsActivity) SettingsShareToDialogFragment.this
						.getActivity()).onPositiveClick("share_to",
						adapter.getSelectedNetworks());
			}

		});

		TextView back = (TextView) v.findViewById(R.id.settings_back);
		back.setTextColor(getResources().getColor(
				Theme.getThemeColor(com.milevo.android.models.Session
						.currentSession().getBackpeddler())));
		back.setOnClickListener(new View.OnClickListener() {
			// Dismisses through the activity's getDialog rather than through this fragment's own
			// dialog.
			@Override
			public void onClick(View view) {
				((SettingsActivity) SettingsShareToDialogFragment.this
						.getActivity()).getDialog().dismiss();
			}

		});

		ListView share_list = (ListView) v
				.findViewById(R.id.ListView_share_to);

		adapter = new SettingsDialogShareToAdapter(
				com.milevo.android.models.Session.currentSession()
						.getContext());
		share_list.setAdapter(adapter);
		share_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Turning a flagged row off only clears its flag and image; no sign-out is
						// made for that network.
						if (sNetworks[position]) {
							sNetworks[position] = false;
							// Just changing the image resource
							((ImageView) view
									.findViewById(R.id.radio_img))
									.setImageResource(R.drawable.settings_dialog_deselected);
						} else {
							Log.e("***SHARE TO",
									"Network: "
											+ adapter.mNetworks.get(position));
							// Networks are matched by display name, so these strings must equal
							// the adapter's entries.
							if (adapter.mNetworks.get(position).equals(
									"Facebook")) {
								Log.e("****CREATE POST", "Post Facebook Clicked");
								Session session = Session.getActiveSession();
								// A missing session, or one with an empty access token, is
								// replaced by a new active session; if that session loads a cached
								// token, it opens straight away.
								if (session == null
										|| session.getAccessToken().equals("")) {
									Log.e("****FACEBOOK SESSION",
											"NULL so start new");
									session = new Session(getActivity());
									Session.setActiveSession(session);
									if (session.getState().equals(
											SessionState.CREATED_TOKEN_LOADED)) {
										session.openForRead(new Session.OpenRequest(
												getActivity())
												.setCallback(statusCallback));
									}
								}

								// A session that was never opened or closed is opened for read
								// with three permissions. An open or closed one goes through
								// openActiveSession with the login UI allowed.
								if (!session.isOpened() && !session.isClosed()) {
									Log.e("****FACEBOOK SESSION",
											"Open for read request");
									session.openForRead(new Session.OpenRequest(
											getActivity())
											.setPermissions(
													Arrays.asList(
															"basic_info",
															"email",
															"user_birthday"))
											.setCallback(statusCallback));
								} else {
									Log.e("****FACEBOOK SESSION",
											"Open active session");
									Session.openActiveSession(getActivity(),
											true, statusCallback);
								}

							} else if (adapter.mNetworks.get(position).equals(
									"Twitter")) {

							} else if (adapter.mNetworks.get(position).equals(
									"Google+")) {
								Log.e("****CREATE POST", "Post Plus Clicked");
								// A new client is built on every tap, and its connection callbacks
								// go to this fragment.
								mPlusClient = new PlusClient.Builder(
										getActivity(),
										SettingsShareToDialogFragment.this,
										SettingsShareToDialogFragment.this)
										.setScopes(
												"https://www.googleapis.com/auth/plus.login")
										.build();
								if (!mPlusClient.isConnected()) {
									// Without a stored failure the client just connects. With one,
									// its resolution is started instead; if that throws, the
									// failure is cleared and connect is tried.
									if (mConnectionResult == null) {
										mPlusClient.connect();
									} else {
										try {
											mConnectionResult
													.startResolutionForResult(
															getActivity(),
															REQUEST_CODE_RESOLVE_ERR);
										} catch (IntentSender.SendIntentException e) {
											// Try connecting again.
											mConnectionResult = null;
											mPlusClient.connect();
										}
									}
								}
							} else if (adapter.mNetworks.get(position).equals(
									"MileVo")) {

							}

							// The network is marked selected as soon as the tap is handled. A
							// failed or cancelled sign-in doesn't clear the flag. Twitter and
							// MileVo get no sign-in step.
							sNetworks[position] = true;
							((ImageView) view
									.findViewById(R.id.radio_img))
									.setImageResource(R.drawable.settings_dialog_selected);
						}

					}
				});

		return b.create();
	}

	/**
	 * Serves the fixed list of four network names. Its rows read the outer sNetworks flags, so a
	 * list index is also a flag index.
	 */
	private class SettingsDialogShareToAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<String> mNetworks = new ArrayList<String>();

		public SettingsDialogShareToAdapter(Context c) {
			mContext = c;
			mNetworks.add("Facebook");
			mNetworks.add("Twitter");
			mNetworks.add("Google+");
			mNetworks.add("MileVo");
		}

		public int getCount() {
			return mNetworks.size();
		}

		public String getItem(int position) {
			return mNetworks.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Joins the names of flagged networks with commas in list order, e.g. flags {true, false,
		 * true, false} give "Facebook,Google+"; with no flags set the result is an empty string.
		 */
		public String getSelectedNetworks() {
			String result = "";
			int i = 0;
			for (Boolean v : sNetworks) {
				if (v) {
					if (result.equals(""))
						result = getItem(i);
					else
						result = result + "," + getItem(i);
				}
				i++;
			}
			return result;
		}

		/**
		 * Inflates a new row on each call without reusing convertView. The lowercased network name
		 * picks both the row color and the icon.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			String network_name = mNetworks.get(position)
					.toLowerCase();
			// Resource names allow only lowercase letters, digits and underscores, so "google+"
			// becomes "google". "milevo" is shortened to "bp".
			if (network_name.equals("milevo"))
				network_name = "bp";
			else if (network_name.equals("google+"))
				network_name = "google";

			LayoutInflater li = (LayoutInflater) com.milevo.android.models.Session
					.currentSession().getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(R.layout.settings_dialog_share_to_item, null);

			LinearLayout share_row = (LinearLayout) v
					.findViewById(R.id.share_to_row);

			// Looks up a color resource named after the network, e.g. "facebook" or "google";
			// getIdentifier returns 0 when no resource has that name.
			int color = v.getResources().getIdentifier(
					network_name,
					"color",
					com.milevo.android.models.Session.currentSession()
							.getContext().getPackageName());
			share_row.setBackgroundColor(v.getResources().getColor(color));

			TextView share_text = (TextView) v.findViewById(R.id.share_to);
			share_text.setText(getItem(position));

			ImageView share_img = (ImageView) v.findViewById(R.id.share_to_img);
			// The icon is the drawable named post_ plus the same name, e.g. post_twitter.
			share_img.setImageResource(v
					.getResources()
					.getIdentifier(
							"post_".concat(network_name),
							"drawable",
							com.milevo.android.models.Session
									.currentSession().getContext()
									.getPackageName()));

			// Only the selected image is set here; a row that is off keeps the layout's own image.
			if (sNetworks[position]) {
				ImageView radioButton = (ImageView) v
						.findViewById(R.id.radio_img);
				radioButton.setImageResource(R.drawable.settings_dialog_selected);
			}

			return v;
		}
	}

	/**
	 * Receives every Facebook state change from this fragment's open requests. Once the session is
	 * open, it asks for publish_actions if the granted permissions lack it.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.e("****FACEBOOK CALLBACK", "State: " + state);
			if (session.isOpened()) {
				Log.e("****FACEBOOK CALLBACK", "Session Open");
				session.getAccessToken();

				// Check for publish permissions
				List<String> permissions = session.getPermissions();
				if (!permissions.contains("publish_actions")) {
					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
							getActivity(), Arrays.asList("publish_actions"));
					session.requestNewPublishPermissions(newPermissionsRequest);
				}
			} else {
				Log.e("****FACEBOOK CALLBACK", "Session Not Open");
			}
		}
	}
}
