package a.a.a.a;

/**
 * Stand-in for the shrunk HTTP library's protocol exception (a request that is not valid HTTP).
 */
public class m_2 extends Exception {
    public m_2(String message) {
        super(message);
    }
}
