package ar.com.zalmeza.tangotaxips.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Follows the user's position through the framework's LocationManager, on the GPS and network
 * providers that are on, and reports it to a {@link LocationListener}. The activity must pass its
 * permission results and the result of request code 310 (back from the location settings) here.
 */
public class LocationHelper implements android.location.LocationListener {

    private static final String PERMISSION = android.Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * The activity must not use 400 or 310 for its own requests, or their results are taken as
     * this helper's.
     */
    private static final int PERMISSION_REQUEST_CODE = 400;
    private static final int SETTINGS_REQUEST_CODE = 310;
    /**
     * Updates come at most every 5 s per provider, with no minimum distance (the 0 below).
     */
    private static final long MIN_TIME_MS = 5000;
    /**
     * When fix times are equal the GPS fix wins, because a later provider needs a strictly newer
     * time.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Activity activity;
    private final LocationListener listener;
    private final LocationManager locationManager;
    /**
     * True once any provider is registered. It keeps start() from registering twice.
     */
    private boolean running;

    private LocationHelper(Activity activity, LocationListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationHelper with(Activity activity, LocationListener listener) {
        return new LocationHelper(activity, listener);
    }

    /**
     * Asks for the permission when it is missing; otherwise starts updates on every provider that
     * is on, reports the newest last known fix, if any, and then onLocationReady. With no provider
     * on it reports onLocationDisabled. Does nothing while updates already run.
     */
    public void start() {
        if (running) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions();
            return;
        }
        Location last = null;
        for (String provider : PROVIDERS) {
            if (!locationManager.isProviderEnabled(provider)) {
                continue;
            }
            // Updates are delivered on the main looper, so listener calls run on the UI thread.
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, this, Looper.getMainLooper());
            running = true;
            Location known = locationManager.getLastKnownLocation(provider);
            if (known != null && (last == null || known.getTime() > last.getTime())) {
                last = known;
            }
        }
        // With no provider enabled nothing was registered, so running stays false and a later
        // start() tries again.
        if (!running) {
            listener.onLocationDisabled();
            return;
        }
        if (last != null) {
            listener.onLocation(last);
        }
        listener.onLocationReady();
    }

    public void stop() {
        // Resetting running lets a later start() register again.
        locationManager.removeUpdates(this);
        running = false;
    }

    public void requestPermissions() {
        // The result arrives in the activity, which must pass it to onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, new String[]{PERMISSION}, PERMISSION_REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // An empty result, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            start();
        } else {
            listener.onPermissionDenied();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the result code, start() checks the providers again and reports
        // onLocationDisabled if they are still off.
        if (requestCode == SETTINGS_REQUEST_CODE) {
            start();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public interface LocationListener {
        void onLocation(Location location);

        void onLocationReady();

        void onPermissionDenied();

        void onLocationDisabled();
    }
}
