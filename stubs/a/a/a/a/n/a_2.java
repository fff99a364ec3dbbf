package a.a.a.a.n;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the shrunk HTTP library's basic execution context (a map of attributes).
 */
public class a_2 implements f {
    private final Map<String, Object> attributes = new HashMap<>();

    @Override
    public synchronized Object a(String name) {
        return attributes.get(name);
    }

    @Override
    public synchronized void a(String name, Object value) {
        attributes.put(name, value);
    }
}
