package ar.com.zalmeza.tangotaxips;

import static ar.com.zalmeza.tangotaxips.PushTest.deliver;
import static ar.com.zalmeza.tangotaxips.PushTest.message;
import static ar.com.zalmeza.tangotaxips.PushTest.notifications;
import static ar.com.zalmeza.tangotaxips.PushTest.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.junit.Test;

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

        assertNull(Session.instance().getGcmToken());
    }

    @Test
    public void unknownEventTypeIsIgnored() throws Exception {
        final TangoFcmListenerService service = service();
        deliver(() -> service.onMessageReceived(message(Collections.singletonMap("eventType", "OTRO_EVENTO"),
                new RemoteMessage.Notification("Tango Taxi", "Otro evento", "taximap", null, null, null))));

        assertEquals(0, notifications().size());
    }
}
