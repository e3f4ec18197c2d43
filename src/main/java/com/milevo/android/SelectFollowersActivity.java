package com.milevo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.milevo.android.fragments.MessagePickerFragment;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Session;
import com.milevo.android.models.User;

import java.util.ArrayList;

/**
 * Lets the user check followers in a list, then pick a message type; the checked users are handed
 * on to CreateMessageActivity.
 */
public class SelectFollowersActivity extends FragmentActivity implements MessagePickerFragment.GalleryOrCameraPickerHandler, View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener
{
	// ********* Local Private Variables ************

	private static final String TAG = SelectFollowersActivity.class.getSimpleName();

	private String user_id;

	// User instances
	private User oUser;

	private ListView mFollowerList;
	private SearchView mFollowerSearch;
	private ArrayList mSelectedUsers;
	private Button mSendMessage;

	private ArrayList mFollowers;
	private SelectFollowersAdapter adapter;

	// ******* Broadcast Receivers ***************

	// broadcast receiver that fills the list with the user's followers
	private BroadcastReceiver receiver_followers = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				// Followers arrive as a parcelable list under the "followers" extra of the
				// "com.milevo.FOLLOWERS" broadcast.
				ArrayList followers = extras.getParcelableArrayList("followers");

				// Each broadcast replaces the whole follower list rather than adding to it.
				mFollowers = new ArrayList();

				for (Object user : followers)
				{

					Log.e("****BROADCAST RECEIVER", "Following User: " + ((User) user).getUsername().toString());

					// add user to follower array
					mFollowers.add(user);
				}
				// An empty result leaves the list and adapter as they were; until a non-empty
				// result arrives, adapter stays null, which onQueryTextChange checks before
				// filtering.
				if (mFollowers.size() > 0)
				{
					adapter = new SelectFollowersAdapter(Session.currentSession().getContext(), mFollowers);
					mFollowerList.setAdapter(adapter);
				}
			}

		}
	};// END RECEIVER

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_followers);

		// get user from session
		oUser = Session.currentSession().getCurrentUser();

		// set page title
		TextView title = (TextView) findViewById(R.id.select_followers_page_title);
		title.setText("Select User");

		// backbutton
		TextView mFollowersBackButton = (TextView) findViewById(R.id.select_followers_back);
		mFollowersBackButton.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
		mFollowersBackButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SelectFollowersActivity.this.finish();
			}
		});

		// set up search view for followers
		mFollowerSearch = (SearchView) findViewById(R.id.select_followers_search);
		mFollowerSearch.setIconifiedByDefault(false);
		mFollowerSearch.setOnQueryTextListener(SelectFollowersActivity.this);
		mFollowerSearch.setOnCloseListener(SelectFollowersActivity.this);

		mFollowerList = (ListView) findViewById(R.id.select_followers_container);
		// Multiple choice lets onClick collect every checked row through getCheckedItemPositions.
		mFollowerList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Rows take no focus, so a tap toggles the row's checked state.
		mFollowerList.setItemsCanFocus(false);
		mFollowerList.setFastScrollEnabled(true);

		// set up send message button
		mSendMessage = (Button) findViewById(R.id.select_followers_send);
		mSendMessage.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
		mSendMessage.setOnClickListener(this);
	}

	/**
	 * Followers are requested on every start; the list fills in when the followers broadcast
	 * reaches receiver_followers.
	 */
	protected void onStart()
	{
		super.onStart();

		// fire off call to get followers to this user
		oUser.getFollowers();

		// build intent filter for followers broadcast
		IntentFilter filter_followers = new IntentFilter();
		filter_followers.addAction("com.milevo.FOLLOWERS");
		Session.currentSession().getContext().registerReceiver(receiver_followers, filter_followers);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MilevoApp.activityResumed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MilevoApp.activityPaused();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Session.currentSession().getContext().unregisterReceiver(receiver_followers);
	}

	/**
	 * Checked positions are adapter positions, so while a search filter is applied they index the
	 * adapter's filtered mFollowers, not the full list. The sparse array can also hold false
	 * entries for rows that were unchecked, hence the value test.
	 */
	public void onClick(View v)
	{
		// go through the list to determine which followers are selected

		SparseBooleanArray checked = mFollowerList.getCheckedItemPositions();
		ArrayList selectedItems = new ArrayList();
		for (int i = 0; i < checked.size(); i++)
		{
			// Item position in adapter
			int position = checked.keyAt(i);
			// Add follower if it is checked
			if (checked.valueAt(i))
				selectedItems.add(adapter.mFollowers.get(position));
		}

		// The picker opens even when nothing is checked, passing an empty list.
		showPicker(selectedItems);
	}

	public void clearAllChecked()
	{
		SparseBooleanArray checked = mFollowerList.getCheckedItemPositions();
		for (int i = 0; i < checked.size(); i++)
		{
			// Item position in adapter
			int position = checked.keyAt(i);
			// Uncheck the item if it is checked
			if (checked.valueAt(i))
			{
				mFollowerList.setItemChecked(position, false);
			}
		}
	}

	/**
	 * The selection is kept in a field because the message type is chosen later, when the dialog
	 * calls handleSelection.
	 */
	public void showPicker(ArrayList selectedItems)
	{
		mSelectedUsers = selectedItems;

		MessagePickerFragment dialog = new MessagePickerFragment();
		dialog.show(getSupportFragmentManager(), TAG);
	}

	/**
	 * START_MODE selects how CreateMessageActivity starts. Every branch passes the checked users as
	 * a list under USER_ID.
	 */
	@Override
	public void handleSelection(MessagePickerFragment.Choice selection)
	{
		switch (selection)
		{
			case CAMERA:
			{
				Intent intent = new Intent(getApplicationContext(), CreateMessageActivity.class);
				intent.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.CAMERA_MODE);
				intent.putExtra(CreateMessageActivity.USER_ID, mSelectedUsers);
				startActivity(intent);
				break;
			}
			case GALLERY:
			{
				Intent intent = new Intent(getApplicationContext(), CreateMessageActivity.class);
				intent.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.GALLERY_MODE);
				intent.putExtra(CreateMessageActivity.USER_ID, mSelectedUsers);
				startActivity(intent);
				break;
			}
			case VIDEO:
			{
				Intent intent = new Intent(getApplicationContext(), CreateMessageActivity.class);
				intent.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.VIDEO_MODE);
				intent.putExtra(CreateMessageActivity.USER_ID, mSelectedUsers);
				startActivity(intent);
				break;
			}
			case AUDIO:
			{
				Intent intent = new Intent(getApplicationContext(), CreateMessageActivity.class);
				intent.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.AUDIO_MODE);
				intent.putExtra(CreateMessageActivity.USER_ID, mSelectedUsers);
				startActivity(intent);
				break;
			}
			case TEXT:
			{
				Intent intent = new Intent(getApplicationContext(), CreateMessageActivity.class);
				intent.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.TEXT_MODE);
				intent.putExtra(CreateMessageActivity.USER_ID, mSelectedUsers);
				startActivity(intent);
				break;
			}
		}

	}

	/**
	 * Checks are cleared on every query change because filtering shifts row positions, and a kept
	 * check would then point at a different follower.
	 */
	public boolean onQueryTextChange(String newText)
	{
		Log.e("****FIND USER", "String: " + newText.length());

		// clear checked boxes
		clearAllChecked();

		// no followers loaded yet, nothing to filter
		if (adapter == null)
			return false;

		// new query+reset
		adapter.getFilter().filter(newText);

		// Returning false leaves the SearchView's default handling in place.
		return false;
	}

	public boolean onQueryTextSubmit(String query)
	{
		return false;
	}

	public boolean onClose()
	{

		return false;
	}

}
