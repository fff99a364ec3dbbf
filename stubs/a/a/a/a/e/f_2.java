package a.a.a.a.e;

import java.io.InterruptedIOException;

/**
 * Stand-in for the shrunk HTTP client library's connect-timeout exception (no connection was made
 * in time); the callers catch it beside the socket errors.
 */
public class f_2 extends InterruptedIOException {
    public f_2(String message) {
        super(message);
    }
}
