package com.solrovia.playfi.siriusxm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The Shows and On Demand filter the user chose (now playing, on demand or both), kept in the
 * shared preferences.
 */
public class FilterSettings {

    /** The filter choices; getValue() is what is stored and compared. */
    public enum FilterMode {
        BOTH_SELECTED(0),
        NOW_PLAYING_SELECTED(1),
        ON_DEMAND_SELECTED(2);

        private final int value;

        FilterMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final SharedPreferences preferences;

    public FilterSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getFilterValue() {
        return preferences.getInt("siriusxm_filter_mode", FilterMode.BOTH_SELECTED.getValue());
    }

    public void setFilterValue(int value) {
        preferences.edit().putInt("siriusxm_filter_mode", value).apply();
    }
}
