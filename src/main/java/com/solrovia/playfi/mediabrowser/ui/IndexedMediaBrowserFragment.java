package com.solrovia.playfi.mediabrowser.ui;

import android.os.Bundle;

import com.solrovia.playfi.widget.ListItemData;
import com.polk.playfi.R;
import org.apache.commons.lang3.StringUtils;

/**
 * An abstract extension of {@link AbsMediaBrowserAdapterFragment} that adds functionality for subclasses that will
 * contain sectioned ListView. This uses the Index_Sections resource.
 */
public abstract class IndexedMediaBrowserFragment extends AbsMediaBrowserAdapterFragment {

	/**
	 * Each character of Index_Sections is one section label, read in onCreate.
	 */
	private String sectionLabels;
	
	// BaseSelectableListFragment methods
	// ==========================================================================
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sectionLabels = getResources().getString(R.string.Index_Sections);
	}

	@Override
	protected boolean usesSections() {
		return true;
	}

	@Override
	public Object[] getSectionLabels() {
		// Size the array based on the number of available sections
		String[] sections = new String[sectionLabels.length()];

		for (int i = 0; i < sectionLabels.length(); i++) {
			sections[i] = String.valueOf(sectionLabels.charAt(i));
		}

		return sections;
	}

	@Override
	public int getSectionStartPosition(int sectionIndex) {
		// Search backwards from the requested section until a section with a matching item is found
		for (int index = sectionIndex; index >= 0; index--) {
			for (int i = 0; i < getItemCount(); i++) {
				// Section 0 matches titles starting with a digit
				if (index == 0) {
					for (int number = 0; number <= 9; number++) {
						if (com.woozzu.android.a.a_2.a(String.valueOf(getSectionTitle(i).charAt(0)), String.valueOf(number))) return i;
					}
				} else {
					if (com.woozzu.android.a.a_2.a(String.valueOf(getSectionTitle(i).charAt(0)), String.valueOf(sectionLabels.charAt(index)))) {
						return i;
					}
				}
			}
		}

		// A section does not exist, send user to top
		return 0;
	}

	public String getSectionTitle(int position) {
		ListItemData data = getItem(position);

		String title = data != null ? String.valueOf(data.getTitle()) : null;

		// The single-space fallback keeps charAt(0) in callers from reading an empty title.
		return StringUtils.isEmpty(title) ? " " : title;
	}

	@Override
	public int getSectionIndexAt(int position) {
		// Every position maps to section 0.
		return 0;
	}
}
