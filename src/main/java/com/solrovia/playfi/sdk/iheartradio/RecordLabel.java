/*
 * Declares only its serialization version id and keeps no data of its own.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * A track's record label.
 */
public class RecordLabel implements Serializable {
    private static final long serialVersionUID = -1759205431800454843L;

}
