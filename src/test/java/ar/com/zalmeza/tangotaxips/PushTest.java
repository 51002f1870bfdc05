/*
 * Drives the push service the way the system would and checks what follows. A plain notification
 * message is posted with an intent that opens LoginActivity. A NUEVO_TAXI_INTERESADO data event
 * makes an open taxi selection list fetch again and show the interested taxi. A new token ends up
 * both on the server's passenger record and in the session. The static helpers build the service,
 * run one delivery per thread, wrap data and a notification into a message, read the posted
 * notifications and count interested rows; PushRulesTest reuses the first four.
 */
package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.Trip;

public class PushTest extends AppTest {

    /**
     * The push service as Android starts it for a message or a token: created, and listed as
     * running while it works (Ion runs a service's requests only while it is listed).
     */
    static TangoFcmListenerService service() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, TangoFcmListenerService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        return Robolectric.buildService(TangoFcmListenerService.class).create().get();
    }

    /**
     * Runs a delivery as Firebase does, on a worker thread (the service's token call waits for
     * the server's answer), while the main looper runs.
     */
    static void deliver(Runnable delivery) throws Exception {
        Thread worker = new Thread(delivery);
        worker.start();
        // Returns only after the delivery's thread has ended, so every assertion that follows sees
        // all of its effects.
        waitFor(() -> !worker.isAlive());
    }

    static RemoteMessage message(Map<String, String> data, RemoteMessage.Notification notification) {
        // Every message goes to the same topic; only the data map and the notification part vary
        // between tests.
        return new RemoteMessage("/topics/pasajeros", data, notification);
    }

    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    static int interesados(RecyclerView list) {
        int n = 0;
        // The adapter is checked on every pass because the list may not have one yet; with no
        // adapter the count is 0.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            // Only rows of the interested-taxi view type are counted, and every other row is
            // skipped.
            if (list.getAdapter().getItemViewType(i) == TaxiAdapter.TYPE_TAXI_INTERESADO) n++;
        }
        return n;
    }

    @Test
    public void nuevoTaxiInteresadoReloadsTheTaxiSelection() throws Exception {
        long userId = signedIn("juli@example.com");
        String body = "{\"pasajeroId\": " + userId + ", \"startStreet\": \"Tucumán\", \"startNumber\": \"800\","
                + " \"startLatitude\": -34.605, \"startLongitude\": -58.382}";
        // The server answers the POST with the created trip, and the later calls use its id.
        long tripId = new Gson().fromJson(http("POST", "/trip", body), JsonObject.class).get("id").getAsLong();
        // The wait for taxis, as EsperaTaxiFragment registers it.
        http("GET", "/trip/registrarEspera/0/5/" + tripId + "/1,2/true", null);
        // The session's current trip is set from the server's own copy, so the selection screen
        // opens on that trip.
        Session.instance().setCurrentTrip(new Gson().fromJson(http("GET", "/trip/" + tripId, null), Trip.class));

        TaxiSelectionActivity activity = open(TaxiSelectionActivity.class, null);
        final RecyclerView list = activity.findViewById(R.id.taxi_list);
        waitFor(() -> list.getAdapter() != null);
        // No interest has been recorded yet, so the list has no interested row.
        assertEquals(0, interesados(list));

        // The stub records taxi 2's interest on the server. The push itself carries only an event
        // type and no taxi, so the list must fetch its rows again.
        http("POST", "/stub/trip/" + tripId + "/interes/2", null);
        TangoFcmListenerService service = service();
        deliver(() -> service.onMessageReceived(message(Collections.singletonMap("eventType", "NUEVO_TAXI_INTERESADO"), null)));
        // The count reaches 1 only if the event made the open screen reload its list.
        waitFor(() -> interesados(list) == 1);
    }

    @Test
    public void notificationMessageIsPosted() throws Exception {
        TangoFcmListenerService service = service();
        deliver(() -> service.onMessageReceived(message(Collections.<String, String>emptyMap(),
                new RemoteMessage.Notification("Tango Taxi", "Hay novedades", "taximap", null, null, null))));

        // A message with an empty data map and a notification part is posted as it is. Its title
        // and body are kept, and tapping it opens LoginActivity.
        assertEquals(1, notifications().size());
        Notification posted = notifications().get(0);
        assertEquals("Tango Taxi", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hay novedades", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void newTokenIsSentToTheServer() throws Exception {
        long userId = signedIn("karina@example.com");
        TangoFcmListenerService service = service();
        deliver(() -> service.onNewToken("token-123"));

        // The passenger record is read back from the server, and the token must sit under
        // usuario.gcmToken; the session must hold the same value.
        JsonObject pasajero = new Gson().fromJson(http("GET", "/pasajeros/" + userId, null), JsonObject.class);
        assertEquals("token-123", pasajero.getAsJsonObject("usuario").get("gcmToken").getAsString());
        assertEquals("token-123", Session.instance().getGcmToken());
    }
}
