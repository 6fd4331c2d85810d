// Stand-in for Google Play services' exception: the services need an update or to be enabled.
package com.google.android.gms.common;

/**
 * Takes only a message, unlike Play services, whose exception also carries a status code and an
 * Intent.
 */
public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
