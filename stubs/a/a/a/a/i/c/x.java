package a.a.a.a.i.c;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the shrunk HTTP client library's pooling connection manager. The JDK's
 * HttpURLConnection keeps its own pool, so the limits (a(max total), b(max per route)) and the
 * closing of expired (a()) and idle (a(time, unit)) connections and the shutdown (b()) have
 * nothing to act on.
 */
public class x {
    public void a(int maxTotal) {
    }

    public void b(int maxPerRoute) {
    }

    public void a() {
    }

    public void a(long idleTime, TimeUnit unit) {
    }

    public void b() {
    }
}
