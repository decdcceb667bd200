package com.groundwidgets.server;

import com.google.gson.JsonObject;

/**
 * Part of the provider's server stand-in: signing out and the session update. A session token stays good as a reference
 * number for automatic sign-in (the app keeps its first one for that), so sign-out records the
 * end of the user's session rather than forgetting the token.
 */
class SessionRequests {

    static void register(final ProviderServer server) {
        server.register("logout", req -> {
            JsonObject user = server.userFor(AuthRequests.text(req, "sessionToken"));
            if (user == null) {
                return ProviderServer.error(-400, "You are not signed in.");
            }
            user.addProperty("signedOutAt", System.currentTimeMillis());
            return ProviderServer.ok();
        });
        server.registerSigned("updateSession", (req, user) -> {
            user.addProperty("sessionUpdatedAt", System.currentTimeMillis());
            return ProviderServer.ok();
        });
    }
}
