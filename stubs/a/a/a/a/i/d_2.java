package a.a.a.a.i;

import a.a.a.a.l;
import a.a.a.a.m_2;
import a.a.a.a.q;
import a.a.a.a.r;
import a.a.a.a.t;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the shrunk HTTP library's server connection: bound to an accepted socket (a(Socket)),
 * it reads one request (head only: the app's servers answer GETs) and writes a response.
 */
public class d_2 {
    private final int bufferSize;
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    public d_2(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void a(Socket socket) throws IOException {
        this.socket = socket;
        this.in = socket.getInputStream();
        this.out = new BufferedOutputStream(socket.getOutputStream(), bufferSize);
    }

    /** Reads the request line and headers; null when the peer closed without sending any. */
    public q b() throws IOException, m_2 {
        String requestLine = readLine();
        if (requestLine == null) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length != 3 || !parts[2].startsWith("HTTP/")) {
            throw new m_2("Invalid request line: " + requestLine);
        }
        Map<String, String> headers = new HashMap<>();
        String line;
        while ((line = readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                throw new m_2("Invalid header: " + line);
            }
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return new q(new r(parts[0], parts[1], parts[2]), headers);
    }

    /** Writes the status line, the headers and the body (none for a HEAD request). */
    public void a(t response, boolean withBody) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.b()).append(' ')
                .append(reason(response.b())).append("\r\n");
        for (Map.Entry<String, String> header : response.d().entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        l entity = response.c();
        if (withBody && entity != null) {
            entity.a(out);
        }
        out.flush();
    }

    public void d() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            default: return "Status";
        }
    }
}
