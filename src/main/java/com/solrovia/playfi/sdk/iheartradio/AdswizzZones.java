package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * The five zones are independent strings. None is derived from another, and each stays null until
 * its own setter is called.
 */
public class AdswizzZones implements Serializable{

    /**
     * No default value is assigned, so a zone the caller never set reads back as null.
     */
    private String mAudioFillZone;
    private String mAudioZone;
    private String mOptimizedAudioFillZone;
    private String mAudioExchangeZone;
    private String mDisplayZone;

    /**
     * Gets the audio fill zone of the AdswizzZones object
     * @return audio fill zone
     */
    public String getAudioFillZone() {
        return mAudioFillZone;
    }

    /**
     * Sets the audio fill zone of the AdswizzZones object
     * @param audioFillZone audio fill zone
     */
    public void setAudioFillZone(String audioFillZone) {
        // The value is stored exactly as given, with no trimming or null check. Passing null
        // clears the zone.
        mAudioFillZone = audioFillZone;
    }

    /**
     * Gets the audio zone of the AdswizzZones object
     * @return audio zone
     */
    public String getAudioZone() {
        return mAudioZone;
    }

    /**
     * Sets the audio zone of the AdswizzZones object
     * @param audioZone audio zone
     */
    public void setAudioZone(String audioZone) {
        mAudioZone = audioZone;
    }

    /**
     * Gets the optimized audio fill zone of the AdswizzZones object
     * @return optimized audio fill zone
     */
    public String getOptimizedAudioFillZone() {
        return mOptimizedAudioFillZone;
    }

    /**
     * Sets the optimized audio fill zone of the AdswizzZones object
     * @param optimizedAudioFillZone optimized audio fill zone
     */
    public void setOptimizedAudioFillZone(String optimizedAudioFillZone) {
        mOptimizedAudioFillZone = optimizedAudioFillZone;
    }

    /**
     * Gets the audio exchange zone of the AdswizzZones object
     * @return audio exchange zone
     */
    public String getAudioExchangeZone() {
        return mAudioExchangeZone;
    }

    /**
     * Sets the audio exchange zone of the AdswizzZones object
     * @param audioExchangeZone audio exchange zone
     */
    public void setAudioExchangeZone(String audioExchangeZone) {
        mAudioExchangeZone = audioExchangeZone;
    }

    /**
     * Gets the display zone of the AdswizzZones object
     * @return display zone
     */
    public String getDisplayZone() {
        return mDisplayZone;
    }

    /**
     * Sets the display zone of the AdswizzZones object
     * @param displayZone display zone
     */
    public void setDisplayZone(String displayZone) {
        mDisplayZone = displayZone;
    }

    @Override
    public String toString() {
        // Every zone is printed inside quotes in declaration order. A null zone prints as 'null'
        // and cannot be told apart from the string "null".
        return "AdswizzZones{" +
                "mAudioFillZone='" + mAudioFillZone + '\'' +
                ", mAudioZone='" + mAudioZone + '\'' +
                ", mOptimizedAudioFillZone='" + mOptimizedAudioFillZone + '\'' +
                ", mAudioExchangeZone='" + mAudioExchangeZone + '\'' +
                ", mDisplayZone='" + mDisplayZone + '\'' +
                '}';
    }

}
