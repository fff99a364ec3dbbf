package a.a.a.a.n;

import a.a.a.a.q;
import a.a.a.a.s;
import a.a.a.a.t;

/**
 * Stand-in for the shrunk HTTP library's response interceptor that adds the Connection header:
 * "Close" when the request asked for it or the status means the connection cannot go on.
 */
public class u implements s {
    @Override
    public void a(t response, f context) {
        q request = (q) context.a("http.request");
        String asked = request == null ? null : request.b("Connection");
        int status = response.b();
        boolean close = (asked != null && asked.equalsIgnoreCase("close"))
                || status == 400 || status == 408 || status == 411 || status == 413
                || status == 414 || status == 501 || status == 503;
        if (close) {
            response.a("Connection", "Close");
        } else if (asked != null && asked.equalsIgnoreCase("keep-alive")) {
            response.a("Connection", "Keep-Alive");
        }
    }
}
