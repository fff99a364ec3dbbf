package a.a.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the shrunk HTTP library's response: a status code (a(int)), headers and a body
 * (a(entity)).
 */
public class t {
    private int status;
    private l entity;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public t(int status) {
        this.status = status;
    }

    public void a(int status) {
        this.status = status;
    }

    public void a(l entity) {
        this.entity = entity;
    }

    public int b() {
        return status;
    }

    public l c() {
        return entity;
    }

    public void a(String name, String value) {
        headers.put(name, value);
    }

    public String b(String name) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }

    public Map<String, String> d() {
        return headers;
    }

    @Override
    public String toString() {
        return "HTTP/1.1 " + status + " " + headers;
    }
}
