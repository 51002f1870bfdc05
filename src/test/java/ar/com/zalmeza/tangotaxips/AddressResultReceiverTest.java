/*
 * Checks how AddressResultReceiver turns the address service's result into the listener's street,
 * number and locality. Results are either sent straight to the receiver or produced by
 * FetchAddressIntentService from the addresses known to the HomeTest.Geocoding shadow. Each
 * listener call is logged in heard as one pipe-joined string, so a test compares a single line.
 * The receiver answers through a Handler on the main looper, so the looper is idled before
 * anything is read.
 */
package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ar.com.zalmeza.tangotaxips.location.AddressResultReceiver;
import ar.com.zalmeza.tangotaxips.location.FetchAddressIntentService;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = HomeTest.Geocoding.class)
public class AddressResultReceiverTest extends AppTest {

    @Before
    public void noAddresses() {
        // Known addresses sit in a static list shared by every test, so each test starts with
        // none, and a lookup finds nothing unless the test adds some.
        HomeTest.Geocoding.KNOWN.clear();
    }

    /**
     * Listener calls in arrival order, each as street|number|locality|requestCode or as
     * failed|requestCode.
     */
    private final List<String> heard = new ArrayList<>();

    private final AddressResultReceiver receiver = new AddressResultReceiver(RuntimeEnvironment.getApplication(),
            new Handler(Looper.getMainLooper()), new AddressResultReceiver.AddressResultListener() {
        @Override
        public void onAddressReceived(String street, String number, String locality, String province, int requestCode) {
            heard.add(street + "|" + number + "|" + locality + "|" + requestCode);
        }

        @Override
        public void onAddressFetchFailed(int requestCode) {
            heard.add("failed|" + requestCode);
        }
    });

    /** The address lines as FetchAddressIntentService reports them, and what the listener hears. */
    private String split(String lines) {
        Bundle data = new Bundle();
        data.putString(FetchAddressIntentService.RESULT_DATA, lines);
        data.putString(FetchAddressIntentService.RESULT_DATA_LOCALITY, "Rosario");
        data.putInt(FetchAddressIntentService.REQUEST_CODE, 201);
        receiver.send(FetchAddressIntentService.RESULT_OK, data);
        // The receiver's Handler runs on the main looper, so the listener is called only when the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the newest entry is returned, since heard keeps the calls made earlier in the same
        // test.
        return heard.get(heard.size() - 1);
    }

    private String lookUp(LatLng at) throws Exception {
        FetchAddressIntentService.fetchAddress(RuntimeEnvironment.getApplication(), at.latitude, at.longitude, receiver, 202);
        HomeTest.runAddressLookup();
        // The answer comes asynchronously, so waitFor keeps idling the main looper until the
        // listener has heard something.
        waitFor(() -> !heard.isEmpty());
        // Each lookup test makes one request, so the first entry is its answer.
        return heard.get(0);
    }

    @Test
    public void firstLineSplitsIntoStreetAndNumber() {
        // Only the text before the first comma counts. A trailing number such as 1250, or a range
        // such as 800-898, is split off as the number. Endings such as km-300 or bis leave the
        // number empty and the whole text as the street.
        assertEquals("Av. Pellegrini|1250|Rosario|201", split("Av. Pellegrini 1250, S2000 Rosario\nSanta Fe"));
        assertEquals("Bv. Oroño|800-898|Rosario|201", split("Bv. Oroño 800-898"));
        assertEquals("Ruta 9 km-300||Rosario|201", split("Ruta 9 km-300"));
        assertEquals("Calle 5 bis||Rosario|201", split("Calle 5 bis"));
        assertEquals("Córdoba||Rosario|201", split("Córdoba, Rosario"));
    }

    @Test
    public void addressWithoutLocalityTakesTheNextResultsName() throws Exception {
        LatLng calle = new LatLng(-34.9214, -57.9545);
        // The first result at the point has a street and a number but no locality. The second
        // result, close by, is named La Plata by its feature name, and the listener hears that
        // name as the locality.
        Address first = HomeTest.address(calle, "Calle 7 1020", null, "Buenos Aires");
        first.setSubThoroughfare("1020");
        HomeTest.address(new LatLng(-34.9210, -57.9540), "La Plata", null, "Buenos Aires").setFeatureName("La Plata");
        assertEquals("Calle 7|1020|La Plata|202", lookUp(calle));
    }

    @Test
    public void noAddressFoundIsToldAndReportedAsFailed() throws Exception {
        // With no known addresses the lookup fails with the request code given to fetchAddress,
        // and a toast tells the user.
        assertEquals("failed|202", lookUp(new LatLng(-34.60, -58.38)));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.direccion_no_encontrada),
                ShadowToast.getTextOfLatestToast());
    }
}
