package a.a.a.a.n;

import a.a.a.a.s;
import a.a.a.a.t;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the shrunk HTTP library's response interceptor that adds the Date header.
 */
public class w implements s {
    @Override
    public void a(t response, f context) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        response.a("Date", format.format(new Date()));
    }
}
