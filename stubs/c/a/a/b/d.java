/*
 * Stand-in for the shrunk string escaping utilities of an outside library (obfuscated c.a.a.b.d):
 * names escaped on the way out (a) and unescaped on the way in (b), and a further encoding of
 * URL-encoded text (c), handed on to commons-lang3 StringEscapeUtils.
 */
package c.a.a.b;

import org.apache.commons.lang3.StringEscapeUtils;

@SuppressWarnings("deprecation")
public class d {
    public static String a(String s) {
        return StringEscapeUtils.escapeHtml4(s);
    }

    public static String b(String s) {
        return StringEscapeUtils.unescapeHtml4(s);
    }

    public static String c(String s) {
        return StringEscapeUtils.escapeXml10(s);
    }
}
