package a.a.a.a.i;

import a.a.a.a.t;

/**
 * Stand-in for the shrunk HTTP library's response factory: makes a response with a status code.
 */
public class g_2 {
    public t a(int status) {
        return new t(status);
    }
}
