// Stand-in for the Facebook SDK's LoginManager (the real SDK cannot be had here): a login with read
// permissions signs this device's Facebook user in, makes the token current and hands it to the
// registered callback, either through CallbackManager.onActivityResult or on the main looper.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

public class LoginManager {

    /** The request code login results come back under. */
    public static final int REQUEST_CODE = 0xFB;

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager instance;

    /** The Facebook user of this device, made at the first login. */
    private String userId;
    private FacebookCallback<LoginResult> callback;
    private LoginResult pending;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (pending == null) {
                    return false;
                }
                if (resultCode == Activity.RESULT_CANCELED) {
                    pending = null;
                    LoginManager.this.callback.onCancel();
                } else {
                    deliver();
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Handler main = new Handler(Looper.getMainLooper());
        if (activity == null) {
            main.post(() -> callback.onError(new FacebookException("Login needs an activity")));
            return;
        }
        if (userId == null) {
            // No login screen is shown and nothing reaches Facebook: the user id is drawn at
            // random once per process, the token is a random UUID, and success is posted at once.
            userId = String.valueOf(1000000000L + new Random().nextInt(Integer.MAX_VALUE));
        }
        Date now = new Date();
        // Declined permissions are always empty here, where the real SDK lists those the user
        // refused.
        pending = new LoginResult(new AccessToken(UUID.randomUUID().toString(), applicationId(activity), userId,
                permissions, Collections.<String>emptySet(), new Date(now.getTime() + TOKEN_LIFETIME_MS), now));
        main.post(this::deliver);
    }

    private void deliver() {
        LoginResult result = pending;
        if (result == null) {
            return;
        }
        pending = null;
        AccessToken.setCurrentAccessToken(result.getAccessToken());
        callback.onSuccess(result);
    }

    /** The app id the manifest declares under com.facebook.sdk.ApplicationId, or null. */
    private static String applicationId(Activity activity) {
        try {
            Bundle metaData = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
