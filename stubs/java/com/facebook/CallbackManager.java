// Stand-in for the Facebook SDK (sign-in and app events, not rebuilt here): only the members this app calls.
// The login activity's result carries the user id and token as extras; from them this makes the
// LoginResult and the current token and profile; the profile, as it arrives after the token,
// becomes current once onSuccess has run.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
    private FacebookCallback<LoginResult> _callback;

    public static class Factory {
        public static CallbackManager create() { return new CallbackManager(); }
    }

    public void registerCallback(FacebookCallback<LoginResult> callback) { _callback = callback; }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || _callback == null) {
            return false;
        }
        String userId = data == null ? null : data.getStringExtra(LoginManager.EXTRA_USER_ID);
        String token = data == null ? null : data.getStringExtra(LoginManager.EXTRA_TOKEN);
        if (resultCode != Activity.RESULT_OK) {
            _callback.onCancel();
        } else if (userId == null || token == null) {
            _callback.onError(new FacebookException("login result without user id or token"));
        } else {
            AccessToken accessToken = new AccessToken(token, userId);
            AccessToken.setCurrentAccessToken(accessToken);
            _callback.onSuccess(new LoginResult(accessToken));
            Profile.setCurrentProfile(new Profile(userId));
        }
        return true;
    }
}
