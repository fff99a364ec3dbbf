package a.a.a.a;

/**
 * Stand-in for the shrunk HTTP client library's name/value pair of a form (a field name and its
 * value), as PlayFiSetupSingleton builds the speaker setup form from it.
 */
public interface ab {
    String a();

    String b();
}
