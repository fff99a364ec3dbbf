/*
 * Stand-in for the native Dropbox bridge (the Dropbox API through a native library, not to be had
 * here). It links an account through the stand-in link page of StandInDropboxApi (the callback URL
 * must carry a token that page granted), lists folders and files of the account from the catalog
 * stubs/com/solrovia/playfi/stubs/catalog/dropbox.json (a list of file paths: the folders are
 * those the paths name), and resolves a file to its audio on StandInMusicServer. Calls made while
 * no account is linked, and paths the account doesn't hold, fail with the code's error codes.
 */
package com.solrovia.playfi.sdk.dropbox;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.solrovia.playfi.stubs.StandInDropboxApi;
import com.solrovia.playfi.stubs.StandInMusicServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

class NativeBridge {

    private static String accessToken;
    private static String root;

    String getLinkUrl(Context context) {
        return server().baseUrl() + StandInDropboxApi.PREFIX + "authorize?oauth_token=" + StandInDropboxApi.newRequestToken();
    }

    int linkAccount(String callbackUrl) {
        String token = Uri.parse(callbackUrl).getQueryParameter("oauth_token");
        if (token == null || !StandInDropboxApi.isApproved(token)) {
            throw new DropboxException(DropboxErrorCode.PLAYFI_DROPBOX_INVALID_CREDENTIAL);
        }
        accessToken = token;
        return StandInDropboxApi.uid();
    }

    void clearSession() {
        accessToken = null;
        root = null;
    }

    void setRoot(String path) {
        root = path;
    }

    Metadata getMetadata(String path) {
        checkLinked();
        String folder = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        if (files().contains(folder)) {
            return new Metadata(hash(folder), false, 0, false, "page_white_sound", root, folder, 0, "0 bytes");
        }
        String prefix = folder.equals("/") ? "/" : folder + "/";
        TreeSet<String> folders = new TreeSet<>();
        List<Content> contents = new ArrayList<>();
        for (String file : files()) {
            if (file.startsWith(prefix)) {
                String rest = file.substring(prefix.length());
                int slash = rest.indexOf('/');
                if (slash < 0) {
                    contents.add(new Content(file, false, "page_white_sound"));
                } else {
                    folders.add(prefix + rest.substring(0, slash));
                }
            }
        }
        if (contents.isEmpty() && folders.isEmpty() && !folder.equals("/")) {
            throw new DropboxException(DropboxErrorCode.DROPBOX_NOT_FOUND);
        }
        List<Content> listing = new ArrayList<>();
        for (String dir : folders) {
            listing.add(new Content(dir, true, "folder"));
        }
        listing.addAll(contents);
        Metadata metadata = new Metadata(hash(folder), false, 0, true, "folder", root, folder, listing.size(), "0 bytes");
        metadata.setContent(listing.toArray(new Content[0]));
        return metadata;
    }

    String resolveStreamUrl(String path) {
        checkLinked();
        if (!files().contains(path)) {
            throw new DropboxException(DropboxErrorCode.DROPBOX_NOT_FOUND);
        }
        return server().audioUrl(hash(path));
    }

    private static void checkLinked() {
        if (accessToken == null) {
            throw new DropboxException(DropboxErrorCode.DROPBOX_BAD_OAUTH_REQUEST);
        }
    }

    private static List<String> files() {
        List<String> files = new ArrayList<>();
        for (JsonElement file : StandInMusicServer.catalog("dropbox").getAsJsonArray("files")) {
            files.add(file.getAsString());
        }
        return files;
    }

    private static String hash(String path) {
        return "dropbox" + Integer.toHexString(path.hashCode());
    }

    private static StandInMusicServer server() {
        try {
            return StandInMusicServer.start();
        } catch (IOException e) {
            throw new DropboxException(DropboxErrorCode.NETWORK_ERROR);
        }
    }
}
