/*
 * Holds a user's playlists in three groups, each set on its own, and rebuilds the flat list of
 * PlaylistDataSet from those groups on every call to getPlaylists, so the inherited playlists
 * field is not what this getter returns.
 */
package com.solrovia.playfi.sdk.deezer;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's playlists, split into the loved-tracks playlist, the user's own and those of others.
 * getPlaylists() lists all of them.
 */
public class FavoritePlaylistDataSet extends PlaylistDataSet {
    private Playlist favoritePlaylist;
    private List<Playlist> myPlaylists;
    private List<Playlist> friendsPlaylists;

    public Playlist getFavoritePlaylist() {
        return favoritePlaylist;
    }

    public void setFavoritePlaylist(Playlist favoritePlaylist) {
        this.favoritePlaylist = favoritePlaylist;
    }

    public List<Playlist> getMyPlaylists() {
        return myPlaylists;
    }

    public void setMyPlaylists(List<Playlist> myPlaylists) {
        this.myPlaylists = myPlaylists;
    }

    public List<Playlist> getFriendsPlaylists() {
        return friendsPlaylists;
    }

    public void setFriendsPlaylists(List<Playlist> friendsPlaylists) {
        this.friendsPlaylists = friendsPlaylists;
    }

    @Override
    public List<Playlist> getPlaylists() {
        // A new list is built on each call, so changing the result changes none of the groups; for
        // example, one loved, two own and three others give six entries, with the loved playlist
        // at index 0.
        List<Playlist> all = new ArrayList<>();
        // A group that was never set is skipped, so with none set the result is an empty list
        // rather than null.
        if (favoritePlaylist != null) {
            all.add(favoritePlaylist);
        }
        if (myPlaylists != null) {
            all.addAll(myPlaylists);
        }
        if (friendsPlaylists != null) {
            all.addAll(friendsPlaylists);
        }
        return all;
    }
}
