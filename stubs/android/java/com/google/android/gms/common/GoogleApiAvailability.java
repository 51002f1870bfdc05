package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services' GoogleApiAvailability: the stand-ins are always there, so
 * availability answers ConnectionResult.SUCCESS; the error dialog just names the status code.
 */
public final class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // Never null here, unlike Play services for unresolvable codes.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services: " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
