/*
 * Turns the host activity's support action bar into a search field and passes what the user types
 * to subclass hooks. onActivityCreated builds and styles the SearchView from optional theme
 * attributes, restores the last query and installs listeners. Each text change that differs from
 * the stored query goes to onSearchTextChanged. A submit trims the text, hands it to onComplete
 * and then to onSearchSubmitted. The query field is the state shared by the listeners, the saved
 * instance state and the restore step. The protected helpers act on the SearchView, so they need
 * onActivityCreated to have run on an AppCompatActivity host.
 */
package com.solrovia.playfi.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;

import com.polk.playfi.R;

import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>ActionBarSearchFragment acts as common class for fragments which provides common functionality for search fragments in application</p>
 *
 */

public abstract class ActionBarSearchFragment extends BaseSearchFragment implements SearchableFragment, CompleteListener {

	/**
	 * Set only when the host is an AppCompatActivity. clearSearchFocus, clearFocusDelayed and
	 * setSearchQuery use it without a null check, while onDetach checks it first.
	 */
	private SearchView searchView;
	private String query; // Kept across recreation through the saved instance state

	@Override
	public final boolean isPaused() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logTag, "onCreate this [" + this + "]");
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Reads back the value onSaveInstanceState stored under the same key. A null bundle
			// leaves query null, which the text listener treats as different from any text.
			query = savedInstanceState.getString("SearchQuery");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        AppLog.debug(logTag, "onSaveInstanceState this [" + this + "]");
		super.onSaveInstanceState(outState);
		outState.putString("SearchQuery", query);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FragmentActivity root = getActivity();
		// A host that is not an AppCompatActivity gets no action bar setup, and searchView stays
		// null.
		if(root instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) root).getSupportActionBar();

			actionBar.setTitle("");
			actionBar.setDisplayHomeAsUpEnabled(true);

			// Both subclass hooks return null by default, which leaves the bar's current icon and
			// up indicator in place.
			Drawable searchIcon = getSearchIcon();
			if (searchIcon != null) {
				actionBar.setIcon(searchIcon);
			}

			Drawable indicator = getHomeUpIndicator();
			if (indicator != null) {
				actionBar.setHomeAsUpIndicator(indicator);
			}

			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.generic_searchview_layout);

			// Configure SearchView
			searchView = (SearchView) actionBar.getCustomView().findViewById(R.id.generic_search_query);
			// Expands the view as if it were a collapsed action item; setIconified(false) at the
			// end of this method keeps it open.
			searchView.onActionViewExpanded();
			searchView.setIconifiedByDefault(true);
			View plate = searchView.findViewById(R.id.search_plate);

			// Each styling step below uses resolveThemeAttribute, whose -1 means the theme lacks
			// the attribute, so the view keeps its default look.
			int background = resolveThemeAttribute(R.attr.search_text_background_image_style);
			if (background != -1) {
				plate.setBackgroundResource(background);
			}

			ImageView image = (ImageView) searchView.findViewById(R.id.search_close_btn);

			int closeImage = resolveThemeAttribute(R.attr.search_text_close_image_style);
			if (closeImage != -1) {
				image.setImageResource(closeImage);
			}

			AutoCompleteTextView text = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
			text.setFilters(ApplicationSingleton.getInstance().getShortNameInputFilters());
			// A threshold of 1 lets the AutoCompleteTextView offer suggestions after the first
			// typed character.
			text.setThreshold(1);

			int textColor = resolveThemeAttribute(R.attr.search_text_color);
			if (textColor != -1) {
				text.setTextColor(getResources().getColor(textColor));
			}

			int hintColor = resolveThemeAttribute(R.attr.search_hint_text_color);
			if (hintColor != -1) {
				text.setHintTextColor(getResources().getColor(hintColor));
			}

			int hintMagnifyingGlass = resolveThemeAttribute(R.attr.search_hint_icon_image_style);
			if (hintMagnifyingGlass != -1) {
				// Places the magnifier image inside the hint text itself, so it shows only while
				// the field is empty.
				searchView.setQueryHint(prependIcon(getSearchHint(), text, hintMagnifyingGlass));
			} else {
				searchView.setQueryHint(getSearchHint());
			}

			// Restore search query if exists
			if (StringUtils.isNotEmpty(query)) {
				// Passing submit false fills the field without a submit. The text listener is
				// installed only after this line, so no change hook fires during the restore
				// either.
				searchView.setQuery(query, false);
			}

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String s) {
					// Comparing with the stored query means a repeated identical text, for example
					// "rock" after "rock", does not call onSearchTextChanged again. The first
					// callback after a null query always passes.
					if (query == null || !s.contentEquals(query)) {
						query = s;
						onSearchTextChanged(s);
					}

					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String s) {
					// The text is trimmed before it is stored, so "  rock " is kept and reported
					// as "rock".
					query = s.trim();
					// onComplete runs before onSearchSubmitted, so child fragments and
					// onSearchQueryApplied see the key first.
					onComplete(query);
					onSearchSubmitted();

					return true;
				}
			});

			searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
						// Asks the input method to show the keyboard each time the search field
						// gains focus.
						InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.showSoftInput(view, 0);
					}
				}
			});

			// The listeners are in place before focus is requested, so this focus change reaches
			// the focus listener and opens the keyboard.
			searchView.setIconified(false);
			searchView.requestFocus();
		}
	}

	private int resolveThemeAttribute(int attr) {
		TypedValue value = new TypedValue();
		// resolveAttribute with resolveRefs true follows references. The resolved resourceId is
		// returned, or -1 when the theme does not define the attribute.
		if (getActivity().getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		} else {
			return -1;
		}
	}

	private CharSequence prependIcon(CharSequence text, TextView view, int src) {
		Drawable drawable = getResources().getDrawable(src);
		// The icon is a square 1.25 times the text size; for example, a 16 px text size gives a 20
		// px icon after the int cast.
		int width = (int) (view.getTextSize() * 1.25);
		drawable.setBounds(0, 0, width, width);
		// The three spaces give the span a slot: the image replaces the middle one (index 1 to 2),
		// leaving a space on each side before the hint text.
		SpannableStringBuilder builder = new SpannableStringBuilder("   ");
		builder.append(text);
		builder.setSpan(new ImageSpan(drawable), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	@Override
	public final void onComplete(String key) {
		// Each child fragment that implements ErrorListener receives the key through onError
		// before the subclass hook runs. A null list skips straight to the hook.
		List<Fragment> fragments = getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment instanceof ErrorListener) {
					((ErrorListener) fragment).onError(key);
				}
			}
		}

		onSearchQueryApplied(key);
	}

	@Override
    public void onDetach() {
        AppLog.debug(logTag, "onDetach this [" + this + "]");
        super.onDetach();
        // searchView is null when onActivityCreated never configured a search view.
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

	protected final void clearSearchFocus() {
		searchView.clearFocus();
	}

    protected Drawable getSearchIcon() {
        return null;
    }

	protected Drawable getHomeUpIndicator() {
		return null;
	}

	protected String getSearchHint() {
		return getResources().getString(R.string.Search);
	}

    protected final void clearFocusDelayed() {
        // Posts only while the view is focused; the runnable clears focus 100 ms later on the
        // view's thread.
        if (searchView.hasFocus()) {
            searchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchView.clearFocus();
                }
            }, 100);
        }
    }

	/**
	 * A true submit lets the SearchView run the submit listener above, which leads on to
	 * onComplete and onSearchSubmitted.
	 */
	protected final void setSearchQuery(String query, boolean submit) {
		searchView.setQuery(query, submit);
	}
	
	protected abstract void onSearchQueryApplied(String key);

	protected abstract void onSearchTextChanged(String key);

    protected abstract void onSearchSubmitted();
}
