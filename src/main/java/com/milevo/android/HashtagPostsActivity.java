/*
 * Shows a page for one hashtag, opened by a URI whose fourth slash-separated piece becomes the
 * page title; the back text closes the screen.
 */
package com.milevo.android;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Session;

import java.util.ArrayList;

public class HashtagPostsActivity extends FragmentActivity {

    private GridView mPostsGrid;
    public ArrayList mData_posts = new ArrayList();
    private BaseAdapter adapter;
    private TextView mBackButton;
    private TextView mPageTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hashtag_posts);

        mPostsGrid = (GridView) findViewById(R.id.hash_posts_grid);

        mBackButton = (TextView)findViewById(R.id.hash_posts_back);
        mBackButton.setTextColor(getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPageTitle = (TextView)findViewById(R.id.hash_posts_page_title);
        Uri uri = getIntent().getData();
        String tag = uri.toString().split("/")[3];
        mPageTitle.setText(tag);
    }

}
