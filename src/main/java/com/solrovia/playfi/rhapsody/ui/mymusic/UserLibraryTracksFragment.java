/*
 * Lists the user's library tracks on top of SearchableTracksFragment, reusing its inherited
 * resultSet, reload and player fields. A receiver registered in createContentView and removed in
 * onDestroyView clears resultSet and reloads when the track-removed action arrives. onCancel sends
 * that action, and it is reached because getAddToLibraryDialog returns this fragment.
 * setMenuVisibility ties player listening to whether the fragment's menu is visible.
 */
package com.solrovia.playfi.rhapsody.ui.mymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.rhapsody.ui.LibraryUpdateListener;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.rhapsody.ui.listener.OnItemActionListener;
import com.polk.playfi.R;

public class UserLibraryTracksFragment extends SearchableTracksFragment implements OnItemActionListener, LibraryUpdateListener {

    private BroadcastReceiver libraryRemovedReceiver;
    /**
     * Shared by onCancel and the receiver; both must use this exact string.
     */
    private final String removedAction = "com.solrovia.playfi.rhapsody.library_track_removed";

        @Override
        protected View createContentView(Context baseContext, ViewGroup container, Bundle savedInstanceState) {
            View rootView = super.createContentView(baseContext, container, savedInstanceState);

            IntentFilter filter = new IntentFilter();
            filter.addAction(removedAction);

            libraryRemovedReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(removedAction)) {
                        AppLog.log(logTag, "onLibraryTrackRemoved about to call reloadListView()");
                        // Clearing the inherited result set first means the reload does not reuse
                        // the old data.
                        resultSet = null;
                        reloadListView();
                    }
                }
            };

            // Paired with the unregister in onDestroyView.
            getBroadcastManager().registerReceiver(libraryRemovedReceiver, filter);
            return rootView;
        }

        @Override
        protected String getLogTag() {
            return "RhapsodyUserLibraryTracksFragment";
        }

        @Override
        protected int getContentThemeResId() {
            return R.style.Theme_Rhapsody;
        }

        @Override
        protected int getPagerAdapter() {
            // Returns 20, the same value the stations list uses.
            return 20;
        }

        @Override
        protected View createEmptyView(LayoutInflater inflater) {
            View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);

            TextView text = (TextView)view;
            text.setText(String.format(getString(R.string.Rhapsody_Empty_Text_Message), getString(R.string.Rhapsody_Tracks).toLowerCase()));

            return view;
        }

        @Override
        protected boolean getPageChangeListener() {
            return true;
        }

        @Override
        protected CharSequence getTitle() {
            return getResources().getString(R.string.Tracks);
        }

        @Override
        protected int showNowPlaying() {
            return R.menu.generic_search_menu;
        }

        @Override
        protected OnItemActionListener getAddToLibraryDialog() {
            // The fragment acts as its own item action listener. Only onCancel does anything;
            // onDismiss and onRetry are empty.
            return this;
        }

        @Override
        public void onDismiss() {
        }

        @Override
        public void onCancel() {
            Intent intent = new Intent();
            intent.setAction(removedAction);
            // A cancel sends the removal broadcast, which the receiver turns into a reset and
            // reload.
            getBroadcastManager().sendBroadcast(intent);
        }

        @Override
        public void onRetry() {
        }

        @Override
        protected int getItemMenuResId() {
            return R.menu.rhapsody_library_track_list_item_menu;
        }

        @Override
        public void onLibraryUpdated() {
            // Reloads only when consumeUpdate returns true for this key; otherwise the current
            // list stays.
            if (RhapsodyManager.getInstance().getSessionManager().consumeUpdate("MyMusicTracksFragment", null)) {
                resultSet = null;
                reloadListView();
            }
        }

        @Override
        public void setMenuVisibility(boolean visible) {
            AppLog.log(logTag, "setMenuVisibility this [" + this + "], visible: " + visible);
            super.setMenuVisibility(visible);
            // The flag is recorded even when the player references are still null.
            listenToPlayer = visible;
            // Both references must exist before a listener can be added or removed for the active
            // zone.
            if (playerManager != null && playerController != null) {
                if (listenToPlayer) {
                    // On becoming visible the adapter is refreshed before the player listener is
                    // added; hiding removes the listener.
                    refreshAdapter(false);
                    playerManager.addListener(this, playerController.getActiveZone());
                } else {
                    playerManager.removeListener(this, playerController.getActiveZone());
                }
            }
        }

        @Override
        public void onDestroyView() {
            getBroadcastManager().unregisterReceiver(libraryRemovedReceiver);
            super.onDestroyView();
        }

    }
