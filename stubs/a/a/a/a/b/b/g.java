package a.a.a.a.b.b;

import a.a.a.a.ab;
import a.a.a.a.l;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stand-in for the shrunk HTTP client library's URL-encoded form entity: the pairs as
 * name=value&amp;... (ISO-8859-1), content type application/x-www-form-urlencoded.
 */
public class g implements l {
    private final byte[] content;

    public g(List<? extends ab> parameters) throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        for (ab pair : parameters) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(pair.a(), "ISO-8859-1"));
            if (pair.b() != null) {
                body.append('=').append(URLEncoder.encode(pair.b(), "ISO-8859-1"));
            }
        }
        content = body.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public long c() {
        return content.length;
    }

    @Override
    public String d() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    public void a(OutputStream out) throws IOException {
        out.write(content);
    }
}
