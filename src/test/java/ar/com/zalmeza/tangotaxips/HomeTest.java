/*
 * Tests the home screen's map flow and provides helpers that other tests reuse. The helpers
 * include a Geocoder shadow backed by a list of known addresses, a GPS fix builder and map taps
 * sent as touch events. Others run the address IntentService by hand and find started screens and
 * shown dialogs. A test grants location and turns GPS on with gpsReady, simulates a fix, then taps
 * the map to set origin and destination. KNOWN is cleared before each test, so addresses
 * registered by one test cannot answer another's lookups. An address lookup only runs when
 * runAddressLookup is called, once for each started service.
 */
package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ar.com.zalmeza.tangotaxips.location.FetchAddressIntentService;
import ar.com.zalmeza.tangotaxips.model.Session;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/**
 * Installs the Geocoding shadow in place of Geocoder for this class's tests.
 */
@Config(shadows = HomeTest.Geocoding.class)
public class HomeTest extends AppTest {

    /** Near the Obelisco: taxis 1 to 4 of the data file are free within the 3000 m range. */
    static final LatLng CENTRO = new LatLng(-34.6037, -58.3816);

    /** A geocoder that knows the addresses a test gives it and answers the nearest ones first. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        /**
         * Static and shared by every Geocoder in the test; address() adds to it and noAddresses
         * clears it.
         */
        static final List<Address> KNOWN = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(final double lat, final double lng, int max) {
            // Works on a copy, so sorting never reorders KNOWN itself.
            List<Address> out = new ArrayList<>(KNOWN);
            // Nearest first by plain degree distance, the hypot of the latitude and longitude
            // differences, not by metres.
            out.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng)));
            // At most max results; an empty list when no address is known.
            return out.subList(0, Math.min(max, out.size()));
        }

        /** The known addresses inside the bounds whose place name or first line holds the text. */
        @Implementation
        protected List<Address> getFromLocationName(String text, int max, double south, double west, double north, double east) {
            List<Address> out = new ArrayList<>();
            for (Address a : KNOWN) {
                // The text may appear anywhere in the feature name joined to the first line; the
                // bounds are inclusive on all four sides.
                if ((a.getFeatureName() + " " + a.getAddressLine(0)).contains(text) && a.getLatitude() >= south
                        && a.getLatitude() <= north && a.getLongitude() >= west && a.getLongitude() <= east) {
                    out.add(a);
                }
            }
            return out.subList(0, Math.min(max, out.size()));
        }
    }

    @Before
    public void noAddresses() {
        // Runs before each test, so every test starts with no known addresses.
        Geocoding.KNOWN.clear();
    }

    /**
     * Registers the address and returns it, so a caller can set more fields, as HomeSearchTest
     * does with setFeatureName.
     */
    static Address address(LatLng at, String line, String locality, String adminArea) {
        Address a = new Address(Locale.getDefault());
        a.setLatitude(at.latitude);
        a.setLongitude(at.longitude);
        a.setAddressLine(0, line);
        a.setLocality(locality);
        a.setAdminArea(adminArea);
        Geocoding.KNOWN.add(a);
        return a;
    }

    static Location fix(LatLng at) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(at.latitude);
        l.setLongitude(at.longitude);
        // Stamped with the current time.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    static LocationManager locationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }

    /** The location permission granted and the GPS on, as a passenger's phone usually is. */
    static void gpsReady() {
        // Grants the permission and enables the GPS provider; each is a separate switch in
        // Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static SupportMapFragment mapFragment(FragmentActivity activity) {
        return (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_container);
    }

    /** Where the point of the map given is on the stand-in map's view. */
    static Point onScreen(FragmentActivity activity, LatLng where) {
        // A one-element array, so the callback lambda can store the map.
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment(activity).getMapAsync(m -> map[0] = m);
        // Idling the main looper delivers the getMapAsync callback; map[0] is only set after this.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return map[0].getProjection().toScreenLocation(where);
    }

    /** A finger's tap on the stand-in map's view, at the point of the map given. */
    static void tapMap(FragmentActivity activity, LatLng where) {
        Point p = onScreen(activity, where);
        View view = mapFragment(activity).getView();
        long t = SystemClock.uptimeMillis();
        // A press and release 80 ms apart at the same point, so the view sees a tap rather than a
        // drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    /** Runs the next address lookup the screen starts, as Android runs an IntentService (its answer comes later). */
    static void runAddressLookup() throws Exception {
        // Waits until the screen has asked for a service, peeking so the request is not consumed.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails if the next started service is anything but the address lookup.
        assertEquals(FetchAddressIntentService.class.getName(), intent.getComponent().getClassName());
        // Builds the service and calls create and then startCommand (flags 0, start id 1), the
        // steps Android takes to start it.
        Robolectric.buildService(FetchAddressIntentService.class, intent).create().startCommand(0, 1);
    }

    /** The dialog on screen now that tells this message (fails when none does). */
    static Dialog shownDialog(String text) {
        // Idles first, so dialogs queued on the main thread are on screen before the search.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (d.isShowing() && message != null) {
                if (text.equals(message.getText().toString())) {
                    return d;
                }
                // Messages that do not match are collected for the failure text.
                shown.add(message.getText().toString());
            }
        }
        throw new AssertionError("no dialog says \"" + text + "\"; on screen: " + shown);
    }

    static Intent waitStarted(final Activity from, final Class<?> screen) throws Exception {
        // Peeks rather than takes, so the wait does not consume the intent; it is taken once it
        // names the wanted screen.
        waitFor(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && screen.getName().equals(next.getComponent().getClassName());
        });
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void locationFixShowsTheActiveTaxis() throws Exception {
        signedIn("dani@example.com");
        gpsReady();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final TextView count = home.findViewById(R.id.taxis_activos_text);
        shadowOf(locationManager()).simulateLocation(fix(CENTRO));
        waitFor(() -> count.getText().length() > 0);
        // Four free taxis lie within range of CENTRO.
        assertEquals("4", count.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.taxis_activos_frame).getVisibility());
    }

    @Test
    public void tapsPlaceOriginThenDestinationAndAskingOpensTheTripRequest() throws Exception {
        // A later launch: the phone's position is known before home shows, and the map centres on it at zoom 17.
        signedIn("dani@example.com");
        gpsReady();
        shadowOf(locationManager()).simulateLocation(fix(CENTRO));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Lets the fix and the map's first centring be handled.
        waitFor(() -> true);
        View map = mapFragment(home).getView();
        Point centre = onScreen(home, CENTRO);
        // CENTRO sits at the view's centre, since the map centres on the fix.
        assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), centre);
        // At zoom 17 the world is 256 * 2^17 pixels wide: a thousandth of a degree east is 93 pixels.
        assertEquals(centre.x + 93, onScreen(home, new LatLng(CENTRO.latitude, CENTRO.longitude + 0.001)).x);
        TextView help = home.findViewById(R.id.help_text);
        View pedir = home.findViewById(R.id.pedir);

        LatLng destino = new LatLng(-34.6025, -58.3830);
        // An origin 33 km away is past the 30 km limit: refused with a warning.
        tapMap(home, new LatLng(-34.9, CENTRO.longitude));
        // The refusal dialog is dismissed, so the next tap reaches the map.
        shownDialog("El punto elegido está a más de 30000 metros de su ubicación.").dismiss();
        // The first accepted tap sets the origin and asks for a destination; Pedir stays hidden
        // until then.
        tapMap(home, CENTRO);
        assertEquals(home.getString(R.string.help_seleccionar_destino), help.getText().toString());
        assertEquals(View.GONE, pedir.getVisibility());
        tapMap(home, destino);
        waitFor(() -> true);
        // With both points set, the help text says the request is ready and Pedir appears.
        assertEquals(home.getString(R.string.help_listo_para_pedir), help.getText().toString());
        assertEquals(View.VISIBLE, pedir.getVisibility());

        // Both addresses are registered before Pedir, so each lookup finds the one nearest its
        // point.
        address(CENTRO, "Av. Corrientes 1234, C1043AAZ CABA", "Buenos Aires", "Ciudad Autónoma de Buenos Aires");
        address(destino, "Lavalle 1050, C1048AAF CABA", "Buenos Aires", "Ciudad Autónoma de Buenos Aires");
        pedir.performClick();
        runAddressLookup();
        runAddressLookup();
        Intent request = waitStarted(home, TripRequestActivity.class);
        // The first address line is split into street and number: "Av. Corrientes 1234, …" gives
        // "Av. Corrientes" and "1234".
        assertEquals("Av. Corrientes", request.getStringExtra(TripRequestActivity.EXTRA_SRC_STREET));
        assertEquals("1234", request.getStringExtra(TripRequestActivity.EXTRA_SRC_NUMBER));
        assertEquals("Lavalle", request.getStringExtra(TripRequestActivity.EXTRA_DEST_STREET));
        assertEquals("1050", request.getStringExtra(TripRequestActivity.EXTRA_DEST_NUMBER));
        assertEquals("Buenos Aires", request.getStringExtra(TripRequestActivity.EXTRA_SRC_LOCALITY));
        assertEquals(destino.latitude, request.getDoubleExtra(TripRequestActivity.EXTRA_DEST_LATITUDE, 0), 0.0001);
        // The user's longitude comes from the fix itself, exact to 1e-9.
        assertEquals(CENTRO.longitude, request.getDoubleExtra(TripRequestActivity.EXTRA_USER_LONGITUDE, 0), 1e-9);
    }

    @Test
    public void aCreatedUsersReplyIsKeptInTheSession() throws Exception {
        signedIn("dani@example.com");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.container))
                .procesarUsuarioCreado("{\"id\":7,\"usuario\":{\"id\":9,\"usuario\":\"eva@example.com\",\"authToken\":\"t7\"}}");
        assertEquals(7, Session.instance().getUserId());
        assertEquals("eva@example.com", Session.instance().getUsername());
    }
}
