package a.a.a.a.b.c;

import a.a.a.a.l;

/**
 * Stand-in for the shrunk HTTP client library's POST request: a URL and a body (a(entity)).
 */
public class i {
    private final String uri;
    private l entity;

    public i(String uri) {
        this.uri = uri;
    }

    public void a(l entity) {
        this.entity = entity;
    }

    public String b() {
        return uri;
    }

    public l c() {
        return entity;
    }
}
