package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings: keeps the compass setting (the plain map draws none).
 */
public final class UiSettings {
    private boolean compassEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
