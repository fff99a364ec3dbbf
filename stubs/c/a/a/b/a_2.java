/*
 * Stand-in for the shrunk array utilities of an outside library (obfuscated c.a.a.b.a_2): joining
 * two arrays, handed on to commons-lang3 ArrayUtils.
 */
package c.a.a.b;

import org.apache.commons.lang3.ArrayUtils;

public class a_2 {
    /** A new array of first's elements followed by second's (of first's element type); null counts as empty. */
    public static Object[] a(Object[] first, Object[] second) {
        return ArrayUtils.addAll(first, second);
    }
}
