/*
 * Shows one intro page: a title, a scrolling description and an image chosen by screen
 * orientation, each given as a resource id. newInstance packs the four ids into the fragment
 * arguments, onCreate reads them back into fields, and onCreateView binds them to the inflated
 * layout. When the hosting context implements PageSwipeListener, a touch on the page container
 * asks the host for the previous or next page, depending on which half of the page the finger went
 * down on.
 */
package com.solrovia.playfi.intro;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.polk.playfi.R;

public class ContentFragment extends Fragment{

    /**
     * Argument keys shared by newInstance and onCreate; Bundle.getInt returns 0 for a missing key,
     * so a key changed in only one place leaves that id as 0.
     */
    private static String portraitImageKey = "ContentFragmentPortraitImageResId";
    private static String landscapeImageKey = "ContentFragmentLandscapeImageResId";
    private static String titleKey = "ContentFragmentTitleResId";
    private static String descKey = "ContentFragmentDescResId";

    private int titleResId;
    private int descResId;
    private int portraitImageResId;
    private int landscapeImageResId;
    /**
     * Set in onAttach only when the host implements the interface; it stays null otherwise, and
     * then tap paging is never wired.
     */
    private PageSwipeListener pageSwipeListener;
    /**
     * X position of the last ACTION_DOWN, kept between touch events so ACTION_UP can pick the
     * direction from where the touch began.
     */
    private float touchDownX;


    /**
     * Paging callbacks the hosting activity implements to receive tap requests from this page.
     */
    interface PageSwipeListener{
        void onPreviousRequested();
        void onNextRequested();
    }


    /**
     * Use this instead of the constructor, because onCreate reads every id from the arguments
     * bundle built here.
     */
    public static ContentFragment newInstance(int portraitImageResId, int landscapeImageResId, int titleResId, int descResId){
        ContentFragment fragment = new ContentFragment();

        Bundle args = new Bundle();
        args.putInt(portraitImageKey, portraitImageResId);
        args.putInt(landscapeImageKey, landscapeImageResId);
        args.putInt(titleKey, titleResId);
        args.putInt(descKey, descResId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        if(context instanceof PageSwipeListener){
            this.pageSwipeListener = (PageSwipeListener) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        titleResId = args.getInt(titleKey);
        descResId = args.getInt(descKey);
        portraitImageResId = args.getInt(portraitImageKey);
        landscapeImageResId = args.getInt(landscapeImageKey);
    }

    @Override
    @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intro_content_fragment, container, false);

        TextView titleTextView = (TextView) view.findViewById(R.id.intro_title);
        TextView descTextView = (TextView) view.findViewById(R.id.intro_desc);
        ImageView imageView = (ImageView) view.findViewById(R.id.intro_image);
        int imageResId;

        /*
            First get our image set up.
         */

        //If the device is in landscape, we'll show the landscape oriented image
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            imageResId = landscapeImageResId;
        }
        //Otherwise we'll use the portrait image
        else {
            imageResId = portraitImageResId;
        }

        //Set data
        titleTextView.setText(titleResId);
        descTextView.setText(descResId);
        // Lets a description longer than its view scroll inside the TextView instead of being cut
        // off.
        descTextView.setMovementMethod(new ScrollingMovementMethod());
        imageView.setImageResource(imageResId);

        // Without a listener no touch handler is set, so the page does not consume touches.
        if (pageSwipeListener != null){
            view.findViewById(R.id.page_container).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchDownX = event.getX();
                            break;
                        case MotionEvent.ACTION_UP:
                            // Integer division halves the width: on a 1080 px view a touch
                            // starting at x = 600 is at or past 540, so next is requested, while x
                            // = 300 requests previous. Only the down position counts, so a drag
                            // ends with the direction of where it started.
                            if (touchDownX >= v.getWidth()/2){
                                pageSwipeListener.onNextRequested();
                            }
                            else {
                                pageSwipeListener.onPreviousRequested();
                            }
                            break;
                    }
                    // Returning true for every event, ACTION_DOWN included, keeps the rest of the
                    // gesture coming to this listener, which is what lets ACTION_UP arrive.
                    return true;
                }
            });
        }

        return view;
    }
}
