/*
 * Shows a feed of happenings with two tabs: the user's own ("news") and those of followed users
 * ("following"). Each tab press calls getMine or getFollowing, which asks Happening.fetch for that
 * group and listens on the shared com.milevo.HAPPENINGS action. Because both groups use the same
 * action, each receiver checks the "group" extra and ignores the other tab's answer. A matching
 * answer fills the ListView with a HappeningsAdapter and sets a click handler that fetches the
 * clicked post or user. That handler registers one-shot receivers, which open PostDetailActivity
 * or UserProfileActivity, or show a toast when the post fetch fails.
 */
package com.milevo.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Happening;
import com.milevo.android.models.Post;
import com.milevo.android.models.Session;
import com.milevo.android.models.User;

import java.util.ArrayList;

public class HappeningsActivity extends Activity{

    private TextView mBack;
    private ListView mHappeningsList;
    private BaseAdapter adapter;
    private TextView mGetMine;
    private TextView mGetFollowing;
    /**
     * Hold the last list shown for each tab; the item click handler indexes the same list the
     * adapter was built from, so positions line up.
     */
    private ArrayList mMine;
    private ArrayList mFollowing;
    private Post mPost;
    private User mUser;
    private String mPostId;
    private String mUserId;
    private static final int GET_MINE = 1;
    private static final int GET_FOLLOWING = 2;
    /**
     * Tracks the selected tab: GET_MINE at start, switched by the two tab buttons.
     */
    private int GET_BY = GET_MINE;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_happenings);

        mBack = (TextView)findViewById(R.id.happening_back);
        mBack.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mGetMine = (TextView)findViewById(R.id.happening_mine);
        mGetMine.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
        mGetMine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GET_BY = GET_MINE;
                // The pressed tab gets the light grey background and the other tab white, marking
                // which list is shown.
                mGetMine.setBackgroundColor(Color.parseColor("#dddddd"));
                mGetFollowing.setBackgroundColor(Color.parseColor("#ffffff"));
                getMine();
            }
        });

        mGetFollowing = (TextView)findViewById(R.id.happening_following);
        mGetFollowing.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
        mGetFollowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GET_BY = GET_FOLLOWING;
                mGetMine.setBackgroundColor(Color.parseColor("#ffffff"));
                mGetFollowing.setBackgroundColor(Color.parseColor("#dddddd"));
                getFollowing();
            }
        });

        mHappeningsList = (ListView)findViewById(R.id.happening_container);
        mHappeningsList.setFastScrollEnabled(true);
        // The own-happenings tab loads first on creation, matching the GET_BY default.
        getMine();
    }


    /**
     * Handles a successful post fetch: it removes both post receivers so later broadcasts do not
     * reopen the screen, then opens PostDetailActivity with the fetched Post.
     */
    private BroadcastReceiver receiver_post = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if(extras != null){

                // Both unregister calls share one try, so if the first throws the second is
                // skipped.
                try{
                    unregisterReceiver(receiver_post);
                    unregisterReceiver(receiver_post_failed);
                }
                catch(Exception err){
                    err.printStackTrace();
                }

                Log.e("****BROADCAST RECEIVER", "Post Success: "+extras.get("post_detail"));
                mPost = (Post)extras.get("post_detail");

                mPostId = mPost.getId();

                //Start the activity
                Intent postDetail = new Intent(Session.currentSession().getContext(), PostDetailActivity.class);
                postDetail.putExtra("post", mPost);
                postDetail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(postDetail);

            }

        }
    };

    /**
     * Runs on the fetch-failed action and does not look at the extras, so any such broadcast
     * removes both post receivers and shows the expired toast.
     */
    private BroadcastReceiver receiver_post_failed = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            try{
                unregisterReceiver(receiver_post);
                unregisterReceiver(receiver_post_failed);
            }
            catch(Exception err){
                err.printStackTrace();
            }

            Log.e("****BROADCAST RECEIVER", "Post Fetch Failed ");

            Toast.makeText(Session.currentSession().getContext(), "This post has expired", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Handles a fetched user: it unregisters itself, then opens UserProfileActivity, started for a
     * result with request code 0.
     */
    private BroadcastReceiver receiver_user = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if(extras != null){

                try{
                    unregisterReceiver(receiver_user);
                }
                catch(Exception err){
                    err.printStackTrace();
                }

                Log.e("****BROADCAST RECEIVER", "User Success: "+extras.get("user_detail"));
                // The fetched User comes under "user_detail", and only its id is passed on, so the
                // profile screen works from the id alone.
                mUser = (User)extras.get("user_detail");

                mUserId = mUser.getId();

                //Start the activity
                Intent userDetail = new Intent(Session.currentSession().getContext(), UserProfileActivity.class);
                userDetail.putExtra("user_id", mUserId);
                userDetail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                HappeningsActivity.this.startActivityForResult(userDetail, 0);

                Log.e("****BROADCAST RECEIVER", "Activity Started ");

            }

        }
    };

    private BroadcastReceiver receiver_mine = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if(extras != null){
                // Both tabs listen on the same action, so an answer for another group is ignored
                // and this receiver stays registered for its own.
                if (!"news".equals(extras.getString("group"))) {
                    return; // an answer for the other tab
                }

                try{
                    unregisterReceiver(receiver_mine);
                }
                catch(Exception err){
                    err.printStackTrace();
                }



                // The "happenings" extra must be present; its entries are copied into a new mMine
                // so the adapter and the click handler below share that one list.
                ArrayList<Happening> happenings = (ArrayList)extras.getParcelableArrayList("happenings");
                mMine = new ArrayList();

                for (Object happening : happenings) {
                    mMine.add(happening);
                }


                adapter = new HappeningsAdapter(Session.currentSession().getContext(), mMine);
                mHappeningsList.setAdapter(adapter);
                // The listener is replaced each time a list arrives, so clicks always index the
                // list currently in the adapter.
                mHappeningsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Happening thisHappening = (Happening)mMine.get(position);

                        Log.e("****HAPPENING RECEIVER", "Click Item: "+thisHappening.getPkey()+" Type: "+thisHappening.getType());

                        if(thisHappening.getType().equals("post")){
                            // Starts the post fetch; the result arrives later as a broadcast,
                            // handled by receiver_post on success or receiver_post_failed on
                            // failure.
                            Post.fetch(thisHappening.getPkey());

                            IntentFilter filter_post = new IntentFilter();
                            filter_post.addAction("com.milevo.post.fetch.successful");
                            HappeningsActivity.this.registerReceiver(receiver_post, filter_post);

                            IntentFilter filter_post_fail = new IntentFilter();
                            filter_post_fail.addAction("com.milevo.post.fatch.failed");
                            HappeningsActivity.this.registerReceiver(receiver_post_failed, filter_post_fail);
                        }

                        // User happenings fetch the user by pkey and open the profile through
                        // receiver_user; a type that is neither "post" nor "user" makes the click
                        // do nothing.
                        if(thisHappening.getType().equals("user")){
                            User.fetch(thisHappening.getPkey());

                            IntentFilter filter_user = new IntentFilter();
                            filter_user.addAction("com.milevo.USER_DETAIL");
                            HappeningsActivity.this.registerReceiver(receiver_user, filter_user);
                        }


                    }
                });


            }

        }
    };

    private BroadcastReceiver receiver_following = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if(extras != null){
                // Mirror of receiver_mine for the "following" group: answers for any other group
                // are skipped and this receiver stays registered.
                if (!"following".equals(extras.getString("group"))) {
                    return; // an answer for the other tab
                }

                try{
                    unregisterReceiver(receiver_following);
                }
                catch(Exception err){
                    err.printStackTrace();
                }



                // Same copy as the own tab, into mFollowing, which the click handler below indexes
                // by position.
                ArrayList<Happening> happenings = (ArrayList)extras.getParcelableArrayList("happenings");
                mFollowing = new ArrayList();

                for (Object happening : happenings) {
                    mFollowing.add(happening);
                }


                adapter = new HappeningsAdapter(Session.currentSession().getContext(), mFollowing);
                mHappeningsList.setAdapter(adapter);
                mHappeningsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Happening thisHappening = (Happening)mFollowing.get(position);

                        Log.e("****HAPPENING RECEIVER", "Click Item: "+thisHappening.getPkey()+" Type: "+thisHappening.getType());

                        if(thisHappening.getType().equals("post")){
                            Post.fetch(thisHappening.getPkey());

                            IntentFilter filter_post = new IntentFilter();
                            filter_post.addAction("com.milevo.post.fetch.successful");
                            HappeningsActivity.this.registerReceiver(receiver_post, filter_post);

                            IntentFilter filter_post_fail = new IntentFilter();
                            filter_post_fail.addAction("com.milevo.post.fatch.failed");
                            HappeningsActivity.this.registerReceiver(receiver_post_failed, filter_post_fail);
                        }

                        if(thisHappening.getType().equals("user")){
                            User.fetch(thisHappening.getPkey());

                            IntentFilter filter_user = new IntentFilter();
                            filter_user.addAction("com.milevo.USER_DETAIL");
                            HappeningsActivity.this.registerReceiver(receiver_user, filter_user);
                        }


                    }
                });


            }

        }
    };




    /**
     * Requests the "news" group and switches listening from the following receiver to the own one.
     * The empty catch covers the case where receiver_following was never registered or has already
     * removed itself, since unregisterReceiver throws for an unregistered receiver.
     */
    public void getMine(){
        Happening.fetch("news");
        try{
            unregisterReceiver(receiver_following);
        }
        catch(Exception err){
        }
        IntentFilter filter_happenings = new IntentFilter();
        filter_happenings.addAction("com.milevo.HAPPENINGS");
        HappeningsActivity.this.registerReceiver(receiver_mine, filter_happenings);
    }

    /**
     * Counterpart of getMine for the "following" group; it removes receiver_mine first, so a late
     * "news" answer no longer replaces the list.
     */
    public void getFollowing(){
        Happening.fetch("following");
        try{
            unregisterReceiver(receiver_mine);
        }
        catch(Exception err){
        }
        IntentFilter filter_happenings = new IntentFilter();
        filter_happenings.addAction("com.milevo.HAPPENINGS");
        HappeningsActivity.this.registerReceiver(receiver_following, filter_happenings);
    }





}
