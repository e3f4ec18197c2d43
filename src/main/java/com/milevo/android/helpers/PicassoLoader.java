/*
 * Loads server images into ImageViews with Picasso, building each URL from RestClient.baseURL()
 * plus a relative path. The authenticated loaders append the session's username and API key as
 * query parameters, and loadUnauth sends the bare path. Any size other than "full" adds equal
 * width and height parameters.
 */
package com.milevo.android.helpers;

import android.widget.ImageView;

import com.milevo.android.models.Session;
import com.milevo.android.utils.CircleTransform;
import com.vellevan.restclient.RestClient;
import com.squareup.picasso.Picasso;

public class PicassoLoader {

    private static AppPreferences _appPrefs;

    public static void load(String url, String size, ImageView img) {
        _appPrefs = new AppPreferences(Session.currentSession().getContext());
        String URL =  RestClient.baseURL()+url+"?username="+Session.currentSession().getUsername()+"&api_key="+Session.currentSession().getApi_key();
        // size must be non-null. For example, url "/img/7" and size "120" give base +
        // "/img/7?username=u&api_key=k&width=120&height=120".
        if(!size.equals("full"))
            URL += "&width="+size+"&height="+size;
        // Exceptions thrown while setting up the load are swallowed, leaving the ImageView
        // unchanged.
        try {
            Picasso.with(Session.currentSession().getContext())
                    .load(URL)
                    .into(img);
        } catch(Exception e) {
            // loading errors are ignored
        }
    }
    public static void load_circle(String url, String size, ImageView img) {
	    _appPrefs = new AppPreferences(Session.currentSession().getContext());
        String URL =  RestClient.baseURL()+url+"?username="+Session.currentSession().getUsername()+"&api_key="+Session.currentSession().getApi_key();
        if(!size.equals("full"))
            URL += "&width="+size+"&height="+size;
        try {
            Picasso.with(Session.currentSession().getContext())
                    .load(URL)
                    .transform(new CircleTransform())
                    .into(img);
        } catch(Exception e) {
            // loading errors are ignored
        }
    }
    public static void loadUnauth(String url, String size, ImageView img) {
        _appPrefs = new AppPreferences(Session.currentSession().getContext());
        String URL =  RestClient.baseURL()+url;
        // This uses "?" rather than "&" because no authentication parameters come before the size.
        if(!size.equals("full"))
            URL += "?width="+size+"&height="+size;
        try {
            Picasso.with(Session.currentSession().getContext())
                    .load(URL)
                    .into(img);
        } catch(Exception e) {
            // loading errors are ignored
        }
    }
}
