/*
 * Stand-in for the Auth0 credentials storage: string values in a private SharedPreferences file.
 */
package com.auth0.android.authentication.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores only strings, through package-private methods, whereas the library's storage exposes
 * public typed methods.
 */
public class SharedPreferencesStorage {
    private final SharedPreferences sp;

    public SharedPreferencesStorage(Context context) {
        sp = context.getSharedPreferences("auth0_credentials", Context.MODE_PRIVATE);
    }

    void store(String name, String value) {
        sp.edit().putString(name, value).apply();
    }

    String retrieveString(String name) {
        return sp.getString(name, null);
    }

    void remove(String name) {
        sp.edit().remove(name).apply();
    }
}
