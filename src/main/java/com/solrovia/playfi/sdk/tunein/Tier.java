package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

/**
 * A part of an answer that the app carries along but never reads.
 */
public class Tier implements Serializable {

    private static final long serialVersionUID = 23317122637703L;
}
