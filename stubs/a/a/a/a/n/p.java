package a.a.a.a.n;

import a.a.a.a.s;
import a.a.a.a.t;

/**
 * Stand-in for the shrunk HTTP library's processor: runs the response interceptors in order.
 */
public class p {
    private final s[] interceptors;

    public p(w date, x server, v content, u connection) {
        this.interceptors = new s[]{date, server, content, connection};
    }

    void a(t response, f context) {
        for (s interceptor : interceptors) {
            interceptor.a(response, context);
        }
    }
}
