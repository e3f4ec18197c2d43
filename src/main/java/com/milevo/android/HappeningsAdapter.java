/*
 * Adapts a list of Happening objects to rows inflated from happening_list_row, showing the user's
 * avatar, name and message. The list is the caller's own, so getCount follows its size.
 */
package com.milevo.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milevo.android.helpers.PicassoLoader;
import com.milevo.android.models.Happening;

import java.util.ArrayList;

public class HappeningsAdapter extends BaseAdapter {
    private Context mContext;
    ArrayList mHappenings;
    /**
     * Reassigned on every getView call, so they only point at the views of the row being built.
     */
    private ImageView mUserImage;
    private TextView mUsername;
    private TextView mMessage;


    // Constructor
    public HappeningsAdapter(Context c, ArrayList happeningResults){
        mContext = c;
        mHappenings = happeningResults;
    }

    public int getCount() {
        return mHappenings.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // inflate a new row for each happening referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {

        Happening oHappening = (Happening)mHappenings.get(position);

        View view;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is not reused; inflating with a
        // null parent drops any layout params set on the root of happening_list_row.
        view = inflater.inflate(R.layout.happening_list_row, null);

        mUserImage = (ImageView)view.findViewById(R.id.happening_user_image);
        mUsername = (TextView)view.findViewById(R.id.happening_user_name);
        mMessage = (TextView)view.findViewById(R.id.happening_message);

        // An empty image string shows the bundled default avatar instead of loading through
        // PicassoLoader.
        if(!oHappening.getUser_image().equals("")){
            PicassoLoader.load_circle(oHappening.getUser_image(), "70", mUserImage);
        }
        else{
            mUserImage.setImageResource(R.drawable.ic_user_image_default);
        }
        mUsername.setText(oHappening.getUsername());
        mMessage.setText(oHappening.getMessage());


        return view;
    }


}
