package a.a.a.a.k;

import a.a.a.a.ab;

/**
 * Stand-in for the shrunk HTTP client library's plain name/value pair (one form field).
 */
public class n implements ab {
    private final String name;
    private final String value;

    public n(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String a() {
        return name;
    }

    @Override
    public String b() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
