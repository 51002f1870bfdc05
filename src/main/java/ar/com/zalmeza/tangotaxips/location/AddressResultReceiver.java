/*
 * Turns the result bundle sent by FetchAddressIntentService into street, number, locality and
 * province strings for an optional AddressResultListener. On RESULT_OK it splits the first address
 * line into a street part and a trailing house number. On any failure it shows a long Toast and
 * calls onAddressFetchFailed. The Toast is shown even when no listener is set. Every path passes
 * back the request code taken from the bundle, so callers can match replies to their requests.
 */
package ar.com.zalmeza.tangotaxips.location;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import ar.com.zalmeza.tangotaxips.R;

public class AddressResultReceiver extends ResultReceiver {

    /**
     * Callbacks run on the Handler given to the constructor, or directly on the sending thread
     * when that Handler is null.
     */
    public interface AddressResultListener {

        void onAddressReceived(String street, String number, String locality, String province, int requestCode);

        void onAddressFetchFailed(int requestCode);
    }

    private Context mContext;
    private AddressResultListener mListener;

    public AddressResultReceiver(Context context, Handler handler, AddressResultListener listener) {
        super(handler);
        mContext = context;
        mListener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        String addressOutput = resultData.getString(FetchAddressIntentService.RESULT_DATA);
        // Locality and province are put in the bundle only on success, so they are null on error
        // paths, where they are not forwarded.
        String locality = resultData.getString(FetchAddressIntentService.RESULT_DATA_LOCALITY);
        String province = resultData.getString(FetchAddressIntentService.RESULT_DATA_ADMIN_AREA);
        int requestCode = resultData.getInt(FetchAddressIntentService.REQUEST_CODE);
        if (resultCode == FetchAddressIntentService.RESULT_OK) {
            String street = "";
            String number = "";
            String[] address = addressOutput.split("\n");
            if (address.length > 0) {
                String streetAddr = address[0];
                // Only text before the first comma is parsed, for example "Av. Corrientes 1234,
                // Buenos Aires" becomes "Av. Corrientes 1234".
                if (streetAddr.indexOf(',') != -1) {
                    streetAddr = streetAddr.substring(0, streetAddr.indexOf(','));
                }
                // The last space-separated token is the house-number candidate; a street line with
                // no space is kept whole and gets an empty number.
                int pos = streetAddr.lastIndexOf(' ');
                if (pos > -1) {
                    String numberAddr = streetAddr.substring(pos + 1);
                    int posHip = numberAddr.indexOf('-');
                    // A range such as "1200-1250" is accepted only when both sides parse as ints,
                    // which leaves the street as "Av. Corrientes"; otherwise the token stays in
                    // the street.
                    if (posHip > -1) {
                        String startAdd = numberAddr.substring(0, posHip);
                        String finAdd = numberAddr.substring(posHip + 1);
                        try {
                            Integer.parseInt(startAdd);
                            Integer.parseInt(finAdd);
                            number = numberAddr;
                            streetAddr = streetAddr.substring(0, pos);
                        } catch (NumberFormatException ex) {
                            // Do nothing
                        }
                    } else {
                        try {
                            // parseInt also rejects values beyond the int range, so an overly long
                            // digit run stays part of the street.
                            Integer.parseInt(numberAddr);
                            streetAddr = streetAddr.substring(0, pos);
                            number = numberAddr;
                        } catch (NumberFormatException ex) {
                            // Do nothing
                        }
                    }
                }
                street = streetAddr;
                if (mListener != null) {
                    mListener.onAddressReceived(street, number, locality, province, requestCode);
                }
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.direccion_no_encontrada), Toast.LENGTH_LONG).show();
                if (mListener != null) {
                    mListener.onAddressFetchFailed(requestCode);
                }
            }
        } else {
            Toast.makeText(mContext, addressOutput, Toast.LENGTH_LONG).show();
            if (mListener != null) {
                mListener.onAddressFetchFailed(requestCode);
            }
        }
    }
}
