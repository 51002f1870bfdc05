/*
 * Checks the push service's edge rules: a token the server refuses is not kept in the session, an
 * unknown event type posts nothing, a notification with no usable icon is still posted with the
 * app's drawable, and two notifications keep separate content intents. Each test builds the
 * service with PushTest's helpers, which list it as running and run each call on a worker thread
 * until it ends. The result is then read back from the session or from the shadow notification
 * manager.
 */
package ar.com.zalmeza.tangotaxips;

import static ar.com.zalmeza.tangotaxips.PushTest.deliver;
import static ar.com.zalmeza.tangotaxips.PushTest.message;
import static ar.com.zalmeza.tangotaxips.PushTest.notifications;
import static ar.com.zalmeza.tangotaxips.PushTest.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ar.com.zalmeza.tangotaxips.model.Session;
import backend.Backend;

public class PushRulesTest extends AppTest {

    @Test
    public void tokenRefusedByTheServerIsNotKept() throws Exception {
        signedIn("ursula@example.com");
        // The server no longer knows the signed-in passenger.
        Backend.start().reset();
        final TangoFcmListenerService service = service();
        deliver(() -> service.onNewToken("token-rechazado"));

        // A null token here shows that the session does not store a token the server refused.
        assertNull(Session.instance().getGcmToken());
    }

    @Test
    public void unknownEventTypeIsIgnored() throws Exception {
        final TangoFcmListenerService service = service();
        deliver(() -> service.onMessageReceived(message(Collections.singletonMap("eventType", "OTRO_EVENTO"),
                new RemoteMessage.Notification("Tango Taxi", "Otro evento", "taximap", null, null, null))));

        // The message also carries a notification part, but an event type the service does not
        // handle still posts nothing.
        assertEquals(0, notifications().size());
    }

    /** A notification naming no icon, or one the app lacks, is posted with the app's icon. */
    @Test
    public void notificationWithoutAKnownIconIsPosted() throws Exception {
        final TangoFcmListenerService service = service();
        deliver(() -> service.onMessageReceived(message(Collections.<String, String>emptyMap(),
                new RemoteMessage.Notification("Tango Taxi", "Sin icono", null, null, "1", null))));
        deliver(() -> service.onMessageReceived(message(Collections.<String, String>emptyMap(),
                new RemoteMessage.Notification("Tango Taxi", "Otro icono", "no_existe", null, "2", null))));

        // The first message names no icon and the second names a drawable that does not exist, yet
        // both are posted.
        assertEquals(2, notifications().size());
        for (Notification posted : notifications()) {
            assertEquals(R.drawable.taximap, posted.getSmallIcon().getResId());
        }
    }

    /** Each notification opens its own object, though another came after it. */
    @Test
    public void eachNotificationKeepsItsObject() throws Exception {
        final TangoFcmListenerService service = service();
        for (final String id : new String[]{"5", "6"}) {
            deliver(() -> service.onMessageReceived(message(Collections.<String, String>emptyMap(),
                    new RemoteMessage.Notification("Tango Taxi", "Viaje " + id, "taximap", null, id, null))));
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The first message is found under tag "5" and id 5, the value it carried. Its intent must
        // still hold objectId "5" after message "6" was posted.
        Notification first = shadowOf(manager).getNotification("5", 5);
        assertEquals("5", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("objectId"));
    }
}
