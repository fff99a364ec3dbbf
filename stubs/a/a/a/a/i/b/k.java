package a.a.a.a.i.b;

import a.a.a.a.b.c.i;
import a.a.a.a.b.f_2;
import a.a.a.a.b.j;
import a.a.a.a.h;
import a.a.a.a.l;
import a.a.a.a.t;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the shrunk HTTP client library's default client, handing the request on to the
 * JDK's HttpURLConnection: sends the POST with its body and returns the status and content type.
 */
public class k implements j {
    private final h params = new h();

    public k() {
    }

    @Override
    public h a() {
        return params;
    }

    @Override
    public t a(i request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.b()).openConnection();
        try {
            connection.setRequestMethod("POST");
            l entity = request.c();
            if (entity != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", entity.d());
                connection.setFixedLengthStreamingMode(entity.c());
                try (OutputStream out = connection.getOutputStream()) {
                    entity.a(out);
                }
            }
            int status = connection.getResponseCode();
            if (status < 0) {
                throw new f_2("Not an HTTP response from " + request.b());
            }
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                while (in.read(buffer) != -1) {
                    // the body is read to the end so the connection can be reused
                }
                in.close();
            }
            t response = new t(status);
            if (connection.getContentType() != null) {
                response.a("Content-Type", connection.getContentType());
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
