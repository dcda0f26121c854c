// Stand-in for the Facebook Android SDK 4.x (com.facebook.login.LoginManager): login answers "cancelled" unless a test or the start example handed it an account with setTestAccount.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.UUID;

/**
 * There is no Facebook login activity here: a login answers through the callback manager last
 * registered, with the result the login activity would give (RESULT_OK with the handed-over account,
 * else RESULT_CANCELED), on the main thread.
 */
public class LoginManager {

    private static final String EXTRA_TOKEN = "com.facebook.login.token";
    private static final String EXTRA_USER = "com.facebook.login.user";

    private static LoginManager instance;
    private static JSONObject testAccount;

    private CallbackManager callbackManager;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Hands over the account the next logins sign in with (its Graph "me" fields: id, name, email
     * and picture.data.url); a null id takes it back, so logins are cancelled again.
     */
    public static synchronized void setTestAccount(String id, String name, String email, String pictureUrl) {
        if (id == null) {
            testAccount = null;
            return;
        }
        try {
            JSONObject me = new JSONObject();
            me.put("id", id);
            me.put("name", name);
            if (email != null) {
                me.put("email", email);
            }
            if (pictureUrl != null) {
                me.put("picture", new JSONObject().put("data", new JSONObject().put("url", pictureUrl)));
            }
            testAccount = me;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        // A CallbackManager not made by Factory.create fails here with ClassCastException, while
        // the SDK throws a FacebookException instead.
        this.callbackManager = callbackManager;
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, data, callback);
                    }
                });
    }

    /**
     * The permissions are ignored and no login activity starts, while the SDK rejects publish
     * permissions here with a FacebookException.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
        final CallbackManager target = callbackManager;
        final Intent data = new Intent();
        final int resultCode;
        synchronized (LoginManager.class) {
            if (testAccount != null) {
                data.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString());
                data.putExtra(EXTRA_USER, testAccount.toString());
                resultCode = Activity.RESULT_OK;
            } else {
                resultCode = Activity.RESULT_CANCELED;
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onActivityResult(CallbackManagerImpl.LOGIN_REQUEST_CODE, resultCode, data);
                }
            }
        });
    }

    public void logOut() {
        // Only the token is cleared, while the SDK also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        if (resultCode != Activity.RESULT_OK || token == null) {
            callback.onCancel();
            return true;
        }
        try {
            JSONObject me = new JSONObject(data.getStringExtra(EXTRA_USER));
            // This token has no application id, permissions or expiry, unlike the tokens the SDK
            // builds.
            AccessToken accessToken = new AccessToken(token, me.getString("id"), me);
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        } catch (JSONException e) {
            callback.onError(new FacebookException(e.getMessage()));
        }
        return true;
    }
}
