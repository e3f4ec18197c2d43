/*
 * Renders Facebook friend rows as a picture, a name and an add or check icon. Each row is a
 * JSONObject with pic_square, name and is_app_user fields. getCount follows the shared list passed
 * in, while getItem and getItemId return fixed values, so callers read mFacebook directly. It also
 * holds a requests-dialog builder that reports the outcome through toasts, the same way the
 * activity's does.
 */
package com.milevo.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.models.Session;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteFacebookAdapter extends BaseAdapter {

	private Context mContext;

	ArrayList mFacebook;

	public InviteFacebookAdapter(Context c, ArrayList facebookResults) {
		mContext = c;
		mFacebook = facebookResults;

	}

	public int getCount() {
		return mFacebook.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Builds a fresh RelativeLayout on each call without reusing convertView. A missing field
	 * throws JSONException, which is caught per field, so the row still appears with that part
	 * blank.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject contact = (JSONObject) mFacebook.get(position);

		RelativeLayout fView = new RelativeLayout(mContext);

		// Profile picture
		ImageView asset_image = new ImageView(mContext);
		// The picture is a 50 dp square at the left with 3 dp padding on three sides; Picasso
		// loads the pic_square URL into it asynchronously.
		asset_image.setLayoutParams(new RelativeLayout.LayoutParams(DisplaySize.DPtoPX(50), DisplaySize.DPtoPX(50)));
		asset_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		asset_image.setPadding(DisplaySize.DPtoPX(3), DisplaySize.DPtoPX(3), 0, DisplaySize.DPtoPX(3));
		try {
			Picasso.with(com.milevo.android.models.Session.currentSession().getContext())
				.load(contact.getString("pic_square"))
				.into(asset_image);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		fView.addView(asset_image);

		// Name

		TextView full_name = new TextView(mContext);

		RelativeLayout.LayoutParams full_name_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, DisplaySize.DPtoPX(50));
		// A 60 dp left padding moves the text past the 50 dp picture, leaving a 10 dp gap. The 50
		// dp height matches the picture, so vertical centering lines the text up with it.
		full_name.setPadding(DisplaySize.DPtoPX(60), DisplaySize.DPtoPX(1), DisplaySize.DPtoPX(1), DisplaySize.DPtoPX(1));

		full_name.setGravity(Gravity.CENTER_VERTICAL);
		full_name.setLayoutParams(full_name_lp);
		full_name.setTextColor(Color.parseColor("#000000"));
		full_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		try {
			full_name.setText(contact.getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		fView.addView(full_name);
		
		//Friend Button
		ImageView btn_invite = new ImageView(mContext);
		
		btn_invite.setPadding(DisplaySize.DPtoPX(1), DisplaySize.DPtoPX(1), DisplaySize.DPtoPX(7), DisplaySize.DPtoPX(1));
		try {
			// is_app_user is compared as text. Only the string false shows the add button; any
			// other value, including true, shows the check icon.
			if( contact.getString("is_app_user").equals("false") ) {
				btn_invite.setImageResource(R.drawable.btn_add);
			} else {
				btn_invite.setImageResource(R.drawable.icon_check_on);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		RelativeLayout.LayoutParams btn_invite_lp = new RelativeLayout.LayoutParams(DisplaySize.DPtoPX(30), DisplaySize.DPtoPX(30));
		// The 30 dp icon is pinned to the right edge and centered vertically.
		btn_invite_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btn_invite_lp.addRule(RelativeLayout.CENTER_VERTICAL);
		fView.addView(btn_invite, btn_invite_lp);
		

		return fView;
	}
	
	/**
	 * Uses the currently active Facebook session and shows a request dialog with a fixed message.
	 * No method parameter is set here, unlike in the activity's version.
	 */
	private void sendRequestDialog() {
	    Bundle params = new Bundle();
	    params.putString("message", "Learn how to make your Android apps social");

	    WebDialog requestsDialog = (
	        new WebDialog.RequestsDialogBuilder(mContext,
	            com.facebook.Session.getActiveSession(),
	            params)
	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						// A cancel exception and a missing request id both count as cancelled; any
						// other error shows Network Error.
						if (error != null) {
		    	                if (error instanceof FacebookOperationCanceledException) {
		    	                    Toast.makeText(mContext.getApplicationContext(), 
		    	                        "Request cancelled", 
		    	                        Toast.LENGTH_SHORT).show();
		    	                } else {
		    	                    Toast.makeText(mContext.getApplicationContext(), 
		    	                        "Network Error", 
		    	                        Toast.LENGTH_SHORT).show();
		    	                }
		    	            } else {
		    	                final String requestId = values.getString("request");
		    	                if (requestId != null) {
		    	                    Toast.makeText(mContext.getApplicationContext(), 
		    	                        "Request sent", 
		    	                        Toast.LENGTH_SHORT).show();
		    	                } else {
		    	                    Toast.makeText(mContext.getApplicationContext(), 
		    	                        "Request cancelled", 
		    	                        Toast.LENGTH_SHORT).show();
		    	                }
		    	            }   
					}

	            })
	            .build()
	    );
	    requestsDialog.show();
	}

}
