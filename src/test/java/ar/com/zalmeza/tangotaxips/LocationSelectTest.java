/*
 * Tests LocationSelectActivity, the screen that picks a point on the map. It is opened with a
 * starting latitude and longitude in its intent extras. A tap on the map followed by the action
 * bar's accept text should return RESULT_OK with the street, number and coordinates of the tapped
 * point. Addresses come from the HomeTest.Geocoding shadow's KNOWN table, which the tests fill and
 * which HomeTest.runAddressLookup resolves. A second test reads the fragment's private Google API
 * client by reflection and checks that it is connected while the screen lives and disconnected
 * after destroy.
 */
package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Robolectric applies the HomeTest.Geocoding shadow to every test in this class, so address
 * lookups answer from its KNOWN table.
 */
@Config(shadows = HomeTest.Geocoding.class)
public class LocationSelectTest extends AppTest {

    @Before
    public void noAddresses() {
        // KNOWN is static and shared across test classes, so it is cleared to keep addresses
        // registered by one test out of the next.
        HomeTest.Geocoding.KNOWN.clear();
    }

    @Test
    public void tapAndAcceptReturnStreetNumberAndCoordinates() throws Exception {
        // Opened from the trip request's origin button, at the origin it had.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationSelectActivity.class)
                .putExtra(LocationSelectActivity.EXTRA_LATITUDE, HomeTest.CENTRO.latitude)
                .putExtra(LocationSelectActivity.EXTRA_LONGITUDE, HomeTest.CENTRO.longitude);
        // setup() takes the activity to resumed, with the map centred from the two extras.
        final LocationSelectActivity select = Robolectric.buildActivity(LocationSelectActivity.class, intent).setup().get();
        waitFor(() -> true);

        LatLng elegido = new LatLng(-34.6030, -58.3800);
        // The first line "Sarmiento 1502, C1042ABB CABA" is what the assertions below expect to
        // come back split as street "Sarmiento" and number "1502".
        HomeTest.address(elegido, "Sarmiento 1502, C1042ABB CABA", "Buenos Aires", "Ciudad Autónoma de Buenos Aires");
        // The starting point also gets an address, so a lookup at the origin as well as at the tap
        // has an answer.
        HomeTest.address(HomeTest.CENTRO, "Av. Corrientes 1234, C1043AAZ CABA", "Buenos Aires", "Ciudad Autónoma de Buenos Aires");
        HomeTest.tapMap(select, elegido);
        select.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_accept_text).performClick();
        // Accept starts an address lookup, and the result is only set once this resolves it, hence
        // the wait for finishing afterwards.
        HomeTest.runAddressLookup();
        waitFor(select::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals("Sarmiento", result.getStringExtra(LocationSelectActivity.EXTRA_STREET));
        assertEquals("1502", result.getStringExtra(LocationSelectActivity.EXTRA_NUMBER));
        // The tolerance of 0.0001 degrees allows for the point being passed through the map and
        // the extras as doubles.
        assertEquals(elegido.latitude, result.getDoubleExtra(LocationSelectActivity.EXTRA_LATITUDE, 0), 0.0001);
        assertEquals(elegido.longitude, result.getDoubleExtra(LocationSelectActivity.EXTRA_LONGITUDE, 0), 0.0001);
    }

    @Test
    public void closingTheScreenDisconnectsItsLocationClient() throws Exception {
        ActivityController<LocationSelectActivity> select = Robolectric.buildActivity(LocationSelectActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LocationSelectActivity.class)
                        .putExtra(LocationSelectActivity.EXTRA_LATITUDE, HomeTest.CENTRO.latitude)
                        .putExtra(LocationSelectActivity.EXTRA_LONGITUDE, HomeTest.CENTRO.longitude)).setup();
        waitFor(() -> true);
        // mGoogleApiClient is private to LocationSelectFragment, so reflection is the only way the
        // test can reach it. The fragment is found in R.id.container.
        Field field = LocationSelectFragment.class.getDeclaredField("mGoogleApiClient");
        field.setAccessible(true);
        GoogleApiClient client = (GoogleApiClient) field.get(select.get().getSupportFragmentManager().findFragmentById(R.id.container));
        assertTrue(client.isConnected());
        // The controller is walked through pause, stop and destroy in order, as the system would
        // do when the screen closes.
        select.pause().stop().destroy();
        assertFalse(client.isConnected());
    }
}
