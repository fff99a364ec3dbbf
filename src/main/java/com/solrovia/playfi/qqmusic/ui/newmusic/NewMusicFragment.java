/*
 * Hosts the three new-music tabs in a ViewPager and keeps the selected tab in QQMusicUiManager so
 * the screen can reopen on it. getPages builds the tab list, the fragment acts as its own
 * page-change listener, onPageSelected stores the position as a string, and getCurrentItem reads
 * it back, falling back to the first tab when nothing is stored.
 */
package com.solrovia.playfi.qqmusic.ui.newmusic;

import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;

import com.solrovia.playfi.qqmusic.ui.QQMusicUiManager;
import com.solrovia.playfi.qqmusic.ui.search.SearchMenuBaseFragment;
import com.solrovia.playfi.widget.FragmentEntry;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment to display new music in a ViewPager for QQ Music
 */
public class NewMusicFragment extends SearchMenuBaseFragment implements ViewPager.OnPageChangeListener {
    @Override
    protected String getLogTag() {
        return "QQMusicNewMusicFragment";
    }

    @Override
    protected int getTitleResId() {
        return R.string.QQMusic_NewMusic;
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_QQMusic;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected Drawable getHomeAsUpIndicator() {
        return getResources().getDrawable(R.drawable.generic_noskin_ic_arrow_back);
    }

    @Override
    protected List<FragmentEntry> getPages() {
        List<FragmentEntry> fragments = new ArrayList<>();

        // The order of these adds fixes tab positions: Chinese 0, Japanese/Korean 1,
        // European/American 2. These are the indices onPageSelected stores, so reordering changes
        // which tab a saved position reopens; titles are upper-cased with the default locale.
        int i = 0;
        fragments.add(i++, new FragmentEntry(new NewMusicChineseFragment(), getResources().getString(R.string.QQMusic_Chinese).toUpperCase(Locale.getDefault())));
        fragments.add(i++, new FragmentEntry(new NewMusicJapaneseKoreanFragment(), getResources().getString(R.string.QQMusic_Japanese_Korean).toUpperCase(Locale.getDefault())));
        fragments.add(i++, new FragmentEntry(new NewMusicEuropeanAmericanFragment(), getResources().getString(R.string.QQMusic_European_American).toUpperCase(Locale.getDefault())));

        return fragments;
    }

    @Override
    protected ViewPager.OnPageChangeListener getPageChangeListener() {
        return this;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The position is kept as a string; for example, selecting the third tab stores "2".
        QQMusicUiManager.getInstance().setNewMusicPage(String.valueOf(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected int getCurrentItem() {
        int item;

        // With no stored page the pager starts on tab 0; otherwise the stored string is parsed
        // back, so "2" gives 2.
        if (QQMusicUiManager.getInstance().getNewMusicPage() != null) {
            item = Integer.valueOf(QQMusicUiManager.getInstance().getNewMusicPage());
        } else {
            item = 0;
        }

        return item;
    }

}
