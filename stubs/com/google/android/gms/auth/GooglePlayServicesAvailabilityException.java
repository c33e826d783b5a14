// Stand-in for Google Play services' sign-in (not here): named by GoogleAccountCredential, never thrown.
package com.google.android.gms.auth;

/**
 * Takes only a message; Play services' exception also holds a connection status code.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
