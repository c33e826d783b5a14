// Stand-in for Google sign-in, which Google Play services performs on a phone and which isn't
// here. The account picker is whoever answers GoogleSignInClient.getSignInIntent(): it returns
// RESULT_OK with a data Intent holding EXTRA_EMAIL, EXTRA_NAME and EXTRA_PHOTO. The signed-in
// account is kept in SharedPreferences until signOut().
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_EMAIL = "email", EXTRA_NAME = "name", EXTRA_PHOTO = "photo";
    private static final String ID_TOKEN = "id_token";
    private static Context signInContext;
    private static GoogleSignInOptions signInOptions;

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    static <T> Task<T> signInRequired() {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        signInContext = activity.getApplicationContext();
        signInOptions = options;
        return new GoogleSignInClient(signInContext);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String email = prefs.getString(EXTRA_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email, prefs.getString(EXTRA_NAME, null),
                prefs.getString(EXTRA_PHOTO, null), prefs.getString(ID_TOKEN, null));
    }

    /**
     * Unlike Google's, this reads the context and options that the latest getClient call saved, so
     * getClient must run first.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null)
            return signInRequired();
        String clientId = signInOptions.idTokenClientId;
        prefs(signInContext).edit().putString(EXTRA_EMAIL, email)
                .putString(EXTRA_NAME, data.getStringExtra(EXTRA_NAME))
                .putString(EXTRA_PHOTO, data.getStringExtra(EXTRA_PHOTO))
                .putString(ID_TOKEN, clientId == null ? null : "id-" + clientId + "-" + email).apply();
        return Tasks.forResult(getLastSignedInAccount(signInContext));
    }
}
