package a.a.a.a.i;

import a.a.a.a.c;
import a.a.a.a.n.f;
import a.a.a.a.q;
import a.a.a.a.t;

/**
 * Stand-in for the shrunk HTTP library's default reuse strategy: an HTTP/1.1 connection stays open
 * unless the response says "Connection: Close"; an HTTP/1.0 one only when it asked for keep-alive.
 */
public class e_2 implements c {
    @Override
    public boolean a(t response, f context) {
        String connection = response.b("Connection");
        if (connection != null) {
            return !connection.equalsIgnoreCase("close");
        }
        q request = (q) context.a("http.request");
        return request != null && "HTTP/1.1".equals(request.g().b());
    }
}
