package a.a.a.a.g;

/**
 * Stand-in for the shrunk HTTP library's content type; d is "application/octet-stream", the type
 * the app's web server sends its hosted files with.
 */
public final class f {
    public static final f d = new f("application/octet-stream");

    private final String mimeType;

    private f(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String toString() {
        return mimeType;
    }
}
