package a.a.a.a.b;

import a.a.a.a.b.c.i;
import a.a.a.a.h;
import a.a.a.a.t;

import java.io.IOException;

/**
 * Stand-in for the shrunk HTTP client library's client: a() gives its parameters, a(request)
 * sends a request and returns the response.
 */
public interface j {
    h a();

    t a(i request) throws IOException;
}
