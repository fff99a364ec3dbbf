/*
 * Runs a three-page introduction in a ViewPager and then returns to the main menu. onCreate builds
 * the pages through createPagerAdapter and wires the arrow buttons, along with the ContentFragment
 * tap callbacks, to the same moveToPreviousPage and moveToNextPage helpers. A page change listener
 * keeps currentPage in step with the pager and swaps the indicator, done button and arrows for
 * each page. Skip, done on the last page, and back all leave through finishWithResult; skip and
 * done also store a preference flag marking the intro as finished.
 */
package com.solrovia.playfi.intro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.solrovia.playfi.ActivityLauncher;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.MainMenuActivity;
import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.pager.SectionPagerAdapter;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class IntroActivity extends AppCompatActivity implements ContentFragment.PageSwipeListener{

    /**
     * Tag and message prefix passed to AppLog for the lifecycle log lines.
     */
    private final String packageName = "com.solrovia.playfi";
    private final String logTag = "IntroActivity - ";

    private ViewPager viewPager;
    private String title;
    /**
     * Index of the selected page, written only by onPageSelected and read by the move helpers to
     * keep paging within 0..count-1.
     */
    private int currentPage = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the Calligraphy wrapper so views inflated by this activity
        // go through that library's font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    
    /**************************
     Overriding Android methods
     **************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.log(packageName, logTag + "onCreate() [" + this + "]");

        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();

        setContentView(R.layout.activity_intro);


        View radioButtonContainer = findViewById(R.id.radio_button_container);
        RadioGroup radioGroup = ((RadioGroup) findViewById(R.id.radiogroup));
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        final Button doneButton = (Button) findViewById(R.id.done_button);
        View skipButton = findViewById(R.id.skip_button);
        // Built before the listeners below because the offscreen limit and the done check both
        // read its page count.
        final SectionPagerAdapter adapter = createPagerAdapter(getSupportFragmentManager());
        final ImageView leftCarrotButton = (ImageView) findViewById(R.id.left_carrot_button);
        final ImageView rightCarrotButton = (ImageView) findViewById(R.id.right_carrot_button);

        assert leftCarrotButton != null;
        assert rightCarrotButton != null;
        assert radioGroup != null;
        assert doneButton != null;
        assert radioButtonContainer != null;
        assert skipButton != null;
        assert actionBar != null;

        title = getString(R.string.Whats_New);
        actionBar.setTitle(title);


        // Set by hand to the page 0 state, since the page change listener below only applies its
        // settings once a page is selected.
        leftCarrotButton.setVisibility(View.INVISIBLE);
        rightCarrotButton.setVisibility(View.VISIBLE);


        leftCarrotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToPreviousPage();
            }
        });

        rightCarrotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToNextPage();
            }
        });

        // Keeps currentPage and the controls in step with the pager: the first page hides the left
        // arrow, and the last page hides the right arrow and swaps the indicator row for the done
        // button. A position past 2 matches no case and leaves the controls as they were.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPage = position;

                switch (position){
                    case 0:
                        radioGroup.check(R.id.introIndicator1);
                        doneButton.setVisibility(View.GONE);
                        radioButtonContainer.setVisibility(View.VISIBLE);

                        leftCarrotButton.setVisibility(View.INVISIBLE);
                        rightCarrotButton.setVisibility(View.VISIBLE);

                        break;

                    case 1:
                        radioGroup.check(R.id.introIndicator2);
                        doneButton.setVisibility(View.GONE);
                        radioButtonContainer.setVisibility(View.VISIBLE);

                        leftCarrotButton.setVisibility(View.VISIBLE);
                        rightCarrotButton.setVisibility(View.VISIBLE);

                        break;

                    case 2:
                        radioGroup.check(R.id.introIndicator3);
                        doneButton.setVisibility(View.VISIBLE);
                        radioButtonContainer.setVisibility(View.GONE);

                        leftCarrotButton.setVisibility(View.VISIBLE);
                        rightCarrotButton.setVisibility(View.INVISIBLE);

                        break;

                }
            }
        });

        // With three pages this is 2, so every page stays in memory and swiping never recreates a
        // fragment.
        viewPager.setOffscreenPageLimit(adapter.getCount() - 1);
        viewPager.setAdapter(adapter);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done acts only on the last page; with three pages that is index 2.
                if (viewPager.getCurrentItem() == adapter.getCount() - 1) {
                    markIntroFinished();
                }
            }
        });


        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markIntroFinished();
            }
        });
    }

    @Override
    protected void onDestroy() {
        AppLog.log(packageName, logTag + "onDestroy() [" + this + "]");
        super.onDestroy();
    }



    @Override
    public void onBackPressed() {
        AppLog.log(packageName, logTag + "onBackPressed() [" + this + "]");
        // Launches the main menu with result value 680 before the default back handling finishes
        // this activity; unlike skip and done, no preference flag is written.
        finishWithResult(680);
        super.onBackPressed();
    }





    /*****************************
     Overriding Interface Methods
     *****************************/

    @Override
    public void onPreviousRequested() {
        // Tap requests from ContentFragment reuse the arrow helpers, so taps and arrows share the
        // same bounds.
        moveToPreviousPage();
    }

    @Override
    public void onNextRequested() {
        moveToNextPage();
    }






    /*******************
     * Private methods
     *******************/


    private void finishWithResult(int result){
        // Does not finish this activity itself; callers decide that. The result value travels to
        // MainMenuActivity in the extras under a fixed key, launched with the device default
        // transition.
        Bundle extras = new Bundle();
        extras.putInt("com.solrovia.playfi.ActivityResultValue", result);
        ActivityLauncher.startActivityWithTransition(IntroActivity.this, MainMenuActivity.class, ActivityLauncher.TransitionType.DEVICE_DEFAULT, extras);
    }

    /**
     * Each page gets a portrait and a landscape drawable plus title and description strings; pages
     * appear in the order they are added.
     */
    private SectionPagerAdapter createPagerAdapter(FragmentManager fragmentManager){

        List<FragmentEntry> fragmentEntries = new ArrayList<>();

        ContentFragment fragment1 = ContentFragment.newInstance(R.drawable.intro_slide_1,
                R.drawable.intro_slide_1_landscape,
                R.string.New_Features,
                R.string.New_Features_Desc);
        ContentFragment fragment2 = ContentFragment.newInstance(R.drawable.intro_slide_2,
                R.drawable.intro_slide_2_landscape,
                R.string.New_In_Music_Services,
                R.string.New_In_Music_Services_Desc);
        ContentFragment fragment3 = ContentFragment.newInstance(R.drawable.intro_slide_3,
                R.drawable.intro_slide_3_landscape,
                R.string.Now_On_Dish,
                R.string.PlayFi_Is_Now_Supported_Dish_Receivers);

        fragmentEntries.add(new FragmentEntry(fragment1, title));
        fragmentEntries.add(new FragmentEntry(fragment2, title));
        fragmentEntries.add(new FragmentEntry(fragment3, title));

        return new SectionPagerAdapter(fragmentManager, fragmentEntries);
    }

    private void moveToNextPage(){
        // On the last page (index 2 of 3) the call is ignored, so extra taps or arrow presses do
        // nothing.
        if(currentPage < viewPager.getAdapter().getCount() - 1){
            viewPager.setCurrentItem(currentPage + 1, true);
        }
    }

    private void moveToPreviousPage(){
        // On the first page the call is ignored, so the pager never moves below index 0.
        if(currentPage > 0){
            viewPager.setCurrentItem(currentPage - 1, true);
        }
    }

    private void markIntroFinished(){
        // The flag goes into a private preferences file; apply writes it asynchronously.
        SharedPreferences.Editor editor = getSharedPreferences("com.polk.playfi.applicationpreferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("userIntroFinished", true);
        editor.apply();
        // Passes 679, then finishes so the intro leaves the back stack.
        finishWithResult(679);
        finish();
    }

}
