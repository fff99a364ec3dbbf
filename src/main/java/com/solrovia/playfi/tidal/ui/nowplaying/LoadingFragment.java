/*
 * Shows a fragment whose only content is the generic loading layout, inflated each time its view
 * is created.
 */
package com.solrovia.playfi.tidal.ui.nowplaying;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.polk.playfi.R;

public class LoadingFragment extends Fragment 
{
	public LoadingFragment() 
	{
		
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
	{
		// Passing false leaves attaching the inflated view to the container to the fragment
		// manager.
		return inflater.inflate(R.layout.generic_fragment_loading, container, false);
	}
	
}
