/*
 * Stand-in for the base exception of the Auth0 sign-in stand-in.
 */
package com.auth0.android;

public class Auth0Exception extends RuntimeException {
    public Auth0Exception(String message) {
        super(message);
    }
}
