/*
 * Builds the quick-view card for one post. loadPostDetail inflates the detail layout and stacks
 * the picture in its image container, plus overlays for caption, expiry, activity count and video.
 * The same call starts a comment fetch and registers receiver_comments. That receiver later
 * unregisters itself and adds a comment list to the same inflated view. It reads detailView, which
 * loadPostDetail sets before registering, and appends to mData_Comments. The constructor's context
 * does all inflating, registering and activity starts.
 */
package com.milevo.android.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.milevo.android.CommentsAdapter;
import com.milevo.android.Manifest;
import com.milevo.android.PostDetailActivity;
import com.milevo.android.PostsActivity;
import com.milevo.android.R;
import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.helpers.PicassoLoader;
import com.milevo.android.helpers.PostActivity;
import com.milevo.android.helpers.PostExpiration;
import com.milevo.android.models.Comment;
import com.milevo.android.models.Post;

import java.util.ArrayList;

public class PostQuickView extends PostsActivity {
	
	/**
	 * Untyped list that the receiver appends each fetched Comment to before handing it to
	 * CommentsAdapter; nothing clears it, so a second load on the same object would add to the
	 * earlier comments.
	 */
	private ArrayList mData_Comments = new ArrayList();
	/**
	 * Context for inflating, for every created view, for registering and unregistering the
	 * receiver and for starting PostDetailActivity.
	 */
	private Context mContext;
	private Post mDataPost;
	private BaseAdapter adapter;
	/**
	 * Set by loadPostDetail and read by the receiver to find the comments container.
	 */
	private View detailView;
	private String post_id;
	private View peddleboardView;
	
	/**
	 * Keeps the context and post; nothing is built until loadPostDetail is called.
	 */
	public PostQuickView(Context c, String post_id, Post post){
		mContext = c;
		this.post_id = post_id;
		mDataPost = post;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
    
    /**
     * Returns a new view on each call. Overlays are added to the FrameLayout post_detail_image in
     * order, so each later view draws over the earlier ones and over the image.
     */
    public View loadPostDetail(){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        detailView = inflater.inflate(R.layout.post_detail, null);
    
    	// Comments come back on the com.milevo.COMMENTS broadcast handled by
    	// receiver_comments.
    	Comment.fetch(mDataPost);
    	
    	// comments
    	IntentFilter filter_comments = new IntentFilter();
        filter_comments.addAction("com.milevo.COMMENTS");
        // Android 13 added the export flag for receivers registered at runtime.
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Older versions take no flag;
        // there the app's signature permission keeps them out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver_comments, filter_comments, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver_comments, filter_comments, Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }

        
    	// image 
    	FrameLayout image_container = (FrameLayout) detailView.findViewById(R.id.post_detail_image);
        
    	ImageView img = new ImageView(mContext);
    	// Square image whose side is 90% of the display width as given by
    	// DisplaySize.getPercentageWidth, centre-cropped to fill it.
    	img.setLayoutParams(new FrameLayout.LayoutParams(DisplaySize.getPercentageWidth(90), DisplaySize.getPercentageWidth(90)) );
    	img.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	
    	Log.e("****DETAIL VIEW", " Image: " + mDataPost.getImage());
        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// add content view count
            	mDataPost.getPostViews();

				// Each tap first calls getPostViews on the post, then opens PostDetailActivity
				// with the whole post under the "post" extra. putExtra accepts the post only
				// because Post is Parcelable or Serializable.
				Intent postDetail = new Intent(mContext, PostDetailActivity.class);
				Log.e("****DETAIL VIEW", " ID: " + mDataPost.id);
				postDetail.putExtra("post", mDataPost);

				mContext.startActivity(postDetail);
            }
        });
    	
    	PicassoLoader.load(mDataPost.getImage(), "225", img);
    	
    	image_container.addView(img);  
    	
    	
    	// caption 
    	if(mDataPost.getMessage().length() > 0){
        	// Built only for a non-empty message. The caption is white with a one-pixel black
        	// shadow, pinned top-left at the image's width with 3 dp left padding.
        	TextView img_caption = new TextView(mContext);
        	img_caption.setLayoutParams(new FrameLayout.LayoutParams(DisplaySize.getPercentageWidth(90), LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT ) );
        	img_caption.setPadding(DisplaySize.DPtoPX(3f), DisplaySize.DPtoPX(1f), 0, DisplaySize.DPtoPX(1f));
        	img_caption.setTextColor(Color.parseColor("#ffffff"));
        	img_caption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        	img_caption.setShadowLayer(1f, 1f, 1f, Color.parseColor("#000000"));
        	img_caption.setText(mDataPost.getMessage());
        	
        	image_container.addView(img_caption);
    	}
    	
        
    	// expires
    	if(  mDataPost.getExpires_in() != null ){
    		// The expiry string is divided by 1000 and cast to int, which drops the remainder:
    		// "90500" gives 90. A non-numeric value makes parseLong throw NumberFormatException.
    		Long millis = Long.parseLong( mDataPost.getExpires_in() );
    		Integer secs = (int) (millis/1000);
    		
    		ImageView corner_img = new ImageView(mContext);
    		corner_img.setLayoutParams(new FrameLayout.LayoutParams(DisplaySize.DPtoPX(60f), DisplaySize.DPtoPX(60f), Gravity.TOP | Gravity.RIGHT ) );
    		// PostExpiration picks the corner badge image from the remaining seconds.
    		corner_img.setImageResource( PostExpiration.getExpirationColor(mContext, secs) );
        	
        	TextView expires = new TextView(mContext);
        	expires.setLayoutParams(new FrameLayout.LayoutParams(DisplaySize.DPtoPX(25f), DisplaySize.DPtoPX(22f), Gravity.CLIP_HORIZONTAL | Gravity.RIGHT) );
        	expires.setPadding(0, DisplaySize.DPtoPX(1f), DisplaySize.DPtoPX(1f), 0);
        	expires.setTextColor(Color.parseColor("#FFFFFF"));
        	expires.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        	expires.setText(PostExpiration.getExpiration(secs));
        	
        	TextView expires_label = new TextView(mContext);
        	// The number sits in a 22 dp box, while the label's box is 40 dp tall with 22 dp top
        	// padding. The label's text therefore starts just under the number, in the same
        	// right-hand column.
        	expires_label.setLayoutParams(new FrameLayout.LayoutParams(DisplaySize.DPtoPX(25f), DisplaySize.DPtoPX(40f), Gravity.CLIP_HORIZONTAL | Gravity.RIGHT) );
        	expires_label.setPadding(0, DisplaySize.DPtoPX(22f), DisplaySize.DPtoPX(1f), 0);
        	expires_label.setTextColor(Color.parseColor("#FFFFFF"));
        	expires_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        	expires_label.setText(PostExpiration.getExpirationLabel(secs));
        	
        	// Badge goes first so the number and label draw over it.
        	image_container.addView(corner_img);
        	image_container.addView(expires);
        	image_container.addView(expires_label);
        	
        	
    		// milevo board
    		FrameLayout milevo_board = new FrameLayout(mContext);
    		// White 250 × 100 dp holder placed 40 dp in from the top and right, created only for
    		// posts with an expiry. It starts invisible and carries id peddleboard_holder, through
    		// which findViewById can reach it in this view.
    		FrameLayout.LayoutParams milevo_board_layout = new FrameLayout.LayoutParams(DisplaySize.DPtoPX(250f), DisplaySize.DPtoPX(100f), Gravity.TOP | Gravity.RIGHT);
    		milevo_board_layout.setMargins(0, DisplaySize.DPtoPX(40f), DisplaySize.DPtoPX(40f), 0);
    		milevo_board.setLayoutParams(milevo_board_layout);
    		milevo_board.setId(R.id.peddleboard_holder);
    		milevo_board.setBackgroundColor(Color.parseColor("#FFFFFF"));
    		
    		milevo_board.setVisibility(View.INVISIBLE);
    		image_container.addView(milevo_board);
    	}
    	
        
    	// activity 
        Integer activity_count = Integer.parseInt(mDataPost.getWinks()) + Integer.parseInt(mDataPost.getComments()) + Integer.parseInt(mDataPost.getViews());
        // Activity is winks + comments + views, each parsed from a string; "2", "1" and "5" give
        // 8. The 8 is shown as text and also picks the icon. A total of 0 adds nothing, and any
        // non-numeric count makes parseInt throw.
        if(activity_count > 0 ){    		
        	ImageView activity_img = new ImageView(mContext);
        	activity_img.setLayoutParams(new FrameLayout.LayoutParams(DisplaySize.DPtoPX(35f), DisplaySize.DPtoPX(35f), Gravity.BOTTOM | Gravity.RIGHT) );
        	activity_img.setPadding(0, 0, 0, DisplaySize.DPtoPX(1f));
        	activity_img.setImageResource( PostActivity.getActivityIcon(mContext, activity_count.toString()) );
        	
        	TextView activity = new TextView(mContext);
        	activity.setLayoutParams(new FrameLayout.LayoutParams(DisplaySize.DPtoPX(35f), DisplaySize.DPtoPX(17f), Gravity.BOTTOM | Gravity.RIGHT) );
        	// Bottom padding of 6 dp raises the count inside its 17 dp box so it sits over the 35
        	// dp icon.
        	activity.setPadding(0, 0, 0, DisplaySize.DPtoPX(6f));
        	activity.setTextColor(Color.parseColor("#FFFFFF"));
        	activity.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        	activity.setGravity(Gravity.CENTER);
        	activity.setText(activity_count.toString());
        	
        	image_container.addView(activity_img);
        	image_container.addView(activity);
        }
        
        
        // video indicator
        if( !mDataPost.getVideo().equals("") ){    		
        	// Half-transparent play icon centred over the image whenever the video string is not
        	// empty; a null video throws NullPointerException at the equals check.
        	ImageView play_img = new ImageView(mContext);
        	play_img.setLayoutParams(new FrameLayout.LayoutParams(DisplaySize.DPtoPX(40f), DisplaySize.DPtoPX(40f), Gravity.CENTER) );
        	play_img.setAlpha(0.5f);
        	play_img.setImageResource( R.drawable.icon_play );
        	
        	image_container.addView(play_img);
        }

        // Returned before any comments arrive; the receiver adds the list to this same view later.
        return detailView;
    }
    
    
    /**
     * Registered in loadPostDetail and removed on the first broadcast that carries extras; an
     * intent with no extras is ignored and leaves the receiver registered.
     */
    private BroadcastReceiver receiver_comments = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	
            Bundle extras = intent.getExtras();

            if (extras != null) {            	
                // we are done, clean up
                mContext.unregisterReceiver( receiver_comments );
               
                ArrayList oComment = extras.getParcelableArrayList("comments");
                
                // Each element is cast to Comment for logging, so an entry of another type throws
                // ClassCastException here.
                for(Object comment : oComment ) {
                	Log.d("****COMMENT RECEIVER", "Comment: " + ((Comment) comment).getMessage() );
                	mData_Comments.add(comment);
                }
                
            	
               // add comments
               if(mData_Comments.size() > 0){
               	// With no comments nothing is added. Otherwise the container is set to 90% of
               	// display width and full parent height and given a new ListView.
               	FrameLayout comments_container = (FrameLayout) detailView.findViewById(R.id.post_detail_comments);
               	comments_container.setLayoutParams(new LinearLayout.LayoutParams(DisplaySize.getPercentageWidth(90), LayoutParams.MATCH_PARENT) );
               	ListView comments_list = new ListView(mContext);

               	comments_container.addView(comments_list);
               	
            	// Kept in a field; it reads from mData_Comments, the list filled just above.
            	adapter = new CommentsAdapter(mContext, mData_Comments, mDataPost);
            	
            	comments_list.setAdapter(adapter);
               }
                
            }    
        }
    };
 
}
