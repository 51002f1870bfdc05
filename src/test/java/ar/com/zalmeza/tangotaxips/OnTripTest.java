/*
 * Holds the on-trip scenarios, along with helpers that OnTripRulesTest imports statically.
 * confirmedTrip builds a trip through the backend's HTTP API: it creates the trip, assigns taxi 1,
 * has the stub driver confirm it, and loads it into Session, which is where OnTripActivity reads
 * it. poll() advances the main looper by one poll interval. text, started, dialog and message read
 * what the screen shows. Each test then changes the trip through the stub endpoints, such as
 * llegar, subir and terminar, and waits for the status, addresses, buttons or next screen to
 * follow.
 */
package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.Trip;

public class OnTripTest extends AppTest {

    /**
     * A trip of a signed-in passenger, requested as TripRequestFragment and TaxiInfoFragment do
     * (POST /trip, elegirTaxi of taxi 1) and confirmed by the driver; kept in the session as
     * WaitingConfirmationActivity leaves it.
     */
    static long confirmedTrip(String email) throws Exception {
        long userId = signedIn(email);
        String body = "{\"pasajeroId\": " + userId + ", \"startStreet\": \"Av. Corrientes\", \"startNumber\": \"1500\","
                + " \"startDescription\": \"Puerta azul\", \"startLatitude\": -34.611, \"startLongitude\": -58.379,"
                + " \"endStreet\": \"Av. Santa Fe\", \"endNumber\": \"3200\", \"endDescription\": \"Edificio gris\","
                + " \"endLatitude\": -34.588, \"endLongitude\": -58.41}";
        // The id comes from the JSON body that POST /trip returns.
        long tripId = new Gson().fromJson(http("POST", "/trip", body), JsonObject.class).get("id").getAsLong();
        http("POST", "/trip/elegirTaxi/" + tripId + "/1", null);
        http("POST", "/stub/trip/" + tripId + "/confirmar", null);
        // The trip is loaded fresh from GET /trip, so the session holds it as the server has it
        // after confirmation.
        Session.instance().setCurrentTrip(new Gson().fromJson(http("GET", "/trip/" + tripId, null), Trip.class));
        return tripId;
    }

    /** The next trip poll: OnTripFragment polls every POLL_INTERVAL on the main looper's clock. */
    static void poll() {
        // idleFor moves the looper's clock forward by one interval and runs whatever comes due,
        // including the next scheduled poll.
        shadowOf(Looper.getMainLooper()).idleFor(OnTripFragment.POLL_INTERVAL, TimeUnit.MILLISECONDS);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Intent started(Activity activity, Class<?> screen) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // Returns the queued intent without consuming it, or null when nothing was started or the
        // started activity is a different one.
        return next != null && screen.getName().equals(next.getComponent().getClassName()) ? next : null;
    }

    static AlertDialog dialog() {
        // The cast assumes the latest dialog is a support AlertDialog; with no dialog shown the
        // result is null.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void statusAndAddressFollowTheDriver() throws Exception {
        long tripId = confirmedTrip("dora@example.com");
        final OnTripActivity activity = open(OnTripActivity.class, null);

        poll();
        waitFor(() -> text(activity, R.id.trip_status_collapsed).equals(activity.getString(R.string.trip_confirmado)));
        // The address line is the street followed by the number, "Av. Corrientes" plus "1500",
        // taken from the trip's start fields.
        assertEquals("Av. Corrientes 1500", text(activity, R.id.trip_address));
        assertEquals("Puerta azul", text(activity, R.id.trip_address_ref));
        // Cancel is offered while the trip is only confirmed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.on_trip_cancel).getVisibility());

        // At the pickup the taxi is no distance away.
        http("POST", "/stub/trip/" + tripId + "/llegar", null);
        poll();
        waitFor(() -> text(activity, R.id.taxi_distance).equals("0m"));
        // Arrival changes only the distance; the status stays confirmed.
        assertEquals(activity.getString(R.string.trip_confirmado), text(activity, R.id.trip_status_collapsed));

        http("POST", "/stub/trip/" + tripId + "/subir", null);
        poll();
        waitFor(() -> text(activity, R.id.trip_status_collapsed).equals(activity.getString(R.string.trip_con_pasajero)));
        // Once the passenger is aboard, the address switches to the trip's end fields and the
        // cancel button is hidden.
        assertEquals("Av. Santa Fe 3200", text(activity, R.id.trip_address));
        assertEquals("Edificio gris", text(activity, R.id.trip_address_ref));
        assertEquals(View.GONE, activity.findViewById(R.id.on_trip_cancel).getVisibility());
    }

    @Test
    public void cancelAsksThenCancelsOnTheServerAndGoesHome() throws Exception {
        long tripId = confirmedTrip("eli@example.com");
        OnTripActivity activity = open(OnTripActivity.class, null);

        activity.findViewById(R.id.on_trip_cancel).performClick();
        // The click's confirmation dialog only appears after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.confirm_cancel_trip), message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedActivity consumes the intent, and it is then used to build the real
        // CancelTripActivity.
        Intent cancel = shadowOf(activity).getNextStartedActivity();
        assertEquals(CancelTripActivity.class.getName(), cancel.getComponent().getClassName());
        final CancelTripActivity cancelling = open(CancelTripActivity.class, cancel);
        waitFor(() -> started(cancelling, HomeActivity.class) != null);

        JsonObject trip = new Gson().fromJson(http("GET", "/trip/" + tripId, null), JsonObject.class);
        assertEquals("CANCELADO", trip.get("estado").getAsString());
        // A successful cancel also clears the trip from the session.
        assertEquals(null, Session.instance().getCurrentTrip());
    }

    @Test
    public void shareOffersTheServersText() throws Exception {
        long tripId = confirmedTrip("fede@example.com");
        final OnTripActivity activity = open(OnTripActivity.class, null);

        activity.findViewById(R.id.on_trip_share).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The share text is fetched straight from the server, and the intent's extra must equal it
        // exactly.
        String text = http("GET", "/trip/share/" + tripId, null);
        assertTrue(text.contains("AB123CD"));
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void finishedTripOpensTheTripDetail() throws Exception {
        long tripId = confirmedTrip("gabi@example.com");
        final OnTripActivity activity = open(OnTripActivity.class, null);
        // The stub calls run in order, passenger aboard first and then the trip ended.
        http("POST", "/stub/trip/" + tripId + "/subir", null);
        http("POST", "/stub/trip/" + tripId + "/terminar", null);

        poll();
        waitFor(() -> started(activity, TripActivity.class) != null);
        assertEquals(tripId, started(activity, TripActivity.class).getLongExtra("tripId", 0));
        // Opening the trip detail also finishes the on-trip screen.
        assertTrue(activity.isFinishing());
    }
}
