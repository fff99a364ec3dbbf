package a.a.a.a;

import a.a.a.a.n.f;

/**
 * Stand-in for the shrunk HTTP library's connection reuse strategy: whether the connection stays
 * open after a response.
 */
public interface c {
    boolean a(t response, f context);
}
