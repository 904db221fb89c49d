/*
 * Stand-in for the Auth0 web (browser) sign-out: there is no browser session to end offline, so
 * start answers onSuccess(null), posted to the main looper. The app clears its stored credentials
 * itself.
 */
package com.auth0.android.provider;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.auth0.android.Auth0;

public class WebAuthProvider {

    public static LogoutBuilder logout(Auth0 auth0) {
        return new LogoutBuilder();
    }

    public static class LogoutBuilder {
        public LogoutBuilder withScheme(String scheme) {
            return this;
        }

        public void start(Activity activity, final VoidCallback callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
        }
    }
}
