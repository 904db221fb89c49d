/*
 * Stand-in for the Auth0 sign-in credentials. The access token has the form
 * "local-auth:" + URLEncoder.encode(name, "UTF-8"), which the local pool server accepts as a bearer
 * token for the user "auth0|" + name.
 */
package com.auth0.android.result;

public class Credentials {
    private final String accessToken;

    public Credentials(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
