/*
 * Stand-in for the indexable list view library's string matcher (shrunk name a_2.a): whether a
 * value matches the keyword of an index section, ignoring case.
 */
package com.woozzu.android.a;

import java.util.Locale;

public class a_2 {

    public static boolean a(String value, String keyword) {
        if (value == null || keyword == null) {
            return false;
        }
        return value.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
    }
}
