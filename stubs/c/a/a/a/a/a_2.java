/*
 * Stand-in for the shrunk hex encoder of an outside library (obfuscated c.a.a.a.a.a_2): bytes as
 * lower-case hex digits, two per byte (used to log the announce message).
 */
package c.a.a.a.a;

public class a_2 {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static char[] a(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = DIGITS[(data[i] >> 4) & 0xf];
            out[2 * i + 1] = DIGITS[data[i] & 0xf];
        }
        return out;
    }
}
