package com.solrovia.playfi.speaker.musicservice;

import android.app.Activity;
import android.content.Intent;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.speaker.SpeakerTintUtils;

import java.io.Serializable;

/**
 * Descriptor of one music service as its tile, list row and zone card show it: names, the activity
 * or URL that opens it, its icons and its colours. Built by ApplicationSingleton.buildServiceInfo;
 * -1 means no resource. The PlayFi name, launch intent and list icon it is built with are not kept:
 * nothing reads them.
 */
public class MusicService implements Serializable {

    private final ApplicationSingleton.ServiceType serviceType;
    private final String name;
    private final Class<? extends Activity> rootActivityClass;
    private final String url;
    private final int listIconResId;
    private final int iconResId;
    private final int iconFileResId;
    private final String iconFileName;
    private final int headerColor;
    private final int footerColor;
    private final int volumeSliderColor;
    private final int checkboxColor;
    private final int hairlineColor;
    private final SpeakerTintUtils.BackgroundStyle backgroundStyle;

    public MusicService(ApplicationSingleton.ServiceType serviceType, String name, String playFiName, Intent intent,
                        Class<? extends Activity> rootActivityClass, String url, int listIconResId, int iconResId,
                        int iconFileResId, String iconFileName, int headerColor, int footerColor,
                        int volumeSliderColor, int checkboxColor, int hairlineColor,
                        SpeakerTintUtils.BackgroundStyle backgroundStyle) {
        this.serviceType = serviceType;
        this.name = name;
        this.rootActivityClass = rootActivityClass;
        this.url = url;
        this.listIconResId = listIconResId;
        this.iconResId = iconResId;
        this.iconFileResId = iconFileResId;
        this.iconFileName = iconFileName;
        this.headerColor = headerColor;
        this.footerColor = footerColor;
        this.volumeSliderColor = volumeSliderColor;
        this.checkboxColor = checkboxColor;
        this.hairlineColor = hairlineColor;
        this.backgroundStyle = backgroundStyle;
    }

    public ApplicationSingleton.ServiceType getServiceType() {
        return serviceType;
    }

    /** The icon of the service's row in lists (a list row's art slot, as ListItemData names it). */
    public int getSortOrder() {
        return listIconResId;
    }

    /** The name shown to the user. */
    public String getName() {
        return name;
    }

    public Class<? extends Activity> getRootActivityClass() {
        return rootActivityClass;
    }

    public String getUrl() {
        return url;
    }

    /** The icon of the service's tile and zone header. */
    public int getIconResId() {
        return iconResId;
    }

    public int getIconFileResId() {
        return iconFileResId;
    }

    public String getIconFileName() {
        return iconFileName;
    }

    public int getHeaderColor() {
        return headerColor;
    }

    public int getFooterColor() {
        return footerColor;
    }

    public int getVolumeSliderColor() {
        return volumeSliderColor;
    }

    public int getCheckboxColor() {
        return checkboxColor;
    }

    public int getHairlineColor() {
        return hairlineColor;
    }

    public SpeakerTintUtils.BackgroundStyle getBackgroundStyle() {
        return backgroundStyle;
    }
}
