package a.a.a.a.i.b;

import a.a.a.a.b.c.i;
import a.a.a.a.b.f_2;
import a.a.a.a.b.j;
import a.a.a.a.l;
import a.a.a.a.t;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the shrunk HTTP client library's closeable client (built by t), handing the request
 * on to the JDK's HttpURLConnection: sends the POST with its body and returns the status, content
 * type and the whole response body.
 */
public class h implements j {
    private final a.a.a.a.h params = new a.a.a.a.h();

    h() {
    }

    @Override
    public a.a.a.a.h a() {
        return params;
    }

    @Override
    public t a(i request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.b()).openConnection();
        try {
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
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
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            final byte[] content = body.toByteArray();
            final String type = connection.getContentType();
            t response = new t(status);
            if (type != null) {
                response.a("Content-Type", type);
            }
            response.a(new l() {
                @Override
                public long c() {
                    return content.length;
                }

                @Override
                public String d() {
                    return type;
                }

                @Override
                public void a(OutputStream out) throws IOException {
                    out.write(content);
                }
            });
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
