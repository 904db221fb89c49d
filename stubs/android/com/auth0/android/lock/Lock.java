/*
 * Stand-in for the Auth0 Lock sign-in widget: newIntent opens the local LockActivity, which answers
 * the callback kept in a static field (the real widget broadcasts instead). The builder options
 * concern the hosted sign-in page and have no meaning offline, so they are accepted and ignored.
 */
package com.auth0.android.lock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.auth0.android.Auth0;

public class Lock {
    /** The callback of the last opened sign-in screen; LockActivity clears it once it answers. */
    static AuthenticationCallback callback;

    private final AuthenticationCallback authCallback;

    private Lock(AuthenticationCallback authCallback) {
        this.authCallback = authCallback;
    }

    public static Builder newBuilder(Auth0 account, AuthenticationCallback callback) {
        return new Builder(callback);
    }

    public Intent newIntent(Context context) {
        callback = authCallback;
        return new Intent(context, LockActivity.class);
    }

    public static class Builder {
        private final AuthenticationCallback callback;

        Builder(AuthenticationCallback callback) {
            this.callback = callback;
        }

        public Builder withScheme(String scheme) {
            return this;
        }

        public Builder withScope(String scope) {
            return this;
        }

        public Builder withAudience(String audience) {
            return this;
        }

        public Builder closable(boolean closable) {
            return this;
        }

        public Builder hideMainScreenTitle(boolean hide) {
            return this;
        }

        public Builder setShowTerms(boolean show) {
            return this;
        }

        public Lock build(Activity activity) {
            return new Lock(callback);
        }
    }
}
