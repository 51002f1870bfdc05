/*
 * Checks the older dispatch path. TripPostServerTask posts a trip and reports to a listener, and
 * ServerPollIntentService polls the server and hands trips to list fragments that wait for frames.
 * Each service is started by hand with Robolectric, using the intent the app asked to start, and
 * that runs the service's work. Three cases are covered: success, a refusal answered as an
 * errorCode inside the JSON, and an unreachable server answered as RESULT_CANCEL.
 */
package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ar.com.zalmeza.tangotaxips.api.ServerPollIntentService;
import ar.com.zalmeza.tangotaxips.api.TripPostServerTask;
import backend.Backend;

/** The older dispatch service: the trip post task and the poll into FrameBuffer. */
public class DispatchTest extends AppTest {

    /** The smallest list screen that waits for frames: it keeps the last frame it was given. */
    public static class Viajes extends FrameAwareListFragment {
        /**
         * Null until the first frame arrives, and the test waits on it.
         */
        JSONObject ultimo;

        @Override
        public void onStart() {
            super.onStart();
            waitForFrames();
        }

        @Override
        protected void onNewFrame(JSONObject payload) {
            ultimo = payload;
        }
    }

    /** What a TripPostListener was told. */
    static class Respuesta implements TripPostServerTask.TripPostListener {
        JSONObject json;
        /**
         * Set only when the task reports a failure. A server refusal instead arrives through json.
         */
        boolean fallo;

        @Override
        public void onTripSuccess(JSONObject jsonResponse) {
            json = jsonResponse;
        }

        @Override
        public void onTripFailed() {
            fallo = true;
        }
    }

    @SuppressWarnings("unchecked")
    private static Respuesta postear(Map<String, Object> viaje) throws Exception {
        final Respuesta r = new Respuesta();
        // The task reports through the listener later, so waitFor idles the main looper until one
        // of the two fields is set.
        new TripPostServerTask(r).execute(viaje);
        waitFor(() -> r.json != null || r.fallo);
        return r;
    }

    @Test
    public void elViajePostadoLlegaAlFragmentEnElSiguienteFrame() throws Exception {
        long userId = signedIn("dispatch@example.com");
        Map<String, Object> viaje = new HashMap<>();
        viaje.put("srcLat", -34.6037);
        viaje.put("srcLng", -58.3816);
        viaje.put("srcStreet", "Corrientes");
        viaje.put("dstStreet", "Santa Fe");
        viaje.put("userId", userId);
        Respuesta r = postear(viaje);
        // The response carries the new trip's id, and the server has stored the street sent as
        // srcStreet.
        long tripId = r.json.getLong("id");
        assertTrue(http("GET", "/trip/" + tripId, null).contains("Corrientes"));

        // the broadcast manager outlives other tests' screens: start with a new one
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // With the static field set to null, LocalBroadcastManager.getInstance creates a new
        // manager on its next call.
        lbm.setAccessible(true);
        lbm.set(null, null);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Viajes viajes = new Viajes();
        // commitNow attaches and starts the fragment at once, so it is already waiting for frames
        // when the poll runs.
        activity.getSupportFragmentManager().beginTransaction().add(viajes, "viajes").commitNow();

        ServerPollIntentService.startPolling(activity, userId);
        // the system runs the intent the service was started with
        Intent intent = shadowOf(activity).getNextStartedService();
        // startPolling only asks for the service. The shadow records that intent, and building the
        // service with it and calling startCommand runs the poll.
        Robolectric.buildService(ServerPollIntentService.class, intent).create().startCommand(0, 1);
        waitFor(() -> viajes.ultimo != null);
        // The frame is the posted trip, with the same status the post answered.
        assertEquals(tripId, viajes.ultimo.getLong("id"));
        assertEquals(r.json.getString("status"), viajes.ultimo.getString("status"));

        // the poll set its 7-second alarm; stopping cancels it
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        ServerPollIntentService.stopPolling(activity);
        // stopPolling also goes through the service: its recorded intent is run as start id 2, and
        // this removes the alarm.
        Robolectric.buildService(ServerPollIntentService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 2);
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() == null);
    }

    @Test
    public void unRechazoDelServidorLlegaComoErrorCode() throws Exception {
        Map<String, Object> viaje = new HashMap<>();
        viaje.put("srcLat", -34.6037);
        // No passenger has this id, so the server refuses, and the task still answers through
        // onTripSuccess with the server's error body.
        viaje.put("userId", 999999);
        Respuesta r = postear(viaje);
        assertFalse(r.fallo);
        // fallo stays false, and the refusal carries the HTTP status as the string errorCode.
        assertEquals("404", r.json.getString("errorCode"));
    }

    /** With the server out of reach the status check and the taxi search still answer, as cancelled. */
    @Test
    public void sinServidorLasConsultasContestan() throws Exception {
        final List<Integer> codigos = new CopyOnWriteArrayList<>();
        // A ResultReceiver with no Handler calls onReceiveResult on the thread that sends. Results
        // may therefore come from the service's thread, and the copy-on-write list lets the test
        // thread read them.
        ResultReceiver receptor = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codigos.add(resultCode);
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        // Both calls only record start intents, and the server is stopped before either of them
        // runs.
        ServerPollIntentService.getStatus(app, 1L, receptor);
        ServerPollIntentService.findTaxi(app, -34.6037, -58.3816, 1000, 5, receptor);
        Backend.stop();
        try {
            for (int id = 1; id <= 2; id++) {
                // Each recorded intent runs in turn, with start ids 1 and 2.
                Robolectric.buildService(ServerPollIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, id);
            }
            waitFor(() -> codigos.size() == 2);
        } finally {
            // Started again in finally, so the server is back whatever the outcome.
            Backend.start();
        }
        assertEquals(Arrays.asList(ServerPollIntentService.RESULT_CANCEL, ServerPollIntentService.RESULT_CANCEL), codigos);
    }
}
