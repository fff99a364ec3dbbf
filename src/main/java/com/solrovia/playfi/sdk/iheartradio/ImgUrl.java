package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * An image of a stream.
 */
public class ImgUrl implements Serializable {
    private static final long serialVersionUID = -3007632451838349393L;

}
