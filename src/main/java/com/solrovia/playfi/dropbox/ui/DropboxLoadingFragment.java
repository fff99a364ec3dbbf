/*
 * Shows the Dropbox loading layout, inflated through a ContextThemeWrapper so that its themed
 * attributes resolve against the Dropbox activity theme.
 */
package com.solrovia.playfi.dropbox.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.polk.playfi.R;

public class DropboxLoadingFragment extends Fragment {

	private ContextThemeWrapper themedContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The wrapper's own inflater is used; inflating with the incoming inflater would apply the
		// host's theme instead.
		themedContext = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Dropbox_DropboxActivity);
		LayoutInflater itemInflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = itemInflater.inflate(R.layout.dropbox_activity_loading, container, false);

		return view;
	}

}
