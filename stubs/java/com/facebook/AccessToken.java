// Stand-in for the Facebook SDK (sign-in and app events, not rebuilt here): only the members this app calls.
package com.facebook;

public class AccessToken {
    private static AccessToken _current;
    private final String _token;
    private final String _userId;

    public AccessToken(String token, String userId) {
        _token = token;
        _userId = userId;
    }

    public static AccessToken getCurrentAccessToken() { return _current; }

    public static void setCurrentAccessToken(AccessToken token) { _current = token; }

    public String getToken() { return _token; }

    public String getUserId() { return _userId; }
}
