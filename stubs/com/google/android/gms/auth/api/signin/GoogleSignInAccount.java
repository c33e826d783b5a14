// Stand-in for Google sign-in (not here): see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

public class GoogleSignInAccount {
    private final String email, displayName, photoUrl, idToken;

    GoogleSignInAccount(String email, String displayName, String photoUrl, String idToken) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }

    /**
     * Gives GoogleSignIn's joined string, not a token Google signs.
     */
    public String getIdToken() {
        return idToken;
    }
}
