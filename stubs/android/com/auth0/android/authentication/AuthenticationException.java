/*
 * Stand-in for the error of the Auth0 authentication API stand-in.
 */
package com.auth0.android.authentication;

import com.auth0.android.Auth0Exception;

public class AuthenticationException extends Auth0Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
