package a.a.a.a.n;

import a.a.a.a.m_2;
import a.a.a.a.q;
import a.a.a.a.t;

import java.io.IOException;

/**
 * Stand-in for the shrunk HTTP library's request handler: fills in the response to one request.
 */
public interface m {
    void a(q request, t response, f context) throws m_2, IOException;
}
