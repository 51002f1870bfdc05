/*
 * Checks the error dialogs of the first screens. The cases are: refusing the account picker,
 * tapping the map before any location fix, asking for an estimate with no destination, and asking
 * for a fare where the server knows neither the locality nor the province. The last test shows the
 * fallback: an unknown locality whose province the server knows gets that fare, and no dialog is
 * shown.
 */
package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** What the first screens tell the passenger when something the trip needs is missing. */
public class StartErrorsTest extends AppTest {

    @Test
    public void refusingTheAccountPickerSaysAnAccountIsNeeded() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.ingresar).performClick();
        ShadowActivity shadow = shadowOf(login);
        // The picker that was started for a result is answered as cancelled, the way backing out
        // of it reaches the activity.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        HomeTest.shownDialog(login.getString(R.string.usuario_necesario));
    }

    @Test
    public void tapBeforeAnyLocationFixAsksForTheGps() throws Exception {
        signedIn("fede@example.com");
        HomeTest.gpsReady();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> true);
        // The GPS is ready but no fix has come yet, so a tap anywhere, here at 0,0, brings up the
        // no-location dialog.
        HomeTest.tapMap(home, new LatLng(0, 0));
        HomeTest.shownDialog(home.getString(R.string.gps_no_location));
    }

    @Test
    public void estimateWithoutDestinationAsksForIt() {
        // The request is opened with an origin but no destination, so the estimate button has
        // nothing to price.
        TripRequestActivity request = TripRequestTest.open("Buenos Aires", "Ciudad Autónoma de Buenos Aires", new LatLng(0, 0));
        request.findViewById(R.id.presupuestar).performClick();
        HomeTest.shownDialog(request.getString(R.string.ingresar_destino_message));
    }

    @Test
    public void localityAndProvinceUnknownToTheServerAreTold() throws Exception {
        signedIn("fede@example.com");
        final TripRequestActivity request = TripRequestTest.open("Villa Carlos Paz", "Córdoba");
        request.findViewById(R.id.presupuestar).performClick();
        // The dialog appears only after the server's answer, so the test waits for the fragment
        // tag before checking the text.
        waitFor(() -> request.getSupportFragmentManager().findFragmentByTag("simple_dialog") != null);
        HomeTest.shownDialog(request.getString(R.string.localidad_not_found));
        // When no fare was found, the cost field stays empty.
        assertEquals("", TripRequestTest.text(request, R.id.totalCosto));
    }

    @Test
    public void localityUnknownToTheServerFallsBackToItsProvince() throws Exception {
        signedIn("fede@example.com");
        final TripRequestActivity request = TripRequestTest.open("Quilmes", "Buenos Aires");
        request.findViewById(R.id.presupuestar).performClick();
        waitFor(() -> TripRequestTest.text(request, R.id.totalCosto).length() > 0);
        // "Buenos Aires" is a locality the server knows: its fare for the 1111 m route.
        assertEquals("$ 210", TripRequestTest.text(request, R.id.totalCosto));
        // The fallback happens silently: no dialog fragment is added.
        assertNull(request.getSupportFragmentManager().findFragmentByTag("simple_dialog"));
    }
}
