/*
 * Shows another user's profile in a two-pane layout: the user id comes from the launching intent,
 * the user's details and post feed are requested, and broadcasts carrying the answers fill the top
 * pane with a ProfileHeaderFragment and the bottom pane with a GridLayoutFragment. Click handlers
 * that take a View switch the bottom pane between posts, followers and following. Each one starts
 * a request, registers a receiver for that request's broadcast action and restyles the three count
 * tabs so the chosen one is highlighted. Each receiver unregisters itself once an answer with
 * extras arrives. Messaging opens a picker dialog whose choice starts CreateMessageActivity for
 * the user in oUser, which is only set once the detail broadcast has arrived.
 */
package com.milevo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.milevo.android.fragments.GridLayoutFragment;
import com.milevo.android.fragments.MessagePickerFragment;
import com.milevo.android.fragments.ProfileHeaderFragment;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Post;
import com.milevo.android.models.Session;
import com.milevo.android.models.User;

import java.util.ArrayList;

/**
 * Hosts the profile screen and acts as the picker's selection handler, so MessagePickerFragment
 * reports the chosen message type back through handleSelection.
 */
public class UserProfileActivity extends FragmentActivity
implements
		MessagePickerFragment.GalleryOrCameraPickerHandler {

	private static final String TAG = UserProfileActivity.class.getSimpleName();

	/**
	 * container_1 is looked up but never touched again; container_2 is the bottom pane that posts,
	 * followers and following take turns filling.
	 */
	private LinearLayout container_1, container_2;
	/**
	 * Read once in onCreate and reused for every feed request and for the intent sent by
	 * followUser.
	 */
	private String user_id;
	/**
	 * Stays null until receiver_user_detail runs, so messageUser, acceptUser, rejectUser,
	 * getFollowers and getFollowing depend on that broadcast having come first.
	 */
	private User oUser;
	private View back_bar;
	/**
	 * Replaced by a new list on every feed answer rather than cleared, so the object handed to an
	 * earlier GridLayoutFragment is not emptied.
	 */
	public ArrayList mData_user = new ArrayList();

	/**
	 * Shared by both the followers and the following list; whichever answer arrived last owns it.
	 */
	private BaseAdapter adapter;
	private ListView follower_list;
	private ListView following_list;
	private ArrayList mFollowers;
	private ArrayList mFollowing;

	/**
	 * The nine tab views below are looked up again on every tab click and only hold the latest
	 * lookup.
	 */
	private LinearLayout posts_count_container;
	private TextView posts_count_number;
	private TextView posts_count_label;
	private LinearLayout followers_count_container;
	private TextView followers_count_number;
	private TextView followers_count_label;
	private LinearLayout following_count_container;
	private TextView following_count_number;
	private TextView following_count_label;
	/**
	 * A one-element list holding the user to message, built in showPicker and passed as an extra
	 * in handleSelection.
	 */
	private ArrayList mSelectedUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.split_view);
		
		final FrameLayout container = (FrameLayout)findViewById(R.id.container);
		
		container_1 = (LinearLayout) findViewById(R.id.container_one);
		container_2 = (LinearLayout) findViewById(R.id.container_two);
		
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras; with none, extras is null and this call throws.
		user_id = extras.getString("user_id");
		
//user header bar		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and then added to the frame by hand, so the bar sits on top of
		// the split view inside R.id.container.
		back_bar = inflater.inflate(R.layout.back_bar, null);
		container.addView(back_bar);
		TextView page_title = (TextView) back_bar.findViewById(R.id.page_title);
		page_title.setText("User Profile");
		final TextView back_button = (TextView) back_bar.findViewById(R.id.post_back);
		// The back arrow's color comes from the theme mapping of the session's current setting;
		// the home icon below uses the same color as a SRC_ATOP tint.
		back_button.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
		back_button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
				
            }
		});	
		final ImageView home_button = (ImageView) back_bar.findViewById(R.id.back_home);
		home_button.setColorFilter(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())), PorterDuff.Mode.SRC_ATOP);
		home_button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Opens PostsActivity on top of this screen rather than returning to it; finish is
				// not called here.
				Intent intent = new Intent(getApplicationContext(), PostsActivity.class);
				startActivity(intent);
			}
		});	

		
	//user details	
		User.fetch(user_id);
		
		IntentFilter filter_user_detail = new IntentFilter();
        filter_user_detail.addAction("com.milevo.USER_DETAIL");
        // Registered on the activity itself, unlike the followers, following and accept receivers,
        // which go on the session context.
        registerReceiver(receiver_user_detail, filter_user_detail);
		
    //user posts
        Post.getUserFeed(user_id);
        
		IntentFilter filter_user_feed = new IntentFilter();
        filter_user_feed.addAction("com.milevo.FEED_USER");
        registerReceiver(receiver_user_feed, filter_user_feed);
        
	}

	@Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause so MilevoApp is told each time this screen enters
        // or leaves the foreground.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list and accept receivers sit on the app context; each unregisters on its answer,
        // and one still waiting for its answer is dropped here
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which is the usual case here once the receiver has already answered or
            // was never requested.
            Session.currentSession().getContext().unregisterReceiver(receiver_followers);
        } catch (IllegalArgumentException e) {}
        try {
            Session.currentSession().getContext().unregisterReceiver(receiver_following);
        } catch (IllegalArgumentException e) {}
        try {
            Session.currentSession().getContext().unregisterReceiver(receiver_accept);
        } catch (IllegalArgumentException e) {}
    }

	/**
	 * Handles the user-detail answer: it stores the User and puts a ProfileHeaderFragment for it
	 * into the top pane.
	 */
	private BroadcastReceiver receiver_user_detail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
            	// Unregistering on the first answer with extras means each registration yields one
            	// header build; a broadcast without extras leaves the receiver waiting.
            	unregisterReceiver(receiver_user_detail);
                oUser = (User) extras.get("user_detail");
    			ProfileHeaderFragment user_header_view = new ProfileHeaderFragment(oUser, Gravity.TOP, 50);
    			FragmentTransaction ft_user_header = getSupportFragmentManager().beginTransaction();
    			ft_user_header.replace(R.id.container_one, user_header_view);
    		    // commitAllowingStateLoss lets the replace go through even when the broadcast
    		    // lands after the activity has saved its state, where a plain commit would throw.
    		    ft_user_header.commitAllowingStateLoss();
            }  
        }
    };
        
	/**
	 * Handles the feed answer from onCreate or getPosts and shows the posts as a grid in the
	 * bottom pane.
	 */
	private BroadcastReceiver receiver_user_feed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
        		unregisterReceiver(receiver_user_feed);
        		
        		ArrayList post;
        		// The posts arrive as a parcelable list under the key feed_user and are copied
        		// item by item into a new mData_user.
        		post = extras.getParcelableArrayList("feed_user");
        		
        		mData_user = new ArrayList();
                for (Object p : post) {
                	mData_user.add(p);
                }
                
                // Clears any ListView that the followers or following receiver added directly to
                // the pane before the grid fragment takes its place.
                container_2.removeAllViews();
                
    			GridLayoutFragment user_view = new GridLayoutFragment(mData_user, Gravity.BOTTOM, 45);
    			FragmentTransaction ft_user = getSupportFragmentManager().beginTransaction();
    		    ft_user.replace(R.id.container_two, user_view);
    		    ft_user.commitAllowingStateLoss();
            }
        }
    };
    
	/**
	 * Handles the followers answer by building a ListView of User items in the bottom pane.
	 */
	private BroadcastReceiver receiver_followers = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
        		try {
        			// Unregisters from the same session context it was registered on in
        			// getFollowers; the catch covers the case where onDestroy or an earlier answer
        			// already removed it.
        			Session.currentSession().getContext().unregisterReceiver(receiver_followers);
        		} catch (IllegalArgumentException e) {}
        		ArrayList followers;
                followers = extras.getParcelableArrayList("followers");
        		
                mFollowers = new ArrayList();
        		
                for (Object fol : followers) {
                	// Each item is cast to User for logging, so the list must hold only User
                	// objects with a username.
                	Log.e("****BROADCAST RECEIVER", "Follower User: " + ((User) fol).getUsername().toString());
                	mFollowers.add(fol);
        		}
                
                // Built on the session context instead of the activity, and a fresh view is made
                // for each answer.
                follower_list = new ListView(Session.currentSession().getContext());
                
        		container_2.removeAllViews();
        		container_2.addView(follower_list);
        		
        		// With zero followers the empty ListView is still shown, but no adapter is set, so
        		// the pane comes out blank; with three followers, a FollowersAdapter over those
        		// three backs it.
        		if(mFollowers.size() > 0) {
        			
					adapter = new FollowersAdapter(Session.currentSession().getContext(), mFollowers); 
	        		
					follower_list.setAdapter(adapter);
				}

            }
        }
    };
    
	/**
	 * Handles the following answer the same way as receiver_followers, reusing FollowersAdapter
	 * and the same log label for the accounts this user follows.
	 */
	private BroadcastReceiver receiver_following = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
        		try {
        			Session.currentSession().getContext().unregisterReceiver(receiver_following);
        		} catch (IllegalArgumentException e) {}
        		ArrayList following;
                following = extras.getParcelableArrayList("following");
        		
                mFollowing = new ArrayList();
        		
                for (Object fol : following) {
                	Log.e("****BROADCAST RECEIVER", "Follower User: " + ((User) fol).getUsername().toString());
                	mFollowing.add(fol);
        		}
                
                following_list = new ListView(Session.currentSession().getContext());
        		
        		container_2.removeAllViews();
        		container_2.addView(following_list);
        		
        		if(mFollowing.size() > 0) {
					adapter = new FollowersAdapter(Session.currentSession().getContext(), mFollowing); 
	        		
					following_list.setAdapter(adapter);
				}
          
            }
        }
    };
    
	/**
	 * Serves both acceptUser and rejectUser, which register it for different actions, so the shown
	 * result text is whatever the broadcast sends.
	 */
	private BroadcastReceiver receiver_accept = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
        		try {
        			Session.currentSession().getContext().unregisterReceiver(receiver_accept);
        		} catch (IllegalArgumentException e) {}
        		String result = extras.getString("result");
        		
        		LinearLayout accept_user_bar = (LinearLayout) findViewById(R.id.user_accept_container);
        		if(accept_user_bar != null) {
        			// Zero width and height make the bar take no space; INVISIBLE alone would hide
        			// it but keep its room in the layout.
        			accept_user_bar.setLayoutParams(new LinearLayout.LayoutParams(0,0));
        			accept_user_bar.setVisibility(View.INVISIBLE);
        		}
        		
        		// Shows the result string from the broadcast centred on screen; if the key is
        		// absent the toast gets a null text.
        		Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT);
        		toast.setGravity(Gravity.CENTER, 0, 0);
        		toast.show();
            }
        }
    };
        
    /**
     * Opens UserPostsActivity for the same user_id; the intent is built on the session context and
     * carries FLAG_ACTIVITY_NEW_TASK.
     */
    public void followUser(View v){
    	Context context = Session.currentSession().getContext();
		Intent intent = new Intent(context, UserPostsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("user_id", user_id);
		startActivity(intent);
    }
    
    public void messageUser(View v){
    	// Hands the loaded user to the picker, so it needs receiver_user_detail to have run first.
    	showPicker(oUser);
    }
    
    public void acceptUser(View v){
    	// Sends the accept request first, then registers receiver_accept on the session context
    	// for com.milevo.USER_ACCEPT to show the outcome.
    	oUser.accept();
    	IntentFilter filter_accept = new IntentFilter();
        filter_accept.addAction("com.milevo.USER_ACCEPT");
        Session.currentSession().getContext().registerReceiver(receiver_accept, filter_accept);
    }
    
    public void rejectUser(View v){
    	// Uses the same receiver as acceptUser under com.milevo.USER_REJECT, so the bar is hidden
    	// and a toast shown in the same way.
    	oUser.reject();
    	IntentFilter filter_reject = new IntentFilter();
        filter_reject.addAction("com.milevo.USER_REJECT");
        Session.currentSession().getContext().registerReceiver(receiver_accept, filter_reject);
    }
    
    /**
     * Posts tab: asks for the feed again and re-registers receiver_user_feed on the activity,
     * since that receiver dropped itself after its last answer.
     */
    public void getPosts(View v){
    	Post.getUserFeed(user_id);
        
		IntentFilter filter_user_feed = new IntentFilter();
        filter_user_feed.addAction("com.milevo.FEED_USER");
        registerReceiver(receiver_user_feed, filter_user_feed);
        
		posts_count_container = (LinearLayout) findViewById(R.id.count_posts_container);
		// The selected tab gets a white background with #666666 text; the other two get a
		// transparent background with white text. getFollowing and getFollowers apply the same
		// scheme to their own tab.
		posts_count_container.setBackgroundColor(Color.parseColor("#ffffff"));
		posts_count_number = (TextView) findViewById(R.id.count_posts);
		posts_count_number.setTextColor(Color.parseColor("#666666"));
		posts_count_label = (TextView) findViewById(R.id.label_posts);
		posts_count_label.setTextColor(Color.parseColor("#666666"));
		
		followers_count_container = (LinearLayout) findViewById(R.id.count_followers_container);
		followers_count_container.setBackgroundColor(Color.parseColor("#00000000"));
		followers_count_number = (TextView) findViewById(R.id.count_followers);
		followers_count_number.setTextColor(Color.parseColor("#ffffff"));
		followers_count_label = (TextView) findViewById(R.id.label_followers);
		followers_count_label.setTextColor(Color.parseColor("#ffffff"));
		
		following_count_container = (LinearLayout) findViewById(R.id.count_following_container);
		following_count_container.setBackgroundColor(Color.parseColor("#00000000"));
		following_count_number = (TextView) findViewById(R.id.count_following);
		following_count_number.setTextColor(Color.parseColor("#ffffff"));
		following_count_label = (TextView) findViewById(R.id.label_following);
		following_count_label.setTextColor(Color.parseColor("#ffffff"));
    }
    
    public void getFollowing(View v){
    	// Requests oUser's following list, which comes back as a com.milevo.FOLLOWING broadcast to
    	// receiver_following.
    	oUser.getFollowing();
    	
    	IntentFilter filter_following = new IntentFilter();
        filter_following.addAction("com.milevo.FOLLOWING");
        Session.currentSession().getContext().registerReceiver(receiver_following, filter_following);
    	
		posts_count_container = (LinearLayout) findViewById(R.id.count_posts_container);
		posts_count_container.setBackgroundColor(Color.parseColor("#00000000"));
		posts_count_number = (TextView) findViewById(R.id.count_posts);
		posts_count_number.setTextColor(Color.parseColor("#ffffff"));
		posts_count_label = (TextView) findViewById(R.id.label_posts);
		posts_count_label.setTextColor(Color.parseColor("#ffffff"));
		
		followers_count_container = (LinearLayout) findViewById(R.id.count_followers_container);
		followers_count_container.setBackgroundColor(Color.parseColor("#00000000"));
		followers_count_number = (TextView) findViewById(R.id.count_followers);
		followers_count_number.setTextColor(Color.parseColor("#ffffff"));
		followers_count_label = (TextView) findViewById(R.id.label_followers);
		followers_count_label.setTextColor(Color.parseColor("#ffffff"));
		
		following_count_container = (LinearLayout) findViewById(R.id.count_following_container);
		following_count_container.setBackgroundColor(Color.parseColor("#ffffff"));
		following_count_number = (TextView) findViewById(R.id.count_following);
		following_count_number.setTextColor(Color.parseColor("#666666"));
		following_count_label = (TextView) findViewById(R.id.label_following);
		following_count_label.setTextColor(Color.parseColor("#666666"));
		
    }
    
    public void getFollowers(View v){
    	// Requests oUser's followers, which come back as a com.milevo.FOLLOWERS broadcast to
    	// receiver_followers; the tab colours below highlight the followers tab.
    	oUser.getFollowers();
    	
    	IntentFilter filter_followers = new IntentFilter();
        filter_followers.addAction("com.milevo.FOLLOWERS");
        Session.currentSession().getContext().registerReceiver(receiver_followers, filter_followers);
    	
		posts_count_container = (LinearLayout) findViewById(R.id.count_posts_container);
		posts_count_container.setBackgroundColor(Color.parseColor("#00000000"));
		posts_count_number = (TextView) findViewById(R.id.count_posts);
		posts_count_number.setTextColor(Color.parseColor("#ffffff"));
		posts_count_label = (TextView) findViewById(R.id.label_posts);
		posts_count_label.setTextColor(Color.parseColor("#ffffff"));
		
		followers_count_container = (LinearLayout) findViewById(R.id.count_followers_container);
		followers_count_container.setBackgroundColor(Color.parseColor("#ffffff"));
		followers_count_number = (TextView) findViewById(R.id.count_followers);
		followers_count_number.setTextColor(Color.parseColor("#666666"));
		followers_count_label = (TextView) findViewById(R.id.label_followers);
		followers_count_label.setTextColor(Color.parseColor("#666666"));
		
		following_count_container = (LinearLayout) findViewById(R.id.count_following_container);
		following_count_container.setBackgroundColor(Color.parseColor("#00000000"));
		following_count_number = (TextView) findViewById(R.id.count_following);
		following_count_number.setTextColor(Color.parseColor("#ffffff"));
		following_count_label = (TextView) findViewById(R.id.label_following);
		following_count_label.setTextColor(Color.parseColor("#ffffff"));
		
    }

	public void showPicker(User user) {
		// A new list on each call keeps exactly one user as the message target, replacing any
		// earlier pick.
		mSelectedUser = new ArrayList();
		mSelectedUser.add(user);
		MessagePickerFragment dialog = new MessagePickerFragment();
	    FragmentManager fragmentManager = getSupportFragmentManager();
		// TAG is used as the fragment tag under which the dialog is shown.
		dialog.show(fragmentManager, TAG);
	}

	@Override
	public void handleSelection(MessagePickerFragment.Choice selection) {
		switch (selection) {
			case CAMERA:
				Intent intent = new Intent(getApplicationContext(), CreateMessageActivity.class);
				intent.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.CAMERA_MODE);
				intent.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
				startActivity(intent);
				break;
	
			case GALLERY:
				Intent intent1 = new Intent(getApplicationContext(), CreateMessageActivity.class);
				intent1.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.GALLERY_MODE);
				intent1.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
				startActivity(intent1);
				break;
			case VIDEO:
				Intent intent2 = new Intent(getApplicationContext(), CreateMessageActivity.class);
				intent2.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.VIDEO_MODE);
				intent2.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
				startActivity(intent2);
				break;
			case AUDIO:
				Intent intent3 = new Intent(getApplicationContext(), CreateMessageActivity.class);
				intent3.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.AUDIO_MODE);
				intent3.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
				startActivity(intent3);
				break;
			case TEXT:
				Intent intent4 = new Intent(getApplicationContext(), CreateMessageActivity.class);
				intent4.putExtra(CreateMessageActivity.START_MODE, CreateMessageActivity.TEXT_MODE);
				intent4.putExtra(CreateMessageActivity.USER_ID, mSelectedUser);
				startActivity(intent4);
				break;
		}
	}
	    
}
