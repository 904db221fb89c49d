/*
 * Stand-in for the Auth0 account settings: it reads the client id and domain from the app's string
 * resources com_auth0_client_id and com_auth0_domain. Nothing here talks to a server.
 */
package com.auth0.android;

import android.content.Context;

public class Auth0 {
    private final String clientId;
    private final String domain;
    private boolean oidcConformant;

    public Auth0(Context context) {
        clientId = context.getString(context.getResources().getIdentifier("com_auth0_client_id", "string", context.getPackageName()));
        domain = context.getString(context.getResources().getIdentifier("com_auth0_domain", "string", context.getPackageName()));
    }

    public void setOIDCConformant(boolean enabled) {
        oidcConformant = enabled;
    }
}
