package a.a.a.a;

import java.util.Map;

/**
 * Stand-in for the shrunk HTTP library's request as a server reads it: g() gives the request line,
 * whose c() is the URI.
 */
public class q {
    private final r line;
    private final Map<String, String> headers;

    public q(r line, Map<String, String> headers) {
        this.line = line;
        this.headers = headers;
    }

    public r g() {
        return line;
    }

    /** A header's value (names are kept in lower case), or null. */
    public String b(String name) {
        return headers.get(name.toLowerCase());
    }

    @Override
    public String toString() {
        return line.toString();
    }
}
