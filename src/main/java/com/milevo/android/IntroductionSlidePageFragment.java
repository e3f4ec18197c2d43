package com.milevo.android;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milevo.android.models.Session;
import com.milevo.android.views.PageIndicator;

public class IntroductionSlidePageFragment extends Fragment{

   /**
     * The argument key for the page number this fragment represents.
     */
    public static final String ARG_PAGE = "page";

    /**
     * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
     */
    private int mPageNumber = 0;

    /**
     * The body image per page
     */
    private static final int[] IMAGES = new int[] {
            R.drawable.intro_1,
            R.drawable.intro_2,
            R.drawable.intro_3,       
            R.drawable.intro_4
    }; 

    /**
     * The header background color per page
     */ 
    private static final int[] COLORS = new int[] {
            R.color.cindy, 
            R.color.al, 
            R.color.becky,
            R.color.ken
    };

    /**
     * ViewPagerIndicator
     */
    private PageIndicator introPageIndicator;

    /**
     * ViewPager
     */
    private ViewPager introPager;
        
    /**
     * Textviews
     */
    private TextView loginLnk;


    /**
     *Returns a new instance of this fragment for the given page number.
     */
    public static IntroductionSlidePageFragment create(int pageNumber) {
        IntroductionSlidePageFragment fragment = new IntroductionSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Select the layout
        int layout;
        if (mPageNumber == ((IntroductionActivity) getActivity()).getPagesCount() - 1) {
            layout = R.layout.fragment_introduction_slide_final;
        } else {
            layout = R.layout.fragment_introduction_slide_page;
        }

        // Inflate the layout.
        // Don't attach to the parent here; the pager does it.
        ViewGroup rootView = (ViewGroup) inflater.inflate(layout, container, false);

        // Add About Link
        ImageView linkAbout = (ImageView) rootView.findViewById(R.id.about_link);
        linkAbout.bringToFront();
        linkAbout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Launch SettingsAboutActivity
                Intent intent = new Intent(Session.currentSession().getContext(), SettingsAboutActivity.class);                
                startActivity(intent);
            }
        });

        // Get views to customize
        RelativeLayout titleView = (RelativeLayout) rootView.findViewById(R.id.header_frame);
        ImageView bodyImgView = (ImageView) rootView.findViewById(R.id.body_img);

        // Set header color and body image by page number
        titleView.setBackgroundColor(getActivity().getResources().getColor(COLORS[mPageNumber]));
        bodyImgView.setImageResource(IMAGES[mPageNumber]);

        return rootView;
    }



    /**
     * Returns the page number represented by this fragment object.
     */
    public int getPageNumber() {
        return mPageNumber;
    }
}
