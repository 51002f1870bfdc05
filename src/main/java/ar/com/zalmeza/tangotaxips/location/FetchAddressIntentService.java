/*
 * Reverse-geocodes a latitude and longitude and reports the address back through a ResultReceiver.
 * Callers use the static fetchAddress, which packs the coordinates, receiver and request code into
 * an intent and starts the service. IntentService then runs onHandleIntent on a worker thread,
 * which unpacks the intent and calls handleActionFetchAddress. That method asks Geocoder for up to
 * two matches and fills in a missing locality. It then joins the address lines of the first match
 * and sends the result with either RESULT_OK or RESULT_ERROR through deliverResultToReceiver.
 */
package ar.com.zalmeza.tangotaxips.location;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import ar.com.zalmeza.tangotaxips.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    /**
     * onHandleIntent checks for this action and ignores intents that carry any other action.
     */
    private static final String ACTION_FETCH_ADDRESS = "ar.com.zalmeza.tangotaxips.action.FETCH_ADDRESS";

    private static final String EXTRA_LAT = "ar.com.zalmeza.tangotaxips.extra.LAT";
    private static final String EXTRA_LNG = "ar.com.zalmeza.tangotaxips.extra.LNG";
    private static final String EXTRA_RECEIVER = "ar.com.zalmeza.tangotaxips.extra.RECEIVER";

    /**
     * These custom result codes are sent to the ResultReceiver, and AddressResultReceiver treats
     * only RESULT_OK as success.
     */
    public static final int RESULT_OK = 10;
    public static final int RESULT_ERROR = 11;

    private static final String TAG = "tangotaxi";

    /**
     * AddressResultReceiver reads the result back with these bundle keys; the locality and
     * admin-area keys are filled only when an Address is delivered.
     */
    public static final String RESULT_DATA = "ar.com.zalmeza.tangotaxips.location.RESULT_FETCH_ADDRESS";
    public static final String RESULT_DATA_LOCALITY = "ar.com.zalmeza.tangotaxips.location.RESULT_LOCALITY";
    public static final String RESULT_DATA_ADMIN_AREA = "ar.com.zalmeza.tangotaxips.location.RESULT_PROVINCE";
    public static final String REQUEST_CODE = "ar.com.zalmeza.tangotaxips.location.REQUEST_CODE_FETCH_ADDRESS";

    /**
     * The request code is echoed back in every result, whether it succeeds or fails.
     */
    public static void fetchAddress(Context context, double lat, double lng, ResultReceiver receiver, int requestCode) {
        Intent intent = new Intent(context, FetchAddressIntentService.class);
        intent.setAction(ACTION_FETCH_ADDRESS);
        intent.putExtra(EXTRA_LAT, lat);
        intent.putExtra(EXTRA_LNG, lng);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        intent.putExtra(REQUEST_CODE, requestCode);
        context.startService(intent);
    }

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_FETCH_ADDRESS.equals(action)) {
                // Missing extras default to coordinates 0,0 and request code 0 rather than
                // failing.
                final double lat = intent.getDoubleExtra(EXTRA_LAT, 0);
                final double lng = intent.getDoubleExtra(EXTRA_LNG, 0);
                final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
                final int requestCode = intent.getIntExtra(REQUEST_CODE, 0);
                handleActionFetchAddress(lat, lng, receiver, requestCode);
            }
        }
    }

    private void handleActionFetchAddress(double lat, double lng, ResultReceiver receiver, int requestCode) {

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        List<Address> addresses = null;
        try {
            // At most two matches are requested; the second is used only as a locality fallback.
            // Geocoder throws IOException when its backend is unreachable and
            // IllegalArgumentException for latitude outside -90..90 or longitude outside
            // -180..180. Both cases are caught below.
            addresses = geocoder.getFromLocation(lat, lng, 2);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                // Without a locality, fall back to the second result's feature name or the first one's
                if (address.getLocality() == null) {
                    if (addresses.size() > 1) {
                        Address address2 = addresses.get(1);
                        // A second feature name equal to the first match's admin area is rejected.
                        // For example, if the second match's feature name is the province name, it
                        // is skipped, and the first match's own feature name is used only when the
                        // first match has no street number.
                        if (address2.getFeatureName() != null && !address2.getFeatureName().equals(address.getAdminArea())) {
                            address.setLocality(address2.getFeatureName());
                        } else if (address.getSubThoroughfare() == null) {
                            address.setLocality(address.getFeatureName());
                        }
                    } else if (address.getSubThoroughfare() == null) {
                        address.setLocality(address.getFeatureName());
                    }
                }
                ArrayList<String> addressFragments = new ArrayList<String>();

                // The loop bound is inclusive because getMaxAddressLineIndex returns the last
                // valid index. It returns -1 when there are no lines, so nothing is added and the
                // joined message is empty.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressFragments.add(address.getAddressLine(i));
                }
                // Lines are joined with the platform line separator; AddressResultReceiver splits
                // on "\n" and parses only the first line.
                deliverResultToReceiver(receiver, RESULT_OK, TextUtils.join(System.getProperty("line.separator"), addressFragments), address, requestCode);
            } else {
                String errorMessage = getString(R.string.direccion_no_encontrada);
                Log.e(TAG, errorMessage);
                deliverResultToReceiver(receiver, RESULT_ERROR, errorMessage, null, requestCode);
            }
        } catch (IOException ioException) {
            String errorMessage = getString(R.string.servicio_no_disponible);
            Log.e(TAG, errorMessage, ioException);
            deliverResultToReceiver(receiver, RESULT_ERROR, errorMessage, null, requestCode);
        } catch (IllegalArgumentException e) {
            deliverResultToReceiver(receiver, RESULT_ERROR, getString(R.string.lat_lng_invalidas), null, requestCode);
        }
    }

    /**
     * Puts the message, the optional locality and admin area, and the request code into one
     * bundle, then sends it to the receiver. When no Address is given, as on the error paths, the
     * locality and admin-area keys are left out.
     */
    private void deliverResultToReceiver(ResultReceiver receiver, int resultCode, String message, Address address, int requestCode) {
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_DATA, message);
        if (address != null) {
            bundle.putString(RESULT_DATA_LOCALITY, address.getLocality());
            bundle.putString(RESULT_DATA_ADMIN_AREA, address.getAdminArea());
        }
        bundle.putInt(REQUEST_CODE, requestCode);
        receiver.send(resultCode, bundle);
    }

}
