package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' GooglePlayServicesRepairableException, declared by
 * PlaceAutocomplete.IntentBuilder.build.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
