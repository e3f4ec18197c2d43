/*
 * Builds a grid of ten tappable expiry tiles for a single post. loadPeddleBoard inflates the
 * layout, sizes each tile from the caller's width and wires its click to milevo. milevo passes
 * that tile's fixed seconds string to the post given at construction. Every click reads that post,
 * so it must be supplied through the constructor before any tile is tapped.
 */
package com.milevo.android.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.milevo.android.R;
import com.milevo.android.models.Post;
import com.milevo.android.models.Session;

/**
 * Grid of milevo time options for one post. Each option hands the post a delay in seconds,
 * passed as a string.
 */
public class PeddleBoard extends Activity {

	/**
	 * Holds the board from the latest loadPeddleBoard call; each call replaces it.
	 */
	private View peddleboardView;
	/**
	 * Post that receives the chosen delay; only the constructor sets it.
	 */
	private Post mDataPost;
	
	/**
	 * Stores the post that every tile click passes its delay to.
	 */
	public PeddleBoard(Post post){
		mDataPost = post;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    
	}
	
	/**
	 * Returns a newly inflated board on each call, and the caller attaches it. Tiles are square
	 * with side container_width / 5 in integer division, so a width of 1080 gives 216 px, and 1083
	 * also gives 216.
	 */
	public View loadPeddleBoard(Integer container_width){
    	LayoutInflater inflater = (LayoutInflater) Session.currentSession().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates through the context held by Session.currentSession(), not through this
        // activity, and with no parent, so the view is unattached until the caller adds it
        // somewhere.
        peddleboardView = inflater.inflate(R.layout.peddle_board, null);
        
        // All ten tiles get this same LayoutParams object, so a later change to it reaches every
        // tile.
        FrameLayout.LayoutParams peddleboard_layout = new FrameLayout.LayoutParams(container_width / 5, container_width / 5);
        
        LinearLayout now = (LinearLayout) peddleboardView.findViewById(R.id.peddle_board_now);
        now.setLayoutParams(peddleboard_layout);
        
        now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Zero seconds is the immediate choice.
            	milevo(v, "0");
			}
		});
        
        
        LinearLayout five_min = (LinearLayout) peddleboardView.findViewById(R.id.peddle_board_five_min);
        five_min.setLayoutParams(peddleboard_layout);
        
        five_min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// 300 is 5 × 60 seconds.
            	milevo(v, "300");
			}
		});
        
        
        LinearLayout thirty_min = (LinearLayout) peddleboardView.findViewById(R.id.peddle_board_thirty_min);
        thirty_min.setLayoutParams(peddleboard_layout);
        
        thirty_min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	milevo(v, "1800");
			}
		});
        
        
        LinearLayout one_hour = (LinearLayout) peddleboardView.findViewById(R.id.peddle_board_one_hour);
        one_hour.setLayoutParams(peddleboard_layout);
        
        one_hour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// 3600 is 60 × 60 seconds.
            	milevo(v, "3600");
			}
		});
        
        
        LinearLayout six_hours = (LinearLayout) peddleboardView.findViewById(R.id.peddle_board_six_hours);
        six_hours.setLayoutParams(peddleboard_layout);
        
        six_hours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// 21600 is 6 × 3600 seconds.
            	milevo(v, "21600");
			}
		});
        
        
        LinearLayout twelve_hours = (LinearLayout) peddleboardView.findViewById(R.id.peddle_board_twelve_hours);
        twelve_hours.setLayoutParams(peddleboard_layout);
        
        twelve_hours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// 43200 is 12 × 3600 seconds.
            	milevo(v, "43200");
			}
		});
        
        
        LinearLayout one_day = (LinearLayout) peddleboardView.findViewById(R.id.peddle_board_one_day);
        one_day.setLayoutParams(peddleboard_layout);
        
        one_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// 86400 is 24 × 3600 seconds.
            	milevo(v, "86400");
			}
		});
        
        
        LinearLayout seven_days = (LinearLayout) peddleboardView.findViewById(R.id.peddle_board_seven_days);
        seven_days.setLayoutParams(peddleboard_layout);
        
        seven_days.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// 604800 is 7 × 86400 seconds.
            	milevo(v, "604800");
			}
		});
        
        
        LinearLayout thirty_days = (LinearLayout) peddleboardView.findViewById(R.id.peddle_board_thirty_days);
        thirty_days.setLayoutParams(peddleboard_layout);
        
        thirty_days.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// 2592000 is 30 × 86400 seconds.
            	milevo(v, "2592000");
			}
		});
        
        
        LinearLayout never = (LinearLayout) peddleboardView.findViewById(R.id.peddle_board_never);
        never.setLayoutParams(peddleboard_layout);
        
        never.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Sends the four-letter string "null", not a null reference, so the post gets a
            	// non-null string from this tile as from every other.
            	milevo(v, "null");
			}
		});

        
        // Same view that was stored in peddleboardView above.
        return peddleboardView;
	}
	
	/**
	 * Passes the tile's seconds string unchanged to the post held since construction.
	 */
	public void milevo(View v, String expires){
		mDataPost.milevo(expires);
	}
}
