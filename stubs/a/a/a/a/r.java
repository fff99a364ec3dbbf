package a.a.a.a;

/**
 * Stand-in for the shrunk HTTP library's request line: method, URI (c()) and protocol.
 */
public class r {
    private final String method;
    private final String uri;
    private final String protocol;

    public r(String method, String uri, String protocol) {
        this.method = method;
        this.uri = uri;
        this.protocol = protocol;
    }

    public String a() {
        return method;
    }

    public String c() {
        return uri;
    }

    public String b() {
        return protocol;
    }

    @Override
    public String toString() {
        return method + " " + uri + " " + protocol;
    }
}
