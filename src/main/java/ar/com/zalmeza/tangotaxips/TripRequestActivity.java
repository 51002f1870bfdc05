/*
 * Hosts TripRequestFragment for a trip request and passes it the pickup, the destination and the
 * user's position, all read from the launching Intent. Callers fill the EXTRA_ keys, and
 * getFragment copies each extra into a field. It then hands all sixteen values, in a fixed order,
 * to TripRequestFragment.newInstance. A missing string extra comes through as null and a missing
 * coordinate as 0.
 */
package ar.com.zalmeza.tangotaxips;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class TripRequestActivity extends BaseActivity {

    /**
     * Intent keys are matched exactly, so senders should use these constants rather than retyping
     * the strings.
     */
    public static final String EXTRA_SRC_STREET = "ar.com.zalmeza.tangotaxips.extra.STREET_SRC";
    public static final String EXTRA_SRC_NUMBER = "ar.com.zalmeza.tangotaxips.extra.NUMBER_SRC";
    public static final String EXTRA_SRC_LATITUDE = "ar.com.zalmeza.tangotaxips.extra.LATITUDE_SRC";
    public static final String EXTRA_SRC_LONGITUDE = "ar.com.zalmeza.tangotaxips.extra.LONGITUDE_SRC";
    public static final String EXTRA_SRC_REF = "ar.com.zalmeza.tangotaxips.extra.REF_SRC";
    public static final String EXTRA_DEST_STREET = "ar.com.zalmeza.tangotaxips.extra.STREET_DEST";
    public static final String EXTRA_DEST_NUMBER = "ar.com.zalmeza.tangotaxips.extra.NUMBER_DEST";
    public static final String EXTRA_DEST_LATITUDE = "ar.com.zalmeza.tangotaxips.extra.LATITUDE_DEST";
    public static final String EXTRA_DEST_LONGITUDE = "ar.com.zalmeza.tangotaxips.extra.LONGITUDE_DEST";
    public static final String EXTRA_DEST_REF = "ar.com.zalmeza.tangotaxips.extra.REF_DEST";
    public static final String EXTRA_DEST_LOCALITY = "ar.com.zalmeza.tangotaxips.extra.LOCALITY_DEST";
    public static final String EXTRA_DEST_ADMIN_AREA = "ar.com.zalmeza.tangotaxips.extra.ADMIN_AREA_DEST";
    public static final String EXTRA_SRC_LOCALITY = "ar.com.zalmeza.tangotaxips.extra.LOCALITY_SRC";
    public static final String EXTRA_SRC_ADMIN_AREA = "ar.com.zalmeza.tangotaxips.extra.ADMIN_AREA_SRC";
    public static final String EXTRA_USER_LATITUDE = "ar.com.zalmeza.tangotaxips.extra.LATITUDE_USER";
    public static final String EXTRA_USER_LONGITUDE = "ar.com.zalmeza.tangotaxips.extra.LONGITUDE_USEr";

    /**
     * Filled only by getFragment from the Intent and read only when building the fragment.
     */
    private String mStreet;
    private String mNumber;
    private String mSrcAdminArea;
    private String mSrcLocality;
    private String mRef;
    private double mLat;
    private double mLng;
    private String mDestNumber;
    private String mDestStreet;
    private double mDestLat;
    private double mDestLng;
    private String mDestRef;
    private String mDestLocality;
    private String mDestAdminArea;
    private double mUserLat;
    private double mUserLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null) {
            // The title is set only when an action bar is present.
            getSupportActionBar().setTitle(R.string.trip_detail_title);
        }
    }

    @Override
    protected Fragment getFragment() {
        // Without an Intent, every field keeps its default, null for strings and 0.0 for
        // coordinates, and the fragment still gets built.
        if (getIntent() != null) {
            mStreet = getIntent().getStringExtra(EXTRA_SRC_STREET);
            mNumber = getIntent().getStringExtra(EXTRA_SRC_NUMBER);
            // A missing coordinate arrives as 0.0 and can't be told apart from a real zero.
            mLat = getIntent().getDoubleExtra(EXTRA_SRC_LATITUDE, 0);
            mLng = getIntent().getDoubleExtra(EXTRA_SRC_LONGITUDE, 0);
            mRef = getIntent().getStringExtra(EXTRA_SRC_REF);
            mSrcLocality = getIntent().getStringExtra(EXTRA_SRC_LOCALITY);
            mSrcAdminArea = getIntent().getStringExtra(EXTRA_SRC_ADMIN_AREA);
            mDestStreet = getIntent().getStringExtra(EXTRA_DEST_STREET);
            mDestNumber = getIntent().getStringExtra(EXTRA_DEST_NUMBER);
            mDestLat = getIntent().getDoubleExtra(EXTRA_DEST_LATITUDE, 0);
            mDestLng = getIntent().getDoubleExtra(EXTRA_DEST_LONGITUDE, 0);
            mDestRef = getIntent().getStringExtra(EXTRA_DEST_REF);
            mDestLocality = getIntent().getStringExtra(EXTRA_DEST_LOCALITY);
            mDestAdminArea = getIntent().getStringExtra(EXTRA_DEST_ADMIN_AREA);
            mUserLat = getIntent().getDoubleExtra(EXTRA_USER_LATITUDE, 0);
            mUserLng = getIntent().getDoubleExtra(EXTRA_USER_LONGITUDE, 0);
        }
        // The argument order must match newInstance's parameters: the seven source values (street,
        // number, lat, lng, ref, locality, admin area), the same seven for the destination, then
        // the user's lat and lng. Neighbouring parameters share types, so a swap would still
        // compile.
        return TripRequestFragment.newInstance(mStreet, mNumber, mLat, mLng, mRef, mSrcLocality, mSrcAdminArea, mDestStreet, mDestNumber, mDestLat, mDestLng, mDestRef, mDestLocality, mDestAdminArea, mUserLat, mUserLng);
    }
}
