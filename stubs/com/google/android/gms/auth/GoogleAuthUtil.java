// Stand-in for Google Play services' token service, which isn't here: the account signed in
// through the GoogleSignIn stand-in gets a plain access token, kept until clearToken.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    private static final String TOKEN = "access_token";

    public static String getToken(Context context, Account account, String scope) throws GoogleAuthException, IOException {
        return getToken(context, account.name, scope);
    }

    /**
     * This stub ignores the scope and returns a random local token kept in preferences, unlike
     * Play services, which fetches a real token for that scope.
     */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException, IOException {
        SharedPreferences prefs = GoogleSignIn.prefs(context);
        if (!accountName.equals(prefs.getString(GoogleSignIn.EXTRA_EMAIL, null)))
            throw new GoogleAuthException("Not signed in: " + accountName);
        String token = prefs.getString(TOKEN, null);
        if (token == null) {
            token = "access-" + UUID.randomUUID();
            prefs.edit().putString(TOKEN, token).apply();
        }
        return token;
    }

    public static void clearToken(Context context, String token) {
        SharedPreferences prefs = GoogleSignIn.prefs(context);
        if (token.equals(prefs.getString(TOKEN, null)))
            prefs.edit().remove(TOKEN).apply();
    }
}
