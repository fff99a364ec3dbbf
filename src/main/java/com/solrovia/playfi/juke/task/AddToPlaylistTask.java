/*
 * Adds a track, album or playlist to a playlist in the background and announces success.
 * doInBackground first settles the playlist URL: it either builds it from a token fetched for the
 * playlist name under the root service's user playlists link, or takes the URL given. It then
 * calls the service method matching the item type. onPostExecute hands the resulting error code to
 * onAddComplete, which on success drops two fragments from the player back stack and sends a local
 * broadcast with the item and playlist names.
 */
package com.solrovia.playfi.juke.task;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.juke.ui.FragmentBackStack;
import com.solrovia.playfi.juke.ui.JukeContextMenuDialogFragment;
import com.solrovia.playfi.juke.ui.JukeManager;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * AsyncTask for calling the JukeService to add to a playlist
 */
public class AddToPlaylistTask extends DefaultPriorityAsyncTask<Void, Integer, JukeErrorCode> {

    private JukeService jukeService;

    private final String playlistName;
    /**
     * When true, the incoming playlistUrl is ignored and rebuilt from playlistName; when false,
     * playlistUrl is used as given.
     */
    private final boolean useUserPlaylistsLink;
    /**
     * Overwritten in doInBackground with the resolved URL.
     */
    private String playlistUrl;
    /**
     * Compared with ContextMenuType ordinals, so callers must pass the ordinal() of that enum.
     */
    private int itemType;
    private String itemHref;
    private String itemName;
    private LocalBroadcastManager broadcastManager;

    public AddToPlaylistTask(String playlistName, String playlistUrl, boolean useUserPlaylistsLink, int itemType, String itemHref, String itemName, LocalBroadcastManager broadcastManager) {
        jukeService = JukeService.getInstance();
        this.playlistName = playlistName;
        this.useUserPlaylistsLink = useUserPlaylistsLink;
        this.playlistUrl = playlistUrl;
        this.itemType = itemType;
        this.itemHref = itemHref;
        this.itemName = itemName;
        this.broadcastManager = broadcastManager;
    }

    @Override
    protected JukeErrorCode doInBackground(Void... params) {
        JukeErrorCode result = JukeErrorCode.SUCCESS;
        try {
            String usersUrl;
            String playlistsToken;
            if (useUserPlaylistsLink){
                usersUrl = JukeLinks.findHref(jukeService.getRootJukeCached().getLinks(), JukeService.getInstance().getRootJukeCached().getLinkTemplates(), "user:playlists");
            } else {
                usersUrl = playlistUrl;
            }

            if (useUserPlaylistsLink) {
                // The name is HTML-escaped before the lookup, so for example "Rock & Roll" is sent
                // as "Rock &amp; Roll"; the returned token plus "/entries" becomes the URL items
                // are added to.
                playlistsToken = jukeService.fetchToken(usersUrl, StringEscapeUtils.escapeHtml4(playlistName));
                playlistUrl = playlistsToken + "/entries";
            } else {
                playlistUrl = usersUrl;
            }


            // An empty item href or playlist URL skips every call and the task still reports
            // SUCCESS, as does an item type matching none of the three branches.
            if(!itemHref.isEmpty() && !playlistUrl.isEmpty()) {
                //If selected item a Track
                if (itemType == JukeContextMenuDialogFragment.ContextMenuType.TRACK.ordinal()) {
                    String authKey = jukeService.fetchAuthKey(playlistUrl, itemHref);
                    // A null key is this call's only failure signal; the album and playlist
                    // branches below turn a false result into the same failure code.
                    if (authKey == null) {
                        result = JukeErrorCode.JUKEBOX_REQ_ERROR_FAILED;
                    }
                    //If selected item Album
                } else if (itemType == JukeContextMenuDialogFragment.ContextMenuType.ALBUM.ordinal()) {
                    boolean albumCredentialsCheck = jukeService.checkCredentials(playlistUrl, itemHref);
                    if (!albumCredentialsCheck) {
                        result = JukeErrorCode.JUKEBOX_REQ_ERROR_FAILED;
                    }
                    //If selected item Playlist
                } else if (itemType == JukeContextMenuDialogFragment.ContextMenuType.PLAYLIST.ordinal()) {
                    boolean bookmarkResult = jukeService.registerUser(playlistUrl,itemHref);
                    if(!bookmarkResult){
                        result = JukeErrorCode.JUKEBOX_REQ_ERROR_FAILED;
                    }
                }
            }
        } catch (JukeException e) {
            // Any service failure in the steps above ends here, and the exception's own error code
            // replaces SUCCESS.
            result = e.getErrorEnum();
        }
        return result;
    }

    @Override
    protected void onPostExecute(JukeErrorCode jukeErrorCode) {
        // Runs on the UI thread, so the back stack and broadcast work in onAddComplete happen
        // there.
        onAddComplete(jukeErrorCode);
    }

    /**
     * Protected so a subclass can react to the result; failure codes trigger nothing here.
     */
    protected void onAddComplete(JukeErrorCode error){
        if(error == JukeErrorCode.SUCCESS) {
            FragmentBackStack manager = JukeManager.getInstance().getPlayerManager();
            // After a successful add, these two fragments are removed from the player back stack
            // by tag.
            manager.removeFragment("PlaylistTracksFragment");
            manager.removeFragment("CreatedByMeAndBookmarkedFragment");
            // The broadcast is optional; a null manager only skips it.
            if (broadcastManager != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.solrovia.playfi.juke.add_to_playlist_success");
                broadcastIntent.putExtra("com.solrovia.playfi.juke.extra.name", itemName);
                broadcastIntent.putExtra("com.solrovia.playfi.juke.extra.playlist_name", playlistName);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }

    }

}
