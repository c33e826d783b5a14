// Stand-in for Google Play services' sign-in (not here): named by GoogleAccountCredential, never thrown.
package com.google.android.gms.auth;

/**
 * Carries no recovery Intent, unlike Play services, whose exception offers getIntent().
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
