package com.solrovia.playfi.dropbox.ui;

import android.os.Bundle;

/**
 * Lists the designated music folder: the folder listing of DropboxBrowseFragment, for the path
 * passed under the designated_path key.
 */
public class DesignatedFolderFragment extends DropboxBrowseFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle args = getArguments();
        args.putString("com.solrovia.playfi.dropbxo.extra.path", args.getString("com.solrovia.playfi.dropbxo.extra.designated_path"));
        super.onActivityCreated(savedInstanceState);
    }
}
