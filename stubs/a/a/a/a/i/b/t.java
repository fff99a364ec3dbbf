package a.a.a.a.i.b;

import a.a.a.a.i.c.x;

/**
 * Stand-in for the shrunk HTTP client library's client builder: a() starts one, a(manager) sets
 * its connection manager (the JDK pools connections itself here), b() builds the client.
 */
public class t {
    private t() {
    }

    public static t a() {
        return new t();
    }

    public t a(x connectionManager) {
        return this;
    }

    public h b() {
        return new h();
    }
}
