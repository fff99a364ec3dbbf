package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

/**
 * A part of an answer that the app carries along but never reads.
 */
public class Link implements Serializable {

    private static final long serialVersionUID = 18253966004531L;
}
