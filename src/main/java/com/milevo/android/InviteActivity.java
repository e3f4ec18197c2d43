/*
 * Lets the user pick people to invite, either from device contacts that have an email address or
 * through a Facebook requests dialog. onStart loads contact email rows into an InviteAdapter on a
 * multi-choice list. The send button collects the checked rows' addresses, records each one with
 * the current user, and hands them to an email chooser. The Facebook path sets FIND_BY and opens
 * the Facebook session, and SessionStatusCallback shows the requests dialog once the session
 * reports opened. The Facebook session survives recreation because onCreate restores it,
 * onActivityResult forwards to it and onSaveInstanceState saves it.
 */
package com.milevo.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.milevo.android.helpers.Theme;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends Activity implements View.OnClickListener {	
	
	private static String TAG = InviteActivity.class.getName();
	private TextView mBack, mInviteFacebook, mInvitePhone;
	private ListView mInviteList;
	private static final int PICK_CONTACT = 100;
	/**
	 * Holds whichever adapter was last installed on mInviteList; onClick casts it to InviteAdapter
	 * to read rows by position.
	 */
	private BaseAdapter adapter;
	/**
	 * mContacts holds the name/email maps from the contacts query, and mFacebook holds the JSON
	 * friend rows from the friends query.
	 */
	private ArrayList mContacts, mFacebook, mSelectedUsers;
	private Button mSendMessage;
	
	/**
	 * This one instance is passed to every session restore and open call, so every state change of
	 * the Facebook session reaches SessionStatusCallback.call.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	private static final int FIND_BY_PHONE = 1;
	private static final int FIND_BY_FACEBOOK = 2;
	/**
	 * Current mode, read by SessionStatusCallback. The requests dialog only appears when this is
	 * FIND_BY_FACEBOOK, so a session opened from a cached token while in phone mode shows nothing.
	 */
	private int FIND_BY = FIND_BY_PHONE;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        // This is com.facebook.Session; the app's own session model is always written fully
        // qualified as com.milevo.android.models.Session. An existing active session is reused.
        // Otherwise one is restored from saved state or created fresh, made active, and opened
        // without UI if a cached token was loaded.
        Session session = Session.getActiveSession();
        if (session == null) {
            if(savedInstanceState != null) {
                session = Session.restoreSession(InviteActivity.this, null, statusCallback, savedInstanceState);
            }
            if(session == null) {
                session = new Session(InviteActivity.this);
            }
            Session.setActiveSession(session);
            if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            	session.openForRead(new Session.OpenRequest(InviteActivity.this).setCallback(statusCallback));
            }
        }
        
        
        mBack = (TextView)findViewById(R.id.invite_back);
        // The back, phone and Facebook labels all take their text color from Theme.getThemeColor,
        // applied to the app session's getBackpeddler value.
        mBack.setTextColor(getResources().getColor(Theme.getThemeColor(com.milevo.android.models.Session.currentSession().getBackpeddler())));
        mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        mInvitePhone = (TextView)findViewById(R.id.invite_by_phone);
        mInvitePhone.setTextColor(getResources().getColor(Theme.getThemeColor(com.milevo.android.models.Session.currentSession().getBackpeddler())));
        mInvitePhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FIND_BY = FIND_BY_PHONE;
				// Grey marks the phone tab as selected and white clears the Facebook tab; the
				// contact list is then reloaded.
				mInvitePhone.setBackgroundColor(Color.parseColor("#dddddd"));
				mInviteFacebook.setBackgroundColor(Color.parseColor("#ffffff"));
				getContacts();
			}
		});
        
        mInviteFacebook = (TextView)findViewById(R.id.invite_by_facebook);
        mInviteFacebook.setTextColor(getResources().getColor(Theme.getThemeColor(com.milevo.android.models.Session.currentSession().getBackpeddler())));
        mInviteFacebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FIND_BY = FIND_BY_FACEBOOK;
				// The dialog itself appears later, from the status callback, once the session is
				// open.
				getFacebook();
			}
		});
        
        mInviteList = (ListView)findViewById(R.id.invite_container);
        // Multiple choice makes the ListView track checked positions for the CheckedTextView rows;
        // onClick reads them back through getCheckedItemPositions.
        mInviteList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mInviteList.setItemsCanFocus(false);
        mInviteList.setFastScrollEnabled(true);
        mSendMessage = (Button)findViewById(R.id.invite_send);
        mSendMessage.setOnClickListener(this);
        
        
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to the foreground, so the list is rebuilt from the current contacts
		// each time.
		getContacts();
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

	@Override
	public void onClick(View v) {
		// The array has an entry for each position whose check state was recorded, with a true or
		// false value, and only true entries are invited. For example, checked positions 0 and 3
		// give keys 0 and 3, and emailList gets row 3's address at index 1.
		SparseBooleanArray checked = mInviteList.getCheckedItemPositions();
		ArrayList selectedItems = new ArrayList();
		String[] emailList = new String[checked.size()];
		for (int i = 0; i < checked.size(); i++) {
			// Item position in adapter
			int position = checked.keyAt(i);

			// Add contact if it is checked
			if (checked.valueAt(i)) {
				// Rows are read straight from the adapter's mContacts list by position because
				// InviteAdapter.getItem returns null.
				selectedItems.add(((InviteAdapter) adapter).mContacts.get(position));
				String email = ((HashMap<String, String>) ((InviteAdapter) adapter).mContacts.get(position)).get("email");
				emailList[i] = email;
				// Each chosen address is also reported to the current user's inviteEmail before
				// the email app opens.
				com.milevo.android.models.Session.currentSession().getCurrentUser().inviteEmail(email);
			}
		}
		
		//Send to email(s)
		Intent email = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email.
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_EMAIL  , emailList);
		email.putExtra(Intent.EXTRA_SUBJECT, "Join me at MileVo");
		email.putExtra(Intent.EXTRA_TEXT   , "Learn more at http://www.rideshare.example");

		// createChooser shows the app picker titled Invite every time instead of going to a
		// default app.
		startActivity(Intent.createChooser(email, "Invite"));
	
		
	}
	
	public void getContacts() {
		// The content resolver comes from the app session's context rather than from the activity.
		ContentResolver cr = com.milevo.android.models.Session.currentSession().getContext().getContentResolver();
		String[] PROJECTION = new String[] {
		    ContactsContract.CommonDataKinds.Email._ID,
		    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
		    ContactsContract.CommonDataKinds.Email.PHOTO_ID,
		    ContactsContract.CommonDataKinds.Email.DATA,
		    ContactsContract.CommonDataKinds.Email.CONTACT_ID,
		};
		String order = "CASE WHEN " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
		    + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
		    + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + ", "
		    + ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE";
		// Drops rows with an empty address. A NULL address is also dropped, because NOT LIKE
		// applied to NULL is not true.
		String filter = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE '' ";
		Cursor c = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, null, order);
        // The list is rebuilt from scratch on each call, so repeated loads do not duplicate rows.
        mContacts = new ArrayList();
		while(c.moveToNext()) {
			HashMap<String, String> data = new HashMap<String, String>();
			// Each row becomes a map with the keys name and email, which are the keys
			// InviteAdapter and onClick read.
			data.put("name", c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME)));
			data.put("email", c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
			mContacts.add(data);
		}
		c.close();
        
        // With no rows the adapter is not replaced, so the list keeps whatever it showed before.
        if(mContacts.size()>0){
            adapter = new InviteAdapter(com.milevo.android.models.Session.currentSession().getContext(), mContacts);
            mInviteList.setAdapter(adapter);
        }
		
	}
	
	public void getFacebook() {
		Session session = Session.getActiveSession();
		// A session that is neither opened nor closed is opened here with the basic_info, email
		// and user_birthday read permissions. Otherwise openActiveSession builds or reopens the
		// active session and may show login UI.
		if (!session.isOpened() && !session.isClosed()) {    
			Log.e("****FACEBOOK SESSION", "Open for read request");
	        session.openForRead(new Session.OpenRequest(this)
	        		.setPermissions(Arrays.asList("basic_info","email","user_birthday")) 
	        		.setCallback(statusCallback));
	    } else {    
	    	Log.e("****FACEBOOK SESSION", "Open active session");
	        Session.openActiveSession(this, true, statusCallback);
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    Session session = Session.getActiveSession();
	    // Forwarding the result lets the Facebook login activity's answer complete the pending
	    // open, which then triggers statusCallback.
	    session.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    Session session = Session.getActiveSession();
	    // Stores the session so that onCreate can restore it with restoreSession after the
	    // activity is recreated.
	    Session.saveSession(session, outState);
	}
	
	private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	// Called on every session state change; only an opened session in Facebook mode leads
        	// to the requests dialog.
        	if(session.isOpened()) {
            	Log.e("****FACEBOOK SESSION", "Session Open");
            	session.getAccessToken();
            	if(FIND_BY == FIND_BY_FACEBOOK) {
            		sendRequestDialog(session);
            	}
            } else {
            	Log.e("****FACEBOOK SESSION", "Session Not Open");
            }
        }
    }
	
	private void requestMyAppFacebookFriends(Session session) {
	    mFacebook = new ArrayList<JSONObject>();
	    // Selects each friend's uid, name, square picture and is_app_user flag, ordered by last
	    // name. It is sent as a GET to /fql with the query in parameter q.
	    String fqlQuery = "SELECT uid,name,pic_square, is_app_user FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())order by last_name";
	    Bundle params = new Bundle();
	    params.putString("q", fqlQuery);
	    Request request = new Request(session,
	            "/fql",
	            params,
	            HttpMethod.GET,
	            new Request.Callback() {
		            // Runs when the asynchronous batch finishes. Each object in the response's
		            // data array is added to mFacebook. A JSONException stops parsing before the
		            // adapter is set, so the list view is left unchanged.
		            public void onCompleted(Response response) {
		            	Log.e(TAG, "Result: " + response.toString());
		            	try {
		            		GraphObject go = response.getGraphObject();
			            	JSONObject jso = go.getInnerJSONObject();
			            	Log.e("data", jso.toString(0));
			            	JSONArray arr = jso.getJSONArray("data");
			            	for (int i = 0; i < arr.length(); i++)
			            	{
			            	    JSONObject obj = arr.getJSONObject(i);
			            	    Log.e("uid", obj.getString("uid"));
			            	    Log.e("name", obj.getString("name"));
			            	    Log.e("pic_square", obj.getString("pic_square"));
			            	    Log.e("is_app_user", obj.getString("is_app_user"));
			            	    mFacebook.add(obj);
			            	}
			            
			            	// As on the contacts path, an empty result keeps the current adapter.
			            	if (mFacebook.size() > 0) {
					        	adapter = new InviteFacebookAdapter(com.milevo.android.models.Session.currentSession().getContext(), mFacebook);
					            mInviteList.setAdapter(adapter);
					        }
		            	} catch (JSONException e) {
		            		e.printStackTrace();
		            	}
		            }
	        }                         
	    );
	    // executeBatchAsync returns at once; the list is filled from the callback above.
	    Request.executeBatchAsync(request);
	}
	
	private void sendRequestDialog(Session session) {
	    Bundle params = new Bundle();
	    // apprequests asks the dialog to send a request to friends carrying the given message.
	    params.putString("method", "apprequests");   
	    params.putString("message", "Join me at MileVo! Click to download.");   

	    WebDialog requestsDialog = (
	        new WebDialog.RequestsDialogBuilder(this, session, params)
	        	
	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
	    	        

					@Override
	                public void onComplete(Bundle values, FacebookException error) {
	    	            // A FacebookOperationCanceledException means the user dismissed the
	    	            // dialog; any other error is shown as a network error.
	    	            if (error != null) {
	    	                if (error instanceof FacebookOperationCanceledException) {
	    	                    Toast.makeText(getApplicationContext(), 
	    	                        "Request cancelled", 
	    	                        Toast.LENGTH_SHORT).show();
	    	                } else {
	    	                    Toast.makeText(getApplicationContext(), 
	    	                        "Network Error", 
	    	                        Toast.LENGTH_SHORT).show();
	    	                }
	    	            } else {
	    	                // With no error, a request id in the result means the request went
	    	                // out; a missing id is treated as a cancel.
	    	                final String requestId = values.getString("request");
	    	                if (requestId != null) {
	    	                    Toast.makeText(getApplicationContext(), 
	    	                        "Request sent", 
	    	                        Toast.LENGTH_SHORT).show();
	    	                } else {
	    	                    Toast.makeText(getApplicationContext(), 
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
