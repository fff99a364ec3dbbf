package com.solrovia.playfi.tunein.ui.search;

import android.support.v4.app.Fragment;

/**
 * Fragment shown for the search history state of {@link TuneInSearchFragment}.
 */
public class SearchHistoryFragment extends Fragment {
}
