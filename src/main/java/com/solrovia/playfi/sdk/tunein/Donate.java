package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

/**
 * A part of an answer that the app carries along but never reads.
 */
public class Donate implements Serializable {

    private static final long serialVersionUID = 31080419179242L;
}
