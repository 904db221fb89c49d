/*
 * Stand-in for the error the Auth0 Lock sign-in screen reports through AuthenticationCallback.onError.
 */
package com.auth0.android.lock.utils;

import com.auth0.android.Auth0Exception;

public class LockException extends Auth0Exception {
    public LockException(String message) {
        super(message);
    }
}
