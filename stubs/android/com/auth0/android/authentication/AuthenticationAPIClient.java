/*
 * Stand-in for the Auth0 authentication API: userInfo reads the user straight from a local access
 * token ("local-auth:" + URL-encoded name, see LockActivity) instead of asking a server. The answer
 * is posted to the main looper.
 */
package com.auth0.android.authentication;

import android.os.Handler;
import android.os.Looper;

import com.auth0.android.Auth0;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.result.UserProfile;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AuthenticationAPIClient {
    private static final String TOKEN_PREFIX = "local-auth:";

    public AuthenticationAPIClient(Auth0 auth0) {
    }

    public UserInfoRequest userInfo(String accessToken) {
        return new UserInfoRequest(accessToken);
    }

    /** The pending /userinfo call for one token. */
    public static class UserInfoRequest {
        private final String accessToken;

        UserInfoRequest(String accessToken) {
            this.accessToken = accessToken;
        }

        public void start(final BaseCallback<UserProfile, AuthenticationException> callback) {
            String name = null;
            if (accessToken != null && accessToken.startsWith(TOKEN_PREFIX)) {
                try {
                    name = URLDecoder.decode(accessToken.substring(TOKEN_PREFIX.length()), "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
                }
            }
            final String userName = name == null || name.isEmpty() ? null : name;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (userName == null) {
                    callback.onFailure(new AuthenticationException("Invalid access token"));
                } else {
                    callback.onSuccess(new UserProfile("auth0|" + userName, userName, userName, null));
                }
            });
        }
    }
}
