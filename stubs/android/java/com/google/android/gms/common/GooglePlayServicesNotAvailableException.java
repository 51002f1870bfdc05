package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException, declared by
 * PlaceAutocomplete.IntentBuilder.build.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
