/*
 * Runs an "add to playlist" flow for a Google Play Music track, album, playlist or track list held
 * in item. Each constructor starts a background load of all playlists, and the load result opens a
 * selection dialog. In that dialog, picking a playlist runs a task that adds the item's tracks.
 * Picking the first row opens a name dialog, whose create button runs a task that gets a playlist
 * id for the name, adds the tracks, refetches every playlist and hands that list to the
 * PlaylistsLoadedListener. Each task reports through ProgressListener, and tasks and dialogs are
 * kept in fields so cancelAll can stop them.
 */
package com.solrovia.playfi.googleplaymusic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayAlbum;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicException;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicManager;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayPlaylist;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayTrack;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * Tasks are started with AsyncTask.execute, so the constructors and every dialog callback that
 * starts a task must run on the UI thread.
 */
public class AddToPlaylistHelper {

    //Dialogs kept so cancelAll() can dismiss them.
    private AlertDialog selectDialog;
    private AlertDialog nameDialog;
    private AlertDialog errorDialog;

    /**
     * Each field holds only the most recently started task of its kind; starting a new one
     * replaces the reference, so cancelAll cancels only the latest of each.
     */
    private AddTracksTask addTask;
    private LoadPlaylistsTask loadTask;
    protected CreatePlaylistTask createTask;
    //If this object is set, this playlist is left out of the loaded playlists.
    private GooglePlayPlaylist initialPlaylist;
    /**
     * Set only by showLoadResult, and only when a load returns at least one playlist; selection
     * rows from index 2 onward map onto this list.
     */
    private List<GooglePlayPlaylist> playlists;
    /**
     * Both listeners may be null, and every use checks for that first.
     */
    private ProgressListener progressListener;
    private PlaylistsLoadedListener playlistsListener;
    //This object can be a GooglePlayTrack, GooglePlayAlbum, GooglePlayPlaylist, or List<GooglePlayTrack> object.
    private Object item;

    private Context context;
    private GooglePlayMusicManager musicManager = GooglePlayMusicManager.getInstance();

    /**
     * Called only after a create attempt, with the list refetched by CreatePlaylistTask; the list
     * is null when no id was obtained or an exception stopped the task.
     */
    public interface PlaylistsLoadedListener {
        public void onPlaylistsLoaded(List<GooglePlayPlaylist> playlists);
    }

    /**
     * showProgress runs in each task's onPreExecute and hideProgress in its result handler; a task
     * cancelled by cancelAll gets onCancelled instead of onPostExecute, so hideProgress is not
     * called for it.
     */
    public interface ProgressListener {
        public void showProgress();
        public void hideProgress();
    }

    /**
     * With no initialPlaylist, the load leaves out the item itself when it is a playlist.
     */
    public AddToPlaylistHelper(Context context, Object item, ProgressListener progressListener, PlaylistsLoadedListener listener) {
        this.item = item;
        this.context = context;
        this.playlistsListener = listener;
        this.progressListener = progressListener;
        loadTask = new LoadPlaylistsTask();
        loadTask.execute();
    }

    /**
     * initialPlaylist takes precedence over item when choosing which playlist the load leaves out.
     */
    public AddToPlaylistHelper(Context context, Object item, GooglePlayPlaylist initialPlaylist, ProgressListener progressListener, PlaylistsLoadedListener listener) {
        this.item = item;
        this.context = context;
        this.initialPlaylist = initialPlaylist;
        this.playlistsListener = listener;
        this.progressListener = progressListener;
        loadTask = new LoadPlaylistsTask();
        loadTask.execute();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //  Add To Playlist Functions
    //
    ///////////////////////////////////////////////////////////////////////////

    private void showCreatePlaylistDialog() {
        // Builds a non-cancelable dialog around a single-line EditText; create validates the name
        // and starts CreatePlaylistTask, while cancel or back start a new load that reshows the
        // selection dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Create_Playlist);

        // Set up the input
        final EditText input = new EditText(context);
        input.setBackgroundResource(R.drawable.googleplaymusic_edit_text_holo_light);
        input.setPadding(20, 20, 20, 20);
        input.setSingleLine();
        input.setHint(R.string.Playlist_Name);
        // The shared input filters limit which characters can be typed into the name.
        input.setFilters(ApplicationSingleton.getInstance().getNameInputFilters());

        //This will show the soft keyboard whenever the focus of the EditText input changes.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(final View view, boolean focus) {
                // Posting queues the keyboard request on the view's message queue, so it runs
                // after the current focus callback returns; it fires on both gaining and losing
                // focus.
                input.post(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        input.requestFocus();

        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(R.string.Create_Playlist, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString();
                // Logs the raw, untrimmed name.
                AppLog.debug("temp3", "createNewPlaylistDialog - playlist name: \"" +name +"\"");
                //Validate the input entered.
                if (StringUtils.isBlank(name)) {
                    // StringUtils.isBlank treats null, empty and whitespace-only text as blank, so
                    // "   " shows the invalid-name error, whose OK reopens this dialog with an
                    // empty field.
                    showPlaylistNameError(false);
                } else {
                    selectDialog.dismiss();
                    createTask = new CreatePlaylistTask();
                    // The name is passed untrimmed, so " Mix " is sent with its spaces.
                    createTask.execute(name);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Reload the playlist menu.
                loadTask = new LoadPlaylistsTask();
                loadTask.execute();
            }
        });

        // Not cancelable, so back cannot close the dialog silently; the key listener handles back
        // itself and reloads.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the first search event is consumed; repeats return false and get default
                // handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    handled = true;
                }
                else if(keyCode == KeyEvent.KEYCODE_BACK){
                    // Back acts on key up, so one press reloads once; the down event returns false
                    // and, with the dialog not cancelable, does not close it.
                    if(event.getAction() != KeyEvent.ACTION_DOWN) {
                        handled = true;
                        dialog.dismiss();
                        //Reload the playlist menu.
                        loadTask = new LoadPlaylistsTask();
                        loadTask.execute();
                    }
                }

                return handled;
            }
        });

        // Failures while creating or showing are swallowed, so the flow just stops without a
        // dialog.
        try {
            nameDialog = builder.create();
            nameDialog.show();
        } catch(Exception ignored) {}
    }

    /**
     * Shows the in-use or invalid-name message; the only call shown passes false, which gives the
     * invalid-name message.
     */
    private void showPlaylistNameError(boolean nameAlreadyExists) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    handled = true;
                }
                else if(keyCode == KeyEvent.KEYCODE_BACK){
                    if(event.getAction() != KeyEvent.ACTION_DOWN) {
                        handled = true;
                        // The name dialog is reopened before this one is dismissed, so a back
                        // press returns the user to naming with an empty field.
                        showCreatePlaylistDialog();
                        dialog.dismiss();
                    }
                }

                return handled;
            }
        });

        builder.setTitle(R.string.Playlist_Name);
        if(nameAlreadyExists)
            builder.setMessage(R.string.Playlist_name_inuse);
        else
            builder.setMessage(R.string.Playlist_name_invalid);
        // OK also reopens an empty name dialog; the rejected text is not carried over.
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showCreatePlaylistDialog();
            }
        });

        try {
            errorDialog = builder.create();
            errorDialog.show();
        } catch(Exception ignored) {}
    }

    /**
     * Row 0 is New Playlist; only when playlists is non-empty do a separator (row 1) and the
     * playlists (row 2 onward) follow, so with none loaded the list has the single New Playlist
     * row.
     */
    public void showAddToPlaylistDialog(boolean playlistsLoaded) {
        try {
            if (context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                            handled = true;
                        }
                        else if(keyCode == KeyEvent.KEYCODE_BACK){
                            // Here back acts on the first down event, unlike the name dialogs,
                            // which wait for key up; the up event falls through unhandled.
                            if(event.getRepeatCount() == 0) {
                                handled = true;
                                dialog.dismiss();
                            }
                        }

                        return handled;
                    }
                });

                //Create the dialog's click listener.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_POSITIVE:
                                //Nothing to do; the dialog dismisses itself.
                                break;
                            default:
                                // The adapter disables the separator at row 1, so its clicks do
                                // not arrive; for example which 4 maps to playlists.get(2), the
                                // third playlist.
                                if (which == 0) {
                                    showCreatePlaylistDialog();
                                } else {
                                    //The first two rows are the "New Playlist" row and the separator.
                                    GooglePlayPlaylist googlePlaylist = playlists.get(which - 2);
                                    //Add the item's tracks to the chosen playlist in the background.
                                    addTask = new AddTracksTask();
                                    addTask.execute(googlePlaylist);
                                }
                                break;
                        }
                    }
                };

                Resources res = context.getResources();

                //Build the dialog title, buttons and on click.
                builder.setTitle(res.getString(R.string.Add_To_Playlist));
                builder.setNegativeButton(res.getString(android.R.string.cancel), onClickListener);

                //Build the dialog's list, adapter and on click.
                List<Object> items = new ArrayList<Object>();
                // The list mixes String, SeparatorItem and GooglePlayPlaylist objects, and the
                // adapter picks row layouts by these runtime types.
                items.add(res.getString(R.string.New_Playlist));
                if (playlists != null && !playlists.isEmpty()) {
                    items.add(new SeparatorItem(res.getString(R.string.All_Playlists)));
                    items.addAll(playlists);
                }

                PlaylistAdapter adapter = new PlaylistAdapter(context, items);
                builder.setAdapter(adapter, onClickListener);

                // Each call replaces selectDialog, so cancelAll can dismiss only the latest
                // selection dialog.
                selectDialog = builder.create();
                selectDialog.show();
            }
        }catch(Exception e){
            // Failures are printed and no dialog appears.
            e.printStackTrace();
        }
    }

    /**
     * Only called from task result handlers, which AsyncTask runs on the UI thread.
     */
    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * cancel(true) may interrupt a running background call; a cancelled task skips its result
     * handler, so it shows no toast, opens no dialog and calls no listener.
     */
    public void cancelAll() {
        if(loadTask != null)
            loadTask.cancel(true);
        if(createTask != null)
            createTask.cancel(true);
        if(addTask != null)
            addTask.cancel(true);
        // One try covers all three dismissals, so a failure on one skips the ones after it but
        // does not propagate.
        try{
            if(selectDialog != null)
                selectDialog.dismiss();
            if(nameDialog != null)
                nameDialog.dismiss();
            if(errorDialog != null)
                errorDialog.dismiss();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The execute argument is the target playlist; only params[0] is used.
     */
    private class AddTracksTask extends AsyncTask<GooglePlayPlaylist, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(progressListener != null)
                progressListener.showProgress();
        }

        @Override
        protected Boolean doInBackground(GooglePlayPlaylist... params) {
            // Runs on a worker thread, so the manager calls inside addTracks do not block the UI.
            return addTracks(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // Runs on the UI thread, where the toast and progress calls are made.
            showAddResult(success);

        }

        /**
         * Starts at true, so if no tracks are found (a null or empty list, or an item of none of
         * the known types) no call is made and the result is success.
         */
        protected Boolean addTracks(GooglePlayPlaylist... params) {
            Boolean success = true;

            //A single track is added directly; otherwise the item's tracks are added one by one.
            if (item instanceof GooglePlayTrack) {
                try {
                    // A single track needs one manager call, and its result is the whole outcome.
                    success = musicManager.addTrackToPlaylist(params[0], (GooglePlayTrack) item);
                } catch (GooglePlayMusicException gpe) {
                    gpe.printStackTrace();
                    success = false;
                }
            } else {
                List<GooglePlayTrack> tracks = new ArrayList<GooglePlayTrack>();
                if (item instanceof GooglePlayPlaylist) {
                    tracks = musicManager.getPlaylistTracks((GooglePlayPlaylist) item);

                } else if (item instanceof GooglePlayAlbum) {
                    tracks = musicManager.getAlbumTracks((GooglePlayAlbum) item);
                } else if (item instanceof List<?>) {
                    // The cast is unchecked; the list is expected to hold only GooglePlayTrack
                    // objects.
                    tracks = (List<GooglePlayTrack>) item;
                }

                if (tracks != null && tracks.size() != 0) {
                    // Tracks are added in list order with one manager call each, and every track
                    // is still tried after an earlier one fails.
                    for (GooglePlayTrack track : tracks) {
                        try {
                            boolean successful = musicManager.addTrackToPlaylist(params[0], track);
                            // Success can only turn from true to false, never back, so results
                            // true, false, true give false. An exception counts as false.
                            if (success)
                                success = successful;
                        } catch (GooglePlayMusicException gpe) {
                            gpe.printStackTrace();
                            success = false;
                        }
                    }
                }
            }

            return success;
        }

        /**
         * The toast depends on the item type; a successful List item shows no toast, and any
         * failure shows Unable_To_Add.
         */
        protected void showAddResult(Boolean success) {
            // Calls AsyncTask's base onPostExecute, since this is a method of the task.
            super.onPostExecute(success);

            if(progressListener != null)
                progressListener.hideProgress();

            if (success) {
                if (item instanceof GooglePlayTrack) {
                    showToast(context.getResources().getString(R.string.Track_Added));
                } else if (item instanceof GooglePlayAlbum) {
                    showToast(context.getResources().getString(R.string.Album_Added));
                } else if (item instanceof GooglePlayPlaylist) {
                    showToast(context.getResources().getString(R.string.Playlist_Added));
                } else if (item instanceof List<?>) {

                }
            } else {
                showToast(context.getResources().getString(R.string.Unable_To_Add));
            }

        }
    }

    /**
     * playlistId and createdPlaylists are written in doInBackground and read in onPostExecute;
     * AsyncTask makes those writes visible to the UI thread.
     */
    private class CreatePlaylistTask extends AsyncTask<String, Void, Void> {

        private String playlistId;
        private List<GooglePlayPlaylist> createdPlaylists;

        @Override
        protected Void doInBackground(String... params) {
            return createPlaylist(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressListener != null)
                progressListener.showProgress();
        }

        @Override
        protected void onPostExecute(Void result) {
            showCreateResult(result);
        }

        /**
         * Always returns null; outcomes are reported through playlistId and createdPlaylists.
         * Failures adding single tracks are only printed and do not change the result, which
         * depends on playlistId alone.
         */
        protected Void createPlaylist(String... params) {
            try {
                if(params == null || params.length == 0)
                    return null;

                // A null id skips every add and leaves createdPlaylists null, so the result
                // handler shows Unable_To_Add.
                playlistId = musicManager.getStoreId(params[0]);
                if(playlistId != null) {
                    // The target object carries only the id, which is what the add calls receive.
                    GooglePlayPlaylist googlePlayPlaylist = new GooglePlayPlaylist();
                    googlePlayPlaylist.setPlaylistId(playlistId);

                    List<GooglePlayTrack> tracks = new ArrayList<GooglePlayTrack>();
                    if (item instanceof GooglePlayTrack) {
                        try {
                            musicManager.addTrackToPlaylist(googlePlayPlaylist, (GooglePlayTrack) item);
                        } catch (GooglePlayMusicException gpe) {
                            gpe.printStackTrace();
                        }
                    } else {
                        if (item instanceof GooglePlayPlaylist) {
                            tracks = musicManager.getPlaylistTracks((GooglePlayPlaylist) item);

                        } else if (item instanceof GooglePlayAlbum) {
                            tracks = musicManager.getAlbumTracks((GooglePlayAlbum) item);
                        } else if (item instanceof List<?>) {
                            tracks = (List<GooglePlayTrack>) item;
                        }

                        if (tracks != null && tracks.size() != 0) {
                            for (GooglePlayTrack track : tracks) {
                                try {
                                    musicManager.addTrackToPlaylist(googlePlayPlaylist, track);
                                } catch (GooglePlayMusicException gpe) {
                                    gpe.printStackTrace();
                                }
                            }
                        }
                    }

                    // The full list is fetched again after the adds, for the
                    // PlaylistsLoadedListener.
                    createdPlaylists = musicManager.getAllPlaylists();
                }
            } catch (GooglePlayMusicException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Unlike a load, this does not reshow the selection dialog; the result goes to the
         * listener only.
         */
        protected void showCreateResult(Void result) {
            if (playlistId != null) {
                showToast(context.getResources().getString(R.string.New_Playlist_Created));
            } else {
                showToast(context.getResources().getString(R.string.Unable_To_Add));
            }

            if (progressListener != null)
                progressListener.hideProgress();

            if(playlistsListener != null)
                playlistsListener.onPlaylistsLoaded(createdPlaylists);
        }
    }

    private class LoadPlaylistsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written on the worker thread and read in showLoadResult once the background work has
         * finished.
         */
        List<GooglePlayPlaylist> loadedPlaylists;

        @Override
        protected void onPreExecute() {
            if(progressListener != null)
                progressListener.showProgress();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadPlaylists(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showLoadResult(result);
        }

        /**
         * Removes at most one playlist, the last one whose id matches. For example, ids A, B, A
         * with an initial playlist A find index 2 and leave A, B.
         */
        protected Void loadPlaylists(Void... params) {
            loadedPlaylists = musicManager.getAllPlaylists();
            if(loadedPlaylists != null && !loadedPlaylists.isEmpty()) {
                //Leave out the initial playlist, or else the playlist being added, so a playlist is not added to itself.
                if (item instanceof GooglePlayPlaylist || initialPlaylist != null) {
                    int index = -1;
                    int counter = 0;
                    //Go through all of the playlist items
                    for (GooglePlayPlaylist googlePlayPlaylist : loadedPlaylists) {
                        // The same id is computed on every pass; initialPlaylist wins over item
                        // when both are present.
                        String playlistId = (initialPlaylist != null ? initialPlaylist.getPlaylistId() : ((GooglePlayPlaylist) item).getPlaylistId());
                        //Remember the position of the last playlist with the same id.
                        if (googlePlayPlaylist.getPlaylistId().equals(playlistId)) {
                            index = counter;
                        }
                        counter++;
                    }

                    //Remove the playlist that was found.
                    if (index > -1)
                        loadedPlaylists.remove(index);
                }
            }
            return null;
        }

        /**
         * Must run on UI thread
         */
        protected void showLoadResult(Void result) {
            if(progressListener != null)
                progressListener.hideProgress();

            boolean playlistsLoaded = false;
            if(loadedPlaylists != null && !loadedPlaylists.isEmpty()) {
                playlists = loadedPlaylists;
                playlistsLoaded = true;
            }

            showAddToPlaylistDialog(playlistsLoaded);
        }
    }

    /**
     * This data object is used to create the list view's item that separates the different playlist groups.
     */
    class SeparatorItem{

        private String title;

        public SeparatorItem(String title){
            this.title = title;
        }

        public String getTitle() {
            return this.title;
        }
    }

    /**
     * This inner class is used for generating the list view of the add to playlist dialog.
     */
    class PlaylistAdapter extends BaseAdapter {

        //Used for the device's layout inflater.
        private LayoutInflater inflater;

        private List<Object> items;
        private Context context;

        public PlaylistAdapter(Context context, List<Object> items){
            this.context = context;
            this.items = items;

            this.inflater =(LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); // The layout inflater to inflate the XML files into the list.
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, since rows have no stable id.
            return position;
        }

        //Used to disable the separator items
        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != 1;    //1 = separator
        }

        @Override
        public int getItemViewType(int position) {
            // String is type 0, SeparatorItem 1, GooglePlayPlaylist 2; showAddToPlaylistDialog
            // adds only these three types, so it never reaches the position fallback.
            Object item = items.get(position);

            if (item instanceof String) {
                return 0;
            } else if (item instanceof SeparatorItem) {
                return 1;
            } else if (item instanceof GooglePlayPlaylist) {
                return 2;
            } else {
                return position;
            }
        }

        public int getViewTypeCount() {
            return 3; //Set this to the total number of types that the adapter will ever return. This is used by AdapterView to determine whether the View is appropriate to be converted or not.
        }

        /**
         * ListView hands back only a recycled view of the same type as the row, so the reused
         * holder has the TextView this row's type needs.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder viewHolder;
            final Object object = items.get(position);
            com.solrovia.playfi.googleplaymusic.AddToPlaylistHelper.SeparatorItem separatorItem;
            int viewType = getItemViewType(position);

            //Check to see if there's already an old view that can be recycled.
            if(rowView == null){
                viewHolder = new ViewHolder();

                // Types 0 and 2 share one layout and bind the platform text1 view.
                if(viewType == 0) {
                    rowView = inflater.inflate(R.layout.generic_list_item_simple, parent, false);
                    viewHolder.titleView = (TextView) rowView.findViewById(android.R.id.text1);
                } else if(viewType == 2) {
                    rowView = inflater.inflate(R.layout.generic_list_item_simple, parent, false);
                    viewHolder.titleView = (TextView) rowView.findViewById(android.R.id.text1);
                } else if(viewType == 1){
                    rowView = inflater.inflate(R.layout.generic_list_item_separator, parent, false);

                    viewHolder.separatorView = (TextView) rowView.findViewById(R.id.list_separator);
                }

                // The holder is stored as the tag so later rebinding skips findViewById.
                rowView.setTag(viewHolder);
            } else{
                viewHolder = (ViewHolder) rowView.getTag();
            }

            //Set the data for the different rows
            if(object instanceof GooglePlayPlaylist){
                GooglePlayPlaylist playlist = (GooglePlayPlaylist) object;
                viewHolder.titleView.setText(playlist.getPlaylistName());

            }else if(object instanceof String) {
                String data = (String) object;
                viewHolder.titleView.setText(data);
            }else if(object instanceof com.solrovia.playfi.googleplaymusic.AddToPlaylistHelper.SeparatorItem){
                separatorItem = (com.solrovia.playfi.googleplaymusic.AddToPlaylistHelper.SeparatorItem) object;
                viewHolder.separatorView.setText(separatorItem.getTitle());
            }

            return rowView;
        }

        /**
         * This class is used to hold the views contained within each row of the list.  These views
         * should be changed based on the data type of the Object associated with a specific row.  These
         * views are recycled as the list scrolls.
         */
        class ViewHolder{
            //For the separator rows
            public TextView separatorView;

            //For the Playlist rows
            public TextView titleView;
        }
    }
}
