/*
 * Stand-in for the Auth0 Lock sign-in result callback.
 */
package com.auth0.android.lock;

import com.auth0.android.lock.utils.LockException;
import com.auth0.android.result.Credentials;

public interface AuthenticationCallback {
    void onAuthentication(Credentials credentials);

    void onCanceled();

    void onError(LockException error);
}
