/*
 * Stand-in for the error of the Auth0 credentials manager stand-in.
 */
package com.auth0.android.authentication.storage;

import com.auth0.android.Auth0Exception;

public class CredentialsManagerException extends Auth0Exception {
    public CredentialsManagerException(String message) {
        super(message);
    }
}
