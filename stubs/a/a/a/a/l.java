package a.a.a.a;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the shrunk HTTP library's message body (entity): its length, its content type and
 * the writing of its bytes. Implemented by the file entity and the form entity.
 */
public interface l {
    long c();

    String d();

    void a(OutputStream out) throws IOException;
}
