/*
 * Stand-in for the shrunk date utilities of an outside library (obfuscated c.a.a.b.c.a_2): a date
 * cut down to a java.util.Calendar field, handed on to commons-lang3 DateUtils.
 */
package c.a.a.b.c;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class a_2 {
    /** date with every field below the given Calendar field cleared (field 10 = Calendar.HOUR). */
    public static Date a(Date date, int field) {
        return DateUtils.truncate(date, field);
    }
}
