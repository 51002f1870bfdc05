/*
 * Opens the location picker fragment centered on the coordinates passed as intent extras.
 */
package ar.com.zalmeza.tangotaxips;

import android.content.Intent;
import android.support.v4.app.Fragment;

public class LocationSelectActivity extends BaseActivity {

    public static final String EXTRA_LATITUDE  = "ar.com.zalmeza.tangotaxips.extra.LATITUDE";
    public static final String EXTRA_LONGITUDE = "ar.com.zalmeza.tangotaxips.extra.LONGITUDE";
    public static final String EXTRA_STREET    = "ar.com.zalmeza.tangotaxips.extra.STREET";
    public static final String EXTRA_NUMBER    = "ar.com.zalmeza.tangotaxips.extra.NUMBER";

    @Override
    protected Fragment getFragment() {

        // Both coordinates stay 0 when there is no intent or an extra is missing, so the fragment
        // then receives 0, 0.
        double latitude = 0;
        double longitude = 0;
        if (getIntent() != null) {
            latitude = getIntent().getDoubleExtra(EXTRA_LATITUDE, 0);
            longitude = getIntent().getDoubleExtra(EXTRA_LONGITUDE, 0);
        }


        return LocationSelectFragment.newInstance(latitude, longitude);
    }
}
