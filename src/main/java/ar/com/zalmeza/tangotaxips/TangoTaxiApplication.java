package ar.com.zalmeza.tangotaxips;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class TangoTaxiApplication extends Application {

    private Tracker mTracker;

    /**
     * The one analytics tracker of the app, made on first use and named after the package.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return mTracker;
    }
}
