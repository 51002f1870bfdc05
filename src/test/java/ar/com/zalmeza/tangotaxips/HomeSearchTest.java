/*
 * Checks that a destination chosen from the search card reaches the trip request. One test uses a
 * geocoded search, one a place of the passenger's last trips, and one picks such a place after a
 * search. Each test sets the origin with origenPuesto and picks the place through a screen opened
 * for a result. It hands that result back with devolver, then taps Pedir through pedir. pedir runs
 * both address lookups and returns the TripRequestActivity intent. Geocoding answers come from
 * HomeTest's shadow, so each address is registered before its lookup runs.
 */
package ar.com.zalmeza.tangotaxips;

import static ar.com.zalmeza.tangotaxips.HomeTest.CENTRO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlaceSearchActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Choosing the destination from the search card that shows once the origin is on the map. */
@Config(shadows = HomeTest.Geocoding.class)
public class HomeSearchTest extends AppTest {

    @Test
    public void aSearchedPlaceBecomesTheDestination() throws Exception {
        signedIn("dani@example.com");
        HomeActivity home = origenPuesto();
        buscarColon(home);

        // The card shows the chosen place's feature name.
        assertEquals("Teatro Colón", TripListTest.text(home, R.id.busqueda_text));
        Intent request = pedir(home);
        assertEquals("Teatro Colón", request.getStringExtra(TripRequestActivity.EXTRA_DEST_REF));
        // The latitude equals COLON exactly, since the shadow returns the registered address
        // unchanged.
        assertEquals(COLON.latitude, request.getDoubleExtra(TripRequestActivity.EXTRA_DEST_LATITUDE, 0), 1e-9);
    }

    @Test
    public void aPlaceOfTheLastTripsBecomesTheDestination() throws Exception {
        viajeACasaDeAna(signedIn("dani@example.com"));
        HomeActivity home = origenPuesto();
        elegirCasaDeAna(home);

        assertEquals("Casa de Ana", TripListTest.text(home, R.id.busqueda_text));
        Intent request = pedir(home);
        assertEquals("Casa de Ana", request.getStringExtra(TripRequestActivity.EXTRA_DEST_REF));
        // -34.588 is the endLatitude of the trip made by viajeACasaDeAna.
        assertEquals(-34.588, request.getDoubleExtra(TripRequestActivity.EXTRA_DEST_LATITUDE, 0), 1e-9);
    }

    @Test
    public void aPlaceOfTheLastTripsChosenAfterASearchSendsItsOwnReference() throws Exception {
        viajeACasaDeAna(signedIn("dani@example.com"));
        HomeActivity home = origenPuesto();
        buscarColon(home);
        // The later pick must replace the search's reference; "Teatro Colón" must not survive it.
        elegirCasaDeAna(home);
        assertEquals("Casa de Ana", pedir(home).getStringExtra(TripRequestActivity.EXTRA_DEST_REF));
    }

    static final LatLng COLON = new LatLng(-34.6011, -58.3833);

    /** "Cerrito 628" searched and its place, the Teatro Colón, chosen. */
    private static void buscarColon(HomeActivity home) throws Exception {
        // The typed text matches this address's first line; the feature name is what the card and
        // the reference then carry.
        HomeTest.address(COLON, "Cerrito 628, C1010AAN CABA", "Buenos Aires", "CABA").setFeatureName("Teatro Colón");
        home.findViewById(R.id.busqueda_text).performClick();

        // The search screen is opened with the intent the home screen started for a result.
        PlaceSearchActivity search = open(PlaceSearchActivity.class, shadowOf(home).getNextStartedActivityForResult().intent);
        // The form is reached by position: its first child takes the text and its second is
        // clicked to search.
        ViewGroup form = (ViewGroup) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(0)).setText("Cerrito 628");
        form.getChildAt(1).performClick();
        devolver(home, search);
    }

    /** A finished trip to a described place (the app sends the reference as endDescription). */
    private static void viajeACasaDeAna(long pasajero) throws Exception {
        // The destination's street, number, description and coordinates for a trip by this
        // passenger.
        String dto = "{\"endStreet\":\"Av. Santa Fe\",\"endNumber\":\"3100\",\"endDescription\":\"Casa de Ana\","
                + "\"endLatitude\":-34.588,\"endLongitude\":-58.41,\"pasajeroId\":" + pasajero + "}";
        long trip = new JsonParser().parse(http("POST", "/trip", dto)).getAsJsonObject().get("id").getAsLong();
        // Taxi 1 is chosen, then the stub steps confirm, board and finish take the trip to its
        // end.
        http("POST", "/trip/elegirTaxi/" + trip + "/1", null);
        for (String paso : new String[] {"confirmar", "subir", "terminar"}) {
            http("POST", "/stub/trip/" + trip + "/" + paso, null);
        }
    }

    /** That trip's place chosen from the last places. */
    private static void elegirCasaDeAna(HomeActivity home) throws Exception {
        home.findViewById(R.id.busqueda_card).performClick();

        UbicacionPicker picker = open(UbicacionPicker.class, shadowOf(home).getNextStartedActivityForResult().intent);
        // The picker's list is the view of its first fragment.
        RecyclerView list = (RecyclerView) picker.getSupportFragmentManager().getFragments().get(0).getView();
        // The passenger's only past trip gives exactly one place.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Casa de Ana", ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        devolver(home, picker);
    }

    /** The home screen with the passenger's fix and the origin tapped there (its address known). */
    private static HomeActivity origenPuesto() throws Exception {
        HomeTest.gpsReady();
        HomeActivity home = open(HomeActivity.class, null);
        shadowOf(HomeTest.locationManager()).simulateLocation(HomeTest.fix(CENTRO));
        // Lets the simulated fix be handled before the map is tapped.
        waitFor(() -> true);
        HomeTest.tapMap(home, CENTRO);
        // Registered after the tap; the lookups that need it only run when pedir is called.
        HomeTest.address(CENTRO, "Av. Corrientes 1234, C1043AAZ CABA", "Buenos Aires", "CABA");
        return home;
    }

    /** The finished screen's result handed back to the home screen, as Android does. */
    private static void devolver(HomeActivity home, Activity finished) throws Exception {
        ShadowActivity shadow = shadowOf(finished);
        // A result is only final once the screen finishes, which the assertion checks before
        // passing it on.
        assertTrue(finished.isFinishing());
        // The finished screen's own starting intent is passed back, as in a real return.
        shadowOf(home).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        waitFor(() -> true);
    }

    /** "Pedir" tapped: both addresses looked up, the trip request it opens. */
    private static Intent pedir(HomeActivity home) throws Exception {
        // Pedir is only offered once both origin and destination are set.
        assertEquals(home.getString(R.string.help_listo_para_pedir), TripListTest.text(home, R.id.help_text));
        home.findViewById(R.id.pedir).performClick();
        // One lookup for each end of the trip.
        HomeTest.runAddressLookup();
        HomeTest.runAddressLookup();
        return HomeTest.waitStarted(home, TripRequestActivity.class);
    }
}
