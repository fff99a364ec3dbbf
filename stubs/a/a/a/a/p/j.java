package a.a.a.a.p;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the shrunk HTTP library's text utilities (obfuscated a.a.a.a.p.j): b() is the
 * blank test, handed on to commons-lang3 StringUtils.
 */
public final class j {
    private j() {
    }

    /** Null, empty or whitespace only. */
    public static boolean b(CharSequence s) {
        return StringUtils.isBlank(s);
    }
}
