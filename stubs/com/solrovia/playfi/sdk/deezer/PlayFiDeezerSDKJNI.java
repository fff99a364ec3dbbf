/*
 * Stand-in for the Deezer native SDK's Java front (its native library can't be had): registers the
 * app's client credentials, logs a user in and out. It keeps the session in the stand-in Deezer
 * catalog (stubs/com/solrovia/playfi/stubs/catalog/deezer.json), which the stand-in web API
 * (StandInDeezerApi) checks: a login with the catalog account's e-mail and password gets a fresh
 * access token; any other pair is refused with PLAYFI_DEEZER_INVALID_CREDENTIAL.
 */
package com.solrovia.playfi.sdk.deezer;

import com.google.gson.JsonObject;
import com.solrovia.playfi.stubs.StandInMusicServer;

import java.util.UUID;

class PlayFiDeezerSDKJNI {

    /** Registers the app's client id and secret (the key of the stream URLs). */
    static void a(String clientId, String clientSecret, DeezerException exception) {
        JsonObject catalog = StandInMusicServer.catalog("deezer");
        synchronized (catalog) {
            JsonObject session = catalog.getAsJsonObject("session");
            session.addProperty("client_id", clientId);
            session.addProperty("client_secret", clientSecret);
        }
    }

    /** Ends the session: its access token stops working. */
    static void a() {
        JsonObject catalog = StandInMusicServer.catalog("deezer");
        synchronized (catalog) {
            catalog.getAsJsonObject("session").remove("access_token");
        }
    }

    /** Logs the user in; on a wrong pair sets the exception's code and returns null. */
    static LoginInfo b(String user, String password, DeezerException exception) {
        JsonObject catalog = StandInMusicServer.catalog("deezer");
        synchronized (catalog) {
            JsonObject account = catalog.getAsJsonObject("account");
            if (!account.get("email").getAsString().equals(user) || !account.get("password").getAsString().equals(password)) {
                exception.setErrorEnum(DeezerErrorCode.PLAYFI_DEEZER_INVALID_CREDENTIAL);
                return null;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            catalog.getAsJsonObject("session").addProperty("access_token", token);
            return new LoginInfo(token);
        }
    }
}
