package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * This class is a placeholder for the Sdks information from the iHeartRadio
 * Mediarnd API. It holds no data.
 *
 */
public class Sdks implements Serializable {
}
