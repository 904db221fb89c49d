/*
 * Stand-in for the Auth0 credentials manager: it keeps the access token in the given storage
 * (unencrypted; the local tokens do not expire and are never renewed). getCredentials answers on the
 * main looper.
 */
package com.auth0.android.authentication.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.result.Credentials;

/**
 * Stores the access token unencrypted and treats any non-empty stored token as valid, whereas the
 * library's manager encrypts with the Android KeyStore, checks expiry and renews through the API
 * client, which this constructor ignores.
 */
public class SecureCredentialsManager {
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private final SharedPreferencesStorage storage;

    public SecureCredentialsManager(Context context, AuthenticationAPIClient apiClient, SharedPreferencesStorage storage) {
        this.storage = storage;
    }

    public void saveCredentials(Credentials credentials) throws CredentialsManagerException {
        if (credentials == null || credentials.getAccessToken() == null || credentials.getAccessToken().isEmpty()) {
            throw new CredentialsManagerException("Credentials must have an access token");
        }
        storage.store(KEY_ACCESS_TOKEN, credentials.getAccessToken());
    }

    public boolean hasValidCredentials() {
        String token = storage.retrieveString(KEY_ACCESS_TOKEN);
        return token != null && !token.isEmpty();
    }

    public void getCredentials(final BaseCallback<Credentials, CredentialsManagerException> callback) {
        final String token = storage.retrieveString(KEY_ACCESS_TOKEN);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token == null || token.isEmpty()) {
                callback.onFailure(new CredentialsManagerException("No credentials were saved"));
            } else {
                callback.onSuccess(new Credentials(token));
            }
        });
    }

    public void clearCredentials() {
        storage.remove(KEY_ACCESS_TOKEN);
    }
}
