package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.old.Taxi;
import ar.com.zalmeza.tangotaxips.model.old.Trip;

/** What the session and the older trip keep in the preferences, and how they read it back. */
public class PersistenciaTest extends AppTest {

    /**
     * The app's default preferences, fetched anew on each call, so a save and a later load read
     * the same store.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A session saved without a user name leaves no name key: the next start asks to sign in. */
    @Test
    public void unaSesionSinUsuarioPideIngresar() throws Exception {
        Session session = Session.instance();
        session.setUserId(5);
        session.setAuthToken("token");
        session.setMessagingId(6);
        // The id is still saved (checked just below), so the sign-in prompt rests on the missing
        // name alone.
        session.setUsername(null);
        session.save(prefs());
        assertEquals(5, prefs().getLong("ar.com.zalmeza.tangotaxi.USER_ID_KEY", 0));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A condition that holds at once: it only lets the main looper run before the checks.
        waitFor(() -> true);
        assertEquals(View.VISIBLE, login.findViewById(R.id.ingresar).getVisibility());
        // No activity is started: the passenger stays on the sign-in screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** None before a save; then everything comes back, the coordinates as floats, the taxi if any. */
    @Test
    public void elViajeGuardadoVuelve() {
        // Before any save there is no trip, not an empty one.
        assertNull(Trip.load(prefs()));
        Trip trip = new Trip();
        trip.setId("12");
        trip.setSrcLat(-34.603722);
        trip.setSrcStreet("Corrientes");
        trip.setDstNumber("2100");
        trip.setStatus("TAXI_CONFIRMADO");
        trip.save(prefs());

        Trip leido = Trip.load(prefs());
        assertEquals("12", leido.getId());
        // The latitude went in as a double and comes back rounded to float, so the check compares
        // with the float value and zero tolerance.
        assertEquals((float) -34.603722, leido.getSrcLat(), 0);
        assertEquals("Corrientes", leido.getSrcStreet());
        assertEquals("2100", leido.getDstNumber());
        // A field never set comes back null, not as an empty string.
        assertNull(leido.getDstStreet());
        assertEquals("TAXI_CONFIRMADO", leido.getStatus());
        assertNull(leido.getTaxi());

        Taxi taxi = new Taxi();
        taxi.setCar("3");
        taxi.setDriver("Carlos");
        taxi.setLongitude(-58.372);
        trip.setTaxi(taxi);
        trip.save(prefs());
        leido = Trip.load(prefs());
        // The taxi keys are read only when a taxi was saved, as the null taxi above shows.
        assertEquals("3", leido.getTaxi().getCar());
        assertEquals("Carlos", leido.getTaxi().getDriver());
        // The taxi's longitude goes through the same float rounding as the trip's latitude.
        assertEquals((float) -58.372, leido.getTaxi().getLongitude(), 0);
    }

    /** A trip saved without a taxi after one with a taxi comes back without it. */
    @Test
    public void elViajeSinTaxiNoTraeElTaxiAnterior() {
        Trip trip = new Trip();
        Taxi taxi = new Taxi();
        taxi.setCar("3");
        trip.setTaxi(taxi);
        trip.save(prefs());
        Trip nuevo = new Trip();
        nuevo.setId("13");
        nuevo.save(prefs());
        // The second save must drop the first save's taxi keys, or car "3" would come back with
        // trip 13.
        assertNull(Trip.load(prefs()).getTaxi());
    }

    /** A server update: the id from id or tripStatusId, a change only when the status changes. */
    @Test
    public void laActualizacionDiceSiCambioElEstado() throws Exception {
        Trip trip = new Trip();
        // From a new trip the status goes from null to ELIGIENDO_TAXI, so true; the same message
        // again changes nothing, so false.
        assertTrue(trip.update(new JSONObject("{\"id\":\"7\",\"status\":\"ELIGIENDO_TAXI\"}")));
        assertFalse(trip.update(new JSONObject("{\"id\":\"7\",\"status\":\"ELIGIENDO_TAXI\"}")));
        assertNull(trip.getTaxi());

        // No id key here, so the id is taken from tripStatusId; a taxiId brings a taxi with that
        // car.
        assertTrue(trip.update(new JSONObject(
                "{\"tripStatusId\":\"8\",\"status\":\"TAXI_CONFIRMADO\",\"taxiId\":\"3\",\"latitude\":-34.5}")));
        assertEquals("8", trip.getId());
        assertEquals("3", trip.getTaxi().getCar());
        // Keys the message lacks leave the taxi's fields at null or 0.
        assertNull(trip.getTaxi().getDriver());
        assertEquals(-34.5, trip.getTaxi().getLatitude(), 0);
        assertEquals(0, trip.getTaxi().getLongitude(), 0);

        // An empty object clears the status and the taxi but keeps the id; the status changes to
        // null, so true, and a second empty one gives false.
        assertTrue(trip.update(new JSONObject("{}")));
        assertEquals("8", trip.getId());
        assertNull(trip.getStatus());
        assertNull(trip.getTaxi());
        assertFalse(trip.update(new JSONObject("{}")));
    }
}
