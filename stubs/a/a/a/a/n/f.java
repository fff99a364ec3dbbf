package a.a.a.a.n;

/**
 * Stand-in for the shrunk HTTP library's execution context: named attributes shared by the parts
 * that handle one request.
 */
public interface f {
    Object a(String name);

    void a(String name, Object value);
}
