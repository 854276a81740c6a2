/* Stand-in for Google Play services' exception of the same name (see AdvertisingIdClient's stand-in). */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
