/*
 * Declares an empty Serializable class that carries no state of its own.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

public class ClientConfig implements Serializable {
}
