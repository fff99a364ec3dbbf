package a.a.a.a.n;

import a.a.a.a.l;
import a.a.a.a.s;
import a.a.a.a.t;

/**
 * Stand-in for the shrunk HTTP library's response interceptor that adds Content-Length and
 * Content-Type from the response body.
 */
public class v implements s {
    @Override
    public void a(t response, f context) {
        l entity = response.c();
        if (entity == null) {
            response.a("Content-Length", "0");
        } else {
            response.a("Content-Length", String.valueOf(entity.c()));
            if (entity.d() != null) {
                response.a("Content-Type", entity.d());
            }
        }
    }
}
