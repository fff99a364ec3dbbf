/*
 * Stand-in for Dropbox's account link page (a sign-in service): GET authorize?oauth_token=T shows
 * a plain page with Allow and Deny; Allow marks T as granted and sends the browser on to the
 * callback with T and the account's uid, Deny sends it on with not_approved=true. NativeBridge's
 * stand-in asks isApproved() when the app completes the link. The account is the catalog's
 * (stubs/com/solrovia/playfi/stubs/catalog/dropbox.json).
 */
package com.solrovia.playfi.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInDropboxApi implements StandInMusicServer.Route {

    public static final String PREFIX = "/dropbox/";

    private static final Set<String> issued = ConcurrentHashMap.newKeySet();
    private static final Set<String> approved = ConcurrentHashMap.newKeySet();

    /** A new request token for a link page. */
    public static String newRequestToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        issued.add(token);
        return token;
    }

    public static boolean isApproved(String token) {
        return approved.contains(token);
    }

    public static int uid() {
        return StandInMusicServer.catalog("dropbox").getAsJsonObject("account").get("uid").getAsInt();
    }

    @Override
    public String prefix() {
        return PREFIX;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String token = StandInMusicServer.query(exchange, "oauth_token");
        if (token == null || !issued.contains(token)) {
            StandInMusicServer.reply(exchange, 400, "text/html", "<html><body>Unknown request token</body></html>".getBytes("UTF-8"));
        } else if (path.equals("authorize")) {
            String page = "<html><body><p>Link your Dropbox account " + StandInMusicServer.catalog("dropbox").getAsJsonObject("account").get("email").getAsString()
                    + "?</p><a href=\"allow?oauth_token=" + token + "\">Allow</a> <a href=\"deny?oauth_token=" + token + "\">Deny</a></body></html>";
            StandInMusicServer.reply(exchange, 200, "text/html", page.getBytes("UTF-8"));
        } else if (path.equals("allow") || path.equals("deny")) {
            String callback;
            if (path.equals("allow")) {
                approved.add(token);
                callback = "callback?oauth_token=" + token + "&uid=" + uid();
            } else {
                callback = "callback?not_approved=true";
            }
            exchange.getResponseHeaders().set("Location", PREFIX + callback);
            StandInMusicServer.reply(exchange, 302, "text/html", new byte[0]);
        } else {
            StandInMusicServer.reply(exchange, 200, "text/html", "<html><body>Linked</body></html>".getBytes("UTF-8"));
        }
    }
}
