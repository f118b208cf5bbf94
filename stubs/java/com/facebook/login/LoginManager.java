// Stand-in for the Facebook SDK's sign-in: logInWithReadPermissions starts a sign-in intent for
// a result. RESULT_OK with extras id, name and email is a signed-in user; a cancelled result
// calls onCancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_SIGN_IN = "com.facebook.login.SIGN_IN";
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED)
                    callback.onCancel();
                else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("id"))
                    callback.onSuccess(new LoginResult(new AccessToken(data.getExtras())));
                else
                    callback.onError(new FacebookException("sign-in failed"));
            }
        });
    }

    /**
     * Unlike the Facebook SDK, which opens its own sign-in screen, this stub only starts an intent
     * with this stub's action for a result.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
