package a.a.a.a.b;

import java.io.IOException;

/**
 * Stand-in for the shrunk HTTP client library's client protocol exception (the server's answer
 * is not HTTP).
 */
public class f_2 extends IOException {
    public f_2(String message) {
        super(message);
    }
}
