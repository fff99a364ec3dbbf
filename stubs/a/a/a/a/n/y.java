package a.a.a.a.n;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the shrunk HTTP library's handler registry: maps a request path pattern to its
 * handler. A pattern is a path, "*" (every path), "prefix*" or "*suffix".
 */
public class y {
    private final Map<String, m> handlers = new LinkedHashMap<>();

    public void a(String pattern, m handler) {
        handlers.put(pattern, handler);
    }

    m b(String path) {
        m exact = handlers.get(path);
        if (exact != null) {
            return exact;
        }
        m best = null;
        int bestLength = -1;
        for (Map.Entry<String, m> entry : handlers.entrySet()) {
            String pattern = entry.getKey();
            boolean match = pattern.equals("*")
                    || (pattern.endsWith("*") && path.startsWith(pattern.substring(0, pattern.length() - 1)))
                    || (pattern.startsWith("*") && path.endsWith(pattern.substring(1)));
            if (match && pattern.length() > bestLength) {
                best = entry.getValue();
                bestLength = pattern.length();
            }
        }
        return best;
    }
}
