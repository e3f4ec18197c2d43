/*
 * Shows the users who winked at a post. onStart asks the Post to fetch its wink list and registers
 * a receiver for the result broadcast on the session context, and onStop unregisters it, keeping
 * the two paired across each start and stop. When the broadcast arrives, the users are copied into
 * mWinks and bound to the list through WinkListAdapter.
 */
package com.milevo.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Post;
import com.milevo.android.models.Session;
import com.milevo.android.models.User;

import java.util.ArrayList;

public class WinkListActivity extends Activity {

	private Post mPost;

	private ListView mWinkList;

	private ArrayList mWinks;
	private BaseAdapter mWinksAdapter;
	private String post_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wink_list);

		// The intent must carry a Post under "post", because onStart calls getWinkList on it.
		mPost = (Post) getIntent().getExtras().get("post");
		
		TextView back_button = (TextView)findViewById(R.id.wink_list_back);
		back_button.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		mWinkList = (ListView)findViewById(R.id.wink_list_container);
		mWinkList.setFastScrollEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The fetch runs on every start, so the list is requested again each time the screen
		// becomes visible.
		mPost.getWinkList();

		IntentFilter filter_wink_list = new IntentFilter();
		filter_wink_list.addAction("com.milevo.post.GET_WINK_LIST");
		Session.currentSession().getContext().registerReceiver(receiver_wink_list, filter_wink_list);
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
		// Must match the registration in onStart; unregistering a receiver that is not registered
		// throws.
		Session.currentSession().getContext().unregisterReceiver(receiver_wink_list);
	}
	
	private BroadcastReceiver receiver_wink_list = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Each element is later treated as a User. An empty result sets no adapter,
				// leaving whatever the list showed before.
				ArrayList winks = extras.getParcelableArrayList("winks");
				mWinks = new ArrayList();
				for(Object obj : winks){
					Log.e("****BROADCAST RECEIVER", "Wink User: "+((User)obj).getUsername().toString());
					mWinks.add(obj);
				}						
				if(mWinks.size() > 0 ){
					mWinksAdapter = new WinkListAdapter(Session.currentSession().getContext(), mWinks);
					mWinkList.setAdapter(mWinksAdapter);
				}
			}
		}
	};
}
