package a.a.a.a.i;

import a.a.a.a.c;
import a.a.a.a.n.f;
import a.a.a.a.t;

/**
 * Stand-in for the shrunk HTTP library's "no reuse" strategy: every connection is closed after its
 * response.
 */
public class j implements c {
    @Override
    public boolean a(t response, f context) {
        return false;
    }
}
