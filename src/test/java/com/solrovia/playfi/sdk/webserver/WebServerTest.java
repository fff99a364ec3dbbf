/*
 * Checks that the app's web server serves a file only under the path it was hosted at. Each test
 * writes a 70000-byte temp file, resets the singleton's port and starts the server. The port
 * helper then waits until the server reports its bound port. The test fetches the file over
 * loopback and compares every byte, then checks that an unhosted path and the removed path both
 * answer 404.
 */
package com.solrovia.playfi.sdk.webserver;

import android.app.Application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The app's web server hands the speakers the files it is given (art, icons, firmware). */
/* The plain Application: the app's own one starts the whole app. */
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    /**
     * A shared singleton: each test starts it in setUp and stops it in tearDown.
     */
    private final WebServerManager server = WebServerManager.getInstance();
    private File file;

    @Before
    public void setUp() throws Exception {
        file = File.createTempFile("firmware", ".zip");
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 70000; i++) {
                // write(int) keeps only the low 8 bits, so the bytes vary rather than repeat one
                // value. For example, i = 9 gives 279, written as 23. A body with bytes out of
                // order therefore fails the byte comparison.
                out.write(i * 31);
            }
        }
        // The singleton keeps the last server's port until the new one has bound.
        WebServerSingleton.getInstance().setPort(0);
        server.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(RuntimeEnvironment.getApplication());
        file.delete();
    }

    private int port() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to 5 seconds while the port is still 0. If the server never
        // binds, it returns 0, which the assertion in the test rejects.
        while (WebServerSingleton.getInstance().getPort() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return WebServerSingleton.getInstance().getPort();
    }

    private static HttpURLConnection get(int port, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
        // With a 5-second read timeout, a server that stalls mid-response fails the test instead
        // of hanging it.
        connection.setReadTimeout(5000);
        return connection;
    }

    @Test
    public void servesAHostedFileByItsNameAndNothingElse() throws Exception {
        int port = port();
        assertTrue(port > 0);
        server.addHostedFile("normal/playcast.zip", file.getPath());

        HttpURLConnection connection = get(port, "normal/playcast.zip");
        assertEquals(200, connection.getResponseCode());
        // The declared content length must equal the file's 70000 bytes.
        assertEquals(file.length(), connection.getContentLengthLong());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at the end of the stream, and only the count actually read is
            // copied. 70000 bytes take at least 18 reads of up to 4096 bytes.
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
        }
        assertArrayEquals(java.nio.file.Files.readAllBytes(file.toPath()), body.toByteArray());

        // The same file name under another directory is not served, so paths are matched whole.
        assertEquals(404, get(port, "recovery/playcast.zip").getResponseCode());
        server.removeHostedFile("normal/playcast.zip");
        // After removeHostedFile, the formerly served path answers 404 too.
        assertEquals(404, get(port, "normal/playcast.zip").getResponseCode());
    }
}
