package a.a.a.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the shrunk HTTP library's client parameters (named settings such as
 * "http.protocol.version").
 */
public class h {
    private final Map<String, Object> values = new HashMap<>();

    public h a(String name, Object value) {
        values.put(name, value);
        return this;
    }
}
