package a.a.a.a;

import a.a.a.a.n.f;

/**
 * Stand-in for the shrunk HTTP library's response interceptor: adds headers to a response before
 * it is sent.
 */
public interface s {
    void a(t response, f context);
}
