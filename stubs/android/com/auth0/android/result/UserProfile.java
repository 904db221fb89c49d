/*
 * Stand-in for the Auth0 user profile answered by AuthenticationAPIClient.userInfo.
 */
package com.auth0.android.result;

/**
 * Holds only four fields, whereas the library's profile also carries email, identities and
 * metadata.
 */
public class UserProfile {
    private final String id;
    private final String name;
    private final String nickname;
    private final String pictureURL;

    public UserProfile(String id, String name, String nickname, String pictureURL) {
        this.id = id;
        this.name = name;
        this.nickname = nickname;
        this.pictureURL = pictureURL;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPictureURL() {
        return pictureURL;
    }
}
