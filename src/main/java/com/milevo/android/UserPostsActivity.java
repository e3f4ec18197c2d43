/*
 * Shows one user's posts in a grid that is filled asynchronously. onStart asks Post.getUserFeed
 * for the feed and registers a receiver, which builds the grid once the broadcast arrives. When
 * the viewer owns the posts, a popup menu and a contextual multi-select mode let them delete
 * selected posts or all posts. PostsAdapter gets this activity as its DataTransferInterface and
 * passes the current selection back through setValues. A placeholder View is appended as the last
 * list entry and is used to start selection, so the selection count and both delete paths skip it.
 */
package com.milevo.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Post;
import com.milevo.android.models.Session;
import com.milevo.android.utils.DataTransferInterface;

import java.util.ArrayList;

public class UserPostsActivity extends FragmentActivity implements DataTransferInterface {
	/**
	 * Holds the received Post objects and, once the feed is non-empty, one trailing placeholder
	 * View tagged "0".
	 */
	public ArrayList mData_posts = new ArrayList();
	/**
	 * deletePosts matches entries of this list against post.getId(), so it is expected to hold
	 * post ids.
	 */
	public ArrayList mData_posts_Selected = new ArrayList();
	private TextView mSelectButton;
	private GridView mPostsGrid;
	private BaseAdapter adapter;
	private TextView mBackButton;
	private String user_id;
	private ImageView mPostsMenu;

	// Handle data transfer from the adapter
	public void setValues(ArrayList<?> al) {
		System.out.println("Selected List FROM ADAPTER: " + al);
		// The list from the adapter replaces the field itself and is not copied.
		mData_posts_Selected = al;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_posts);
		Bundle b = getIntent().getExtras();
		// The intent must carry a "user_id" extra, because its value is compared on the next lines
		// and when the feed arrives.
		user_id = b.getString("user_id");

		mPostsGrid = (GridView) findViewById(R.id.my_posts_grid);
		mBackButton = (TextView) findViewById(R.id.my_posts_back);

		mBackButton.setTextColor(getResources().getColor(
				Theme.getThemeColor(Session.currentSession().getBackpeddler())));

		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}

		});
		mPostsMenu = (ImageView) findViewById(R.id.user_posts_menu);
		// The owner menu is wired only when the shown user is the session's own user; for anyone
		// else it is hidden.
		if (user_id.equals(Session.currentSession().getUser_id())) {
			mPostsMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					CreateUserPostsMenu(mPostsMenu);
				}
			});
		} else {
			mPostsMenu.setVisibility(View.INVISIBLE);
			if (mSelectButton != null) {
				mSelectButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The feed comes back asynchronously as a "com.milevo.FEED_USER" broadcast, which the
		// receiver below handles.
		Post.getUserFeed(user_id);
		IntentFilter filter_user_feed = new IntentFilter();
		filter_user_feed.addAction("com.milevo.FEED_USER");
		registerReceiver(receiver_user_feed, filter_user_feed);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MilevoApp.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MilevoApp.activityPaused();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void getPosts(View view) {
	}

	private BroadcastReceiver receiver_user_feed = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();

			if (bundle != null) {
				// The receiver unregisters itself after the first broadcast that carries extras,
				// so each onStart handles one feed delivery.
				unregisterReceiver(receiver_user_feed);
				ArrayList user_feed = bundle.getParcelableArrayList("feed_user");
				mData_posts = new ArrayList();
				for (Object object : user_feed) {
					mData_posts.add(object);
				}
				// An empty feed leaves the grid without an adapter, which is why the delete-all
				// path checks adapter for null.
				if (mData_posts.size() > 0) {
					View dummy_view_for_select = new View(Session.currentSession().getContext());
					dummy_view_for_select.setTag("0");
					// The placeholder goes last, so its position is always mData_posts.size() - 1
					// while posts remain.
					mData_posts.add(dummy_view_for_select);

					adapter = new PostsAdapter(Session.currentSession().getContext(), mData_posts,
							UserPostsActivity.this);
					mPostsGrid.setAdapter(adapter);
					mPostsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							Intent intent = new Intent(Session.currentSession().getContext(),
									PostDetailActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("post", (Post) mData_posts.get(position));
							startActivity(intent);
						}

					});

					if (user_id.equals(Session.currentSession().getUser_id())) {
						// Modal multi-choice, and with it deletion by selection, is enabled only
						// on the owner's own grid.
						mPostsGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
						mPostsGrid.setMultiChoiceModeListener(new MultiChoiceModeListener());
					}
					adapter.notifyDataSetChanged();
				}

			}

		}
	};

	/**
	 * Walks the list from the end so that remove(i) only shifts entries already visited. The exact
	 * class check skips the placeholder View, so it survives the deletion.
	 */
	private void deletePosts() {
		System.out.println("Selected List To Delete: " + mData_posts_Selected);
		final int size = mData_posts.size();
		for (int i = (size - 1); i >= 0; i--) {
			if(mData_posts.get(i).getClass() == Post.class){
				Post post = (Post) mData_posts.get(i);
				if(mData_posts_Selected.contains(post.getId())){
					System.out.println("Post ID: " + post.getId());
					post.delete();
					mData_posts.remove(i);
				}
			}
		}
	}

	// Multiple Choice Listener for Contextual Action Mode
	public class MultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Create Modal for Contextual Mode
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_menu, menu);
			mode.setTitle("Select Items");
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.delete_posts:
				deletePosts();
				// The adapter shares mData_posts, so notifying it after the removals redraws the
				// grid without the deleted posts.
				adapter.notifyDataSetChanged();
				mode.finish();
				break;
			default:
				break;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			// Subtract the dummy select view
			final int selectCount = mPostsGrid.getCheckedItemCount() - 1;
			switch (selectCount) {
			case 1:
				mode.setSubtitle("One item selected");
				break;
			default:
				mode.setSubtitle(selectCount + " items selected");
			}

		}
	}

	// Popup menu for selecting or deleting all user posts
	private void CreateUserPostsMenu(View view) {
		PopupMenu mypopupmenu = new PopupMenu(Session.currentSession().getContext(), view);
		MenuInflater inflater = mypopupmenu.getMenuInflater();
		inflater.inflate(R.menu.popup_user_posts, mypopupmenu.getMenu());
		mypopupmenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() { 
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Menu items are matched by their title text, so renaming a title in the menu
				// resource breaks this dispatch.
				if (item.toString().equals("Select")) {
					// Checking the placeholder in multiple-modal choice mode starts the contextual
					// action mode without selecting a real post.
					mPostsGrid.setItemChecked(mData_posts.size() - 1, true);
				} else if (item.toString().equals("Delete All")) {
					showConfirmDelete();
				}
				return false;
			}
		});
		mypopupmenu.show();
	}

	private void showConfirmDelete() {
		new AlertDialog.Builder(this).setTitle("Confirm Delete")
				.setMessage("Are you sure you want to delete ALL of your posts?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				
						// Same backward removal as deletePosts, but without the selection test.
						// Every Post is deleted and only the placeholder View stays in the list.
						final int size = mData_posts.size();
						for (int i = (size - 1); i >= 0; i--) {
							if(mData_posts.get(i).getClass() == Post.class){
								Post post = (Post) mData_posts.get(i);
								System.out.println("Post ID: " + post.getId());
								post.delete();
								mData_posts.remove(i);
							}
						}
						
						// No grid is made until there are posts to show
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setIcon(R.drawable.ic_launcher).show();
	}
}
