package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

/**
 * A part of an answer that the app carries along but never reads.
 */
public class ContainerNavigation implements Serializable {

    private static final long serialVersionUID = 34360664449481L;
}
