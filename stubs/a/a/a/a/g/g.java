package a.a.a.a.g;

import a.a.a.a.l;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the shrunk HTTP library's file entity: a response body read from a file.
 */
public class g implements l {
    private final File file;
    private final f contentType;

    public g(File file, f contentType) {
        this.file = file;
        this.contentType = contentType;
    }

    @Override
    public long c() {
        return file.length();
    }

    @Override
    public String d() {
        return contentType.toString();
    }

    @Override
    public void a(OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
