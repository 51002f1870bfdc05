/*
 * Checks the chat's failure rules and its notification. A send that cannot reach the server, or
 * that the server refuses, is told with a toast and leaves the typed text in the box. A blank box
 * sends nothing. Opening the trip screen with the chat extra removes the trip's chat notification.
 * Each test starts from a confirmed trip for its own passenger, and stops or resets the server
 * partway through to cause the failures.
 */
package ar.com.zalmeza.tangotaxips;

import static ar.com.zalmeza.tangotaxips.ChatTest.chatOpen;
import static ar.com.zalmeza.tangotaxips.ChatTest.mensajes;
import static ar.com.zalmeza.tangotaxips.OnTripTest.confirmedTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

public class ChatRulesTest extends AppTest {

    @Test
    public void failedSendIsToldAndKeepsTheText() throws Exception {
        confirmedTrip("quique@example.com");
        final OnTripActivity activity = chatOpen();
        EditText text = activity.findViewById(R.id.chat_text);
        // The server cannot be reached.
        Backend.stop();

        // With the server stopped, the send cannot connect at all; the toast is the only report,
        // and the text must stay for a retry.
        text.setText("¿Dónde está?");
        activity.findViewById(R.id.chat_send).performClick();
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.chat_send_error)));
        assertEquals("¿Dónde está?", text.getText().toString());
    }

    @Test
    public void sendRefusedByTheServerIsToldAndKeepsTheText() throws Exception {
        long tripId = confirmedTrip("teo@example.com");
        // The driver's message gives the chat one row to wait for, which proves the chat had
        // loaded before the server is reset.
        http("POST", "/stub/trip/" + tripId + "/mensaje", "Hola");
        final OnTripActivity activity = chatOpen();
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.chat_list)).getAdapter().getItemCount() == 1);
        EditText text = activity.findViewById(R.id.chat_text);
        // The server no longer has the trip and answers 404.
        Backend.start().reset();

        // After the reset the server's data starts over without this trip, so the send gets an
        // error answer instead of failing to connect.
        text.setText("Estoy afuera");
        activity.findViewById(R.id.chat_send).performClick();
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.chat_send_error)));
        assertEquals("Estoy afuera", text.getText().toString());

        // closed and opened again, the refresh the server refuses is told too
        activity.findViewById(R.id.chat).performClick();
        // Two clicks close the chat and open it again. Reopening asks the server for messages, and
        // the server refuses.
        activity.findViewById(R.id.chat).performClick();
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.chat_refresh_error)));
    }

    @Test
    public void blankMessageIsNotSent() throws Exception {
        long tripId = confirmedTrip("rita@example.com");
        OnTripActivity activity = chatOpen();

        // The box is empty, so the click must not reach the server. Idling runs anything the click
        // posted before the server's message list is checked.
        activity.findViewById(R.id.chat_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mensajes(tripId).size());
    }

    @Test
    public void openingTheChatClearsTheTripsChatNotification() throws Exception {
        long tripId = confirmedTrip("sole@example.com");
        final String tag = Long.toString(tripId);
        final TangoFcmListenerService service = PushTest.service();
        // A push carrying the chat flag, with the trip id as its notification tag, is delivered to
        // the app's messaging service.
        PushTest.deliver(() -> service.onMessageReceived(PushTest.message(Collections.singletonMap("chat", "1"),
                new RemoteMessage.Notification("Nuevo mensaje", "Llegué", "taximap", null, tag, null))));

        final ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification is looked up by the trip id, used both as the tag and as the numeric
        // id.
        Notification posted = notifications.getNotification(tag, (int) tripId);
        assertNotNull(posted);
        // Tapping the notification would open the screen with the chat extra set.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertTrue(opens.getBooleanExtra("chat", false));

        // The trip screen started with the chat extra, as HomeFragment passes it on.
        OnTripActivity activity = open(OnTripActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OnTripActivity.class).putExtra("chat", true));
        // Opening the chat clears the notification. The visible fragment tagged chat shows the
        // chat was opened straight away.
        waitFor(() -> notifications.getNotification(tag, (int) tripId) == null);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("chat").isVisible());
    }
}
