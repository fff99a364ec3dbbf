package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * A social network account of an artist.
 */
public class SocialInfo implements Serializable {
    private static final long serialVersionUID = -594135613677757567L;

}
