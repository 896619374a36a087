// Stand-in for the Facebook SDK's login result (the real SDK cannot be had here).
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Only the token here; the real result also gives recently granted and denied permissions.
 */
public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    @Override
    public String toString() {
        return "LoginResult{user=" + accessToken.getUserId() + ", permissions=" + accessToken.getPermissions() + "}";
    }
}
