/*
 * Serializable result of one browse request, returned by PlayFiAmazonSDKJNI.browse through
 * AmazonSdkWrapper.browse. It carries the node's description, a chunk of tracks when the node
 * holds tracks, any server error, redirection details and a flag for a changed base URL. Each part
 * is set separately and may stay null.
 */
package com.solrovia.playfi.sdk.amazon;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java computes one from the class structure, and a change to
 * the fields stops older serialized instances from being read.
 */
public class BrowseSuperSet implements Serializable {

    /**
     * Structure containing the metadata of current node.
     */
    private NavigationNodeDescription mNodeDescription;

    /**
     * Structure containing a chunk of track metadata if the
     * current node is a track container.
     */
    private TrackContainerChunkDescription mTrackChunkDesc;

    /**
     * Object containing any errors that may have occurred.
     */
    private Error mServerError;

    private RedirectionDetails mRedirectionDetails;

    /**
     * False unless setIsBaseUrlChanged(true) was called.
     */
    private boolean mbIsBaseUrlChanged;

    public NavigationNodeDescription getNodeDescription() {
        return mNodeDescription;
    }

    public void setNodeDescripiotn(NavigationNodeDescription mNodeDescription) {
        this.mNodeDescription = mNodeDescription;
    }

    public TrackContainerChunkDescription getTrackChunkDesc() {
        return mTrackChunkDesc;
    }

    public void setTrackChunkDesc(TrackContainerChunkDescription mTrackChunkDesc) {
        this.mTrackChunkDesc = mTrackChunkDesc;
    }

    public Error getServerError() {
        return mServerError;
    }

    public void setServerError(Error mServerError) {
        this.mServerError = mServerError;
    }

    public RedirectionDetails getRedirectionDetails() {
        return mRedirectionDetails;
    }

    public void setRedirectionDetails(RedirectionDetails mRedirectionDetails) {
        this.mRedirectionDetails = mRedirectionDetails;
    }

    public void setIsBaseUrlChanged(boolean bChanged) {
        mbIsBaseUrlChanged = bChanged;
    }

    public boolean getIsBaseUrlChanged() {
        return mbIsBaseUrlChanged;
    }

    @Override
    public String toString() {
        // Nested parts print through their own toString, or as null when unset.
        return "BrowseSuperSet{" +
                "mNodeDescription=" + mNodeDescription +
                ", mTrackChunkDesc=" + mTrackChunkDesc +
                ", mServerError=" + mServerError +
                ", mRedirectionDetails =" + mRedirectionDetails +
                ", mbIsBaseUrlChanged =" + mbIsBaseUrlChanged +
                '}';
    }
}
