/*
 * Drives TripRequestActivity from the intent HomeFragment would build, with the origin at
 * HomeTest.CENTRO and the destination 0.01 degrees north of it, and checks what reaches the
 * server. The tests cover the fare estimate, sending the request and opening the taxi selection,
 * and a created trip that the server loses before the app reads it back. A further test has an
 * origin picked on the map replace the one passed in. openTrip reads back the trip the server
 * holds for the passenger.
 */
package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import backend.Backend;

public class TripRequestTest extends AppTest {

    /** 0.01 degrees of latitude north of the origin: 1111.95 m in a straight line. */
    static final LatLng DESTINO = new LatLng(HomeTest.CENTRO.latitude + 0.01, HomeTest.CENTRO.longitude);

    /** The trip request as HomeFragment opens it once both addresses are known. */
    static TripRequestActivity open(String locality, String adminArea) {
        return open(locality, adminArea, DESTINO);
    }

    static TripRequestActivity open(String locality, String adminArea, LatLng destino) {
        // Both ends get the same locality and admin area, and the user stands at the origin.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripRequestActivity.class)
                .putExtra(TripRequestActivity.EXTRA_SRC_STREET, "Av. Corrientes")
                .putExtra(TripRequestActivity.EXTRA_SRC_NUMBER, "1234")
                .putExtra(TripRequestActivity.EXTRA_SRC_LATITUDE, HomeTest.CENTRO.latitude)
                .putExtra(TripRequestActivity.EXTRA_SRC_LONGITUDE, HomeTest.CENTRO.longitude)
                .putExtra(TripRequestActivity.EXTRA_SRC_LOCALITY, locality)
                .putExtra(TripRequestActivity.EXTRA_SRC_ADMIN_AREA, adminArea)
                .putExtra(TripRequestActivity.EXTRA_DEST_STREET, "Av. Santa Fe")
                .putExtra(TripRequestActivity.EXTRA_DEST_NUMBER, "1800")
                .putExtra(TripRequestActivity.EXTRA_DEST_LATITUDE, destino.latitude)
                .putExtra(TripRequestActivity.EXTRA_DEST_LONGITUDE, destino.longitude)
                .putExtra(TripRequestActivity.EXTRA_DEST_LOCALITY, locality)
                .putExtra(TripRequestActivity.EXTRA_DEST_ADMIN_AREA, adminArea)
                .putExtra(TripRequestActivity.EXTRA_USER_LATITUDE, HomeTest.CENTRO.latitude)
                .putExtra(TripRequestActivity.EXTRA_USER_LONGITUDE, HomeTest.CENTRO.longitude);
        // setup runs the activity through to resumed, so its views are ready to click.
        return Robolectric.buildActivity(TripRequestActivity.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static JsonObject openTrip(long pasajeroId) throws Exception {
        // Answers the trip the server holds for the passenger; one test reads an empty body here
        // while no trip exists yet.
        return new Gson().fromJson(http("GET", "/trip/pasajero/" + pasajeroId, null), JsonObject.class);
    }

    @Test
    public void fareEstimateFromTheLocalityAndTheRoute() throws Exception {
        signedIn("eva@example.com");
        final TripRequestActivity request = open("Buenos Aires", "Ciudad Autónoma de Buenos Aires");
        request.findViewById(R.id.presupuestar).performClick();
        // The estimate arrives asynchronously, and an empty total means it has not come yet.
        waitFor(() -> text(request, R.id.totalCosto).length() > 0);
        // Buenos Aires: flag fall 140 plus 14 for each whole 200 m; 1111 m at 30 km/h takes 133 s.
        assertEquals("$ 210", text(request, R.id.totalCosto));
        // 1111.95 m shows as 1.1 km, and 133 s is 2 whole minutes.
        assertEquals("1.1 km | 2 mins", text(request, R.id.totalResumen));
    }

    @Test
    public void sendingCreatesTheTripAndOpensTheTaxiSelection() throws Exception {
        long id = signedIn("eva@example.com");
        TripRequestActivity request = open("Buenos Aires", "Ciudad Autónoma de Buenos Aires");
        ((TextView) request.findViewById(R.id.referencia)).setText("Puerta verde");
        // The reference typed in is sent as the origin's description.
        request.findViewById(R.id.pedir).performClick();
        HomeTest.waitStarted(request, TaxiSelectionActivity.class);

        JsonObject trip = openTrip(id);
        assertEquals("Av. Corrientes", trip.get("startStreet").getAsString());
        assertEquals("Puerta verde", trip.get("startDescription").getAsString());
        assertEquals(DESTINO.latitude, trip.get("endLatitude").getAsDouble(), 1e-9);
        // The session keeps the created trip as its current one, under the server's id.
        assertEquals(Long.valueOf(trip.get("id").getAsLong()), ar.com.zalmeza.tangotaxips.model.Session.instance().getCurrentTrip().getId());
    }

    @Test
    public void aCreatedTripThatCannotBeFetchedShowsTheErrorAndOpensNothing() throws Exception {
        long id = signedIn("eva@example.com");
        final TripRequestActivity request = open("Buenos Aires", "Ciudad Autónoma de Buenos Aires");
        request.findViewById(R.id.pedir).performClick();
        // The server loses the trip once created, before the app fetches it.
        while (http("GET", "/trip/pasajero/" + id, null).isEmpty()) {
            Thread.sleep(10);
        }
        // Once the trip exists, resetting the backend drops it, so the app's fetch finds no trip.
        Backend.start().reset();
        // TripScreens.dialog reads the alert's message without pressing OK.
        waitFor(() -> "No se pudo obtener el viaje.".equals(TripScreens.dialog(false)));
        assertNull(shadowOf(request).getNextStartedActivity());
    }

    @Test
    public void originPickedOnTheMapComesBackIntoTheForm() throws Exception {
        long id = signedIn("eva@example.com");
        TripRequestActivity request = open("Buenos Aires", "Ciudad Autónoma de Buenos Aires");
        request.findViewById(R.id.trip_request_origen_mapa).performClick();
        ShadowActivity shadow = shadowOf(request);
        // The map is opened for a result, starting at the form's origin.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(LocationSelectActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(HomeTest.CENTRO.latitude, picker.getDoubleExtra(LocationSelectActivity.EXTRA_LATITUDE, 0), 1e-9);

        // LocationSelectActivity answers the point tapped and its street and number.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(LocationSelectActivity.EXTRA_STREET, "Tucumán")
                .putExtra(LocationSelectActivity.EXTRA_NUMBER, "500")
                .putExtra(LocationSelectActivity.EXTRA_LATITUDE, -34.6010)
                .putExtra(LocationSelectActivity.EXTRA_LONGITUDE, -58.3740));
        // The result fills in street and number, and its coordinates are kept for the request.
        assertEquals("Tucumán", text(request, R.id.calle));
        assertEquals("500", text(request, R.id.altura));

        request.findViewById(R.id.pedir).performClick();
        HomeTest.waitStarted(request, TaxiSelectionActivity.class);
        JsonObject trip = openTrip(id);
        // The trip is sent with the point picked on the map, not the one from the intent.
        assertEquals("Tucumán", trip.get("startStreet").getAsString());
        assertEquals(-34.6010, trip.get("startLatitude").getAsDouble(), 1e-9);
        assertEquals(-58.3740, trip.get("startLongitude").getAsDouble(), 1e-9);
    }
}
