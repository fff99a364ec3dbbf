package a.a.a.a;

/**
 * Stand-in for the shrunk HTTP library's protocol version; c is HTTP/1.1.
 */
public final class x {
    public static final x c = new x(1, 1);

    private final int major;
    private final int minor;

    private x(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String toString() {
        return "HTTP/" + major + "." + minor;
    }
}
