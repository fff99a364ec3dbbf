package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

/**
 * A part of an answer that the app carries along but never reads.
 */
public class ProfileContent implements Serializable {

    private static final long serialVersionUID = 15714850421111L;
}
