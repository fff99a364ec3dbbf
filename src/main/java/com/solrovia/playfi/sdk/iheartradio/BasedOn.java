package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * What a recommendation is based on.
 */
public class BasedOn implements Serializable {
    private static final long serialVersionUID = 386281514436162646L;

}
