package a.a.a.a.n;

import a.a.a.a.s;
import a.a.a.a.t;

/**
 * Stand-in for the shrunk HTTP library's response interceptor that adds the Server header from the
 * context's "http.origin-server" name; the app sets none, so then no header is added.
 */
public class x implements s {
    @Override
    public void a(t response, f context) {
        Object server = context.a("http.origin-server");
        if (server != null && response.b("Server") == null) {
            response.a("Server", server.toString());
        }
    }
}
