/*
 * Stand-in for a new speaker's setup page: the small web server a speaker waiting for setup runs on
 * its own Wi-Fi network (at 192.168.0.1, the address PlayFiSetupSingleton names). It serves the
 * status text file the app reads (GET /connection_text.txt, the text it is given) and takes the
 * home network the app posts (POST /cgi-bin/upload.cgi, form fields hidden, security, ssid,
 * passkey), which it keeps in the order received.
 *
 * It listens on 127.0.0.1 on a free port; the app is pointed at it with the system property
 * playfi.setup.address=127.0.0.1:<port> (address()).
 * By hand: java -cp <classes> com.solrovia.playfi.stubs.StandInSetupPage <port> <status text>
 */
package com.solrovia.playfi.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInSetupPage implements Closeable {

    private final ServerSocket server;
    private final String statusText;
    private final List<Map<String, String>> uploads = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private volatile boolean running = true;
    private volatile int statusReads;

    /** Starts the page on 127.0.0.1:port (0 for a free port), serving statusText as its status file. */
    public StandInSetupPage(int port, String statusText) throws IOException {
        this.statusText = statusText;
        this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "StandInSetupPage");
        thread.setDaemon(true);
        thread.start();
    }

    /** host:port of the page, the value for playfi.setup.address. */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /** The forms posted to the upload page, oldest first. */
    public List<Map<String, String>> uploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    /** How many times the status file has been read. */
    public int statusReads() {
        return statusReads;
    }

    @Override
    public void close() throws IOException {
        running = false;
        server.close();
    }

    private void serve() {
        while (running) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                handle(socket);
            } catch (IOException e) {
                // a closed server ends the loop; a broken connection ends only that request
            }
        }
    }

    private void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        int contentLength = 0;
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                contentLength = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String path = parts.length > 1 ? parts[1] : "";
        OutputStream out = socket.getOutputStream();
        if (method.equals("GET") && path.equals("/connection_text.txt")) {
            respond(out, 200, "text/plain", statusText);
            statusReads++;
        } else if (method.equals("POST") && path.equals("/cgi-bin/upload.cgi")) {
            byte[] body = new byte[contentLength];
            int read = 0;
            while (read < contentLength) {
                int n = in.read(body, read, contentLength - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            Map<String, String> form = parseForm(new String(body, 0, read, StandardCharsets.ISO_8859_1));
            uploads.add(form);
            respond(out, 200, "text/html", "<html><body>Network " + form.get("ssid") + " saved</body></html>");
        } else {
            respond(out, 404, "text/plain", "Not found: " + path);
        }
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, "ISO-8859-1"), URLDecoder.decode(value, "ISO-8859-1"));
        }
        return form;
    }

    private static void respond(OutputStream out, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StandInSetupPage page = new StandInSetupPage(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "");
        System.out.println("setup page at " + page.address() + " (-Dplayfi.setup.address=" + page.address() + ")");
        Thread.currentThread().join();
    }
}
