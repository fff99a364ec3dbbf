/*
 * Stand-in for the shrunk string utilities of an outside library (obfuscated c.a.a.b.e): the
 * empty/blank tests, equality and length the app calls, handed on to commons-lang3 StringUtils.
 */
package c.a.a.b;

import org.apache.commons.lang3.StringUtils;

public class e {
    /** Null or "". */
    public static boolean a(CharSequence s) {
        return StringUtils.isEmpty(s);
    }

    /** Equal, two nulls counting as equal. */
    public static boolean a(CharSequence s1, CharSequence s2) {
        return StringUtils.equals(s1, s2);
    }

    /** Not null and not "". */
    public static boolean b(CharSequence s) {
        return StringUtils.isNotEmpty(s);
    }

    /** Null, "" or whitespace only. */
    public static boolean c(CharSequence s) {
        return StringUtils.isBlank(s);
    }

    /** Holds something other than whitespace. */
    public static boolean d(CharSequence s) {
        return StringUtils.isNotBlank(s);
    }

    /** Length, 0 for null. */
    public static int e(CharSequence s) {
        return StringUtils.length(s);
    }
}
