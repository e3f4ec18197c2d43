/*
 * Supplies the contact rows for the invite list. Each entry in the shared list is a map with name
 * and email keys, shown as a checkable line "name [email]".
 */
package com.milevo.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class InviteAdapter extends BaseAdapter {

    private Context mContext;
    private LinearLayout fView;
    
    /**
     * Package-visible so InviteActivity can read rows by position, since getItem returns null.
     */
    ArrayList mContacts;

    public InviteAdapter(Context c, ArrayList contactResults) {
        mContext = c;
        mContacts = contactResults;

    }

    public int getCount() {
        return mContacts.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String, String> contact = (HashMap<String, String>) mContacts.get(position);
		
		// A new CheckedTextView is built on every call and convertView is not reused. Because it
		// is Checkable, it shows the check state that the multi-choice ListView tracks.
		CheckedTextView check_view = new CheckedTextView(mContext);
		check_view.setText(contact.get("name").toString()+" ["+contact.get("email").toString()+"]");
		check_view.setCheckMarkDrawable(R.drawable.checkbox);
		check_view.setTextColor(Color.parseColor("#333333"));
		check_view.setTextSize(16);
		check_view.setGravity(Gravity.CENTER_VERTICAL);
		check_view.setPadding(10, 0, 0, 0);
		return check_view;
    }
    
}
