/*
 * Covers OnTripActivity's edge rules, built on OnTripTest's helpers. These are a failed poll, a
 * driver's cancellation, the unread-message badge, recreation with the chat open, polling across
 * stop and start, a poll that lands before the map exists, and cancel or share refused by the
 * server. Each test starts from confirmedTrip, then changes the backend through its stub endpoints
 * or reset(). It advances polls with poll() on the main looper's clock and waits for the screen to
 * react. Private state, such as the fragment's poll Handler, is read by reflection.
 */
package ar.com.zalmeza.tangotaxips;

import static ar.com.zalmeza.tangotaxips.OnTripTest.confirmedTrip;
import static ar.com.zalmeza.tangotaxips.OnTripTest.dialog;
import static ar.com.zalmeza.tangotaxips.OnTripTest.message;
import static ar.com.zalmeza.tangotaxips.OnTripTest.poll;
import static ar.com.zalmeza.tangotaxips.OnTripTest.started;
import static ar.com.zalmeza.tangotaxips.OnTripTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.maps.SupportMapFragment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.Trip;
import backend.Backend;

public class OnTripRulesTest extends AppTest {

    /**
     * Presses OK on the latest dialog, then idles the main looper so the click's follow-up, such
     * as starting the next screen, has run before the test checks it.
     */
    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failedPollShowsTheErrorAndGoesHome() throws Exception {
        confirmedTrip("lola@example.com");
        final OnTripActivity activity = open(OnTripActivity.class, null);
        // After reset the backend no longer has the trip, so the next poll fails.
        Backend.start().reset();

        poll();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.trip_error), message(dialog()));
        ok();
        Intent home = started(activity, HomeActivity.class);
        // Masks out all other flags and requires both of these, so Home opens as a fresh task with
        // the trip screens cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                home.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void driversCancellationIsToldThenOpensTheTripDetail() throws Exception {
        long tripId = confirmedTrip("mara@example.com");
        final OnTripActivity activity = open(OnTripActivity.class, null);
        // The stub cancels as driver 3 with a reason, and the next poll picks up the change.
        http("POST", "/stub/trip/" + tripId + "/cancelar/3", "Se rompió el auto");

        poll();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.trip_cancelado_msg), message(dialog()));
        // The dialog cannot be dismissed with back, so the user must press OK, which leads on to
        // the trip detail.
        assertFalse(shadowOf(dialog()).isCancelable());
        ok();
        // The default of 0 makes a missing tripId extra fail.
        assertEquals(tripId, started(activity, TripActivity.class).getLongExtra("tripId", 0));
    }

    @Test
    public void unreadMessagesBadgeFollowsTheServer() throws Exception {
        long tripId = confirmedTrip("nora@example.com");
        final OnTripActivity activity = open(OnTripActivity.class, null);
        final View badge = activity.findViewById(R.id.chat_count);
        // The badge is hidden while there are no unread messages.
        assertEquals(View.GONE, badge.getVisibility());

        http("POST", "/stub/trip/" + tripId + "/mensaje", "Estoy en la puerta");
        http("POST", "/stub/trip/" + tripId + "/mensaje", "Auto blanco");
        poll();
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", text(activity, R.id.chat_count));

        // Read in the chat: the next poll has the open chat mark them, the one after hides the badge.
        activity.findViewById(R.id.chat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits until the open chat lists both messages, because marking them read only follows
        // once the chat holds them.
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.chat_list)).getAdapter().getItemCount() == 2);
        poll();
        // The messages count as read once the backend's copy of each one carries a "leido" field.
        waitFor(() -> ChatTest.mensajes(tripId).get(0).getAsJsonObject().has("leido")
                && ChatTest.mensajes(tripId).get(1).getAsJsonObject().has("leido"));
        poll();
        waitFor(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void recreatedWithTheChatOpenTheScreenKeepsOneMapAndOneChat() throws Exception {
        confirmedTrip("rosa@example.com");
        ActivityController<OnTripActivity> screen = screen(OnTripActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OnTripActivity.class).putExtra("chat", true));
        // Recreation restores the fragments from saved state. The counts below check that the
        // activity does not add a second map or chat on top of the restored ones.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fragments = screen.get().getSupportFragmentManager();
        int maps = 0, chats = 0;
        for (Fragment f : fragments.getFragments()) {
            maps += f instanceof SupportMapFragment ? 1 : 0;
            chats += f instanceof ChatFragment ? 1 : 0;
        }
        assertEquals(1, maps);
        assertEquals(1, chats);

        // the chat button closes the restored chat
        screen.get().findViewById(R.id.chat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking hides the restored chat fragment, found by its "chat" tag, rather than adding a
        // new one.
        assertTrue(fragments.findFragmentByTag("chat").isHidden());
    }

    @Test
    public void stoppedTheScreenKeepsNoPollWaitingAndStartedPollsAgain() throws Exception {
        confirmedTrip("sara@example.com");
        ActivityController<OnTripActivity> screen = screen(OnTripActivity.class, null);
        // handler is private to OnTripFragment, whose instance sits in R.id.container; reflection
        // reads the Handler that schedules the polls.
        Field handler = OnTripFragment.class.getDeclaredField("handler");
        handler.setAccessible(true);
        Handler polls = (Handler) handler.get(screen.get().getSupportFragmentManager().findFragmentById(R.id.container));

        screen.pause().stop();
        // a posted runnable waits in the handler as a message of what 0
        assertFalse(polls.hasMessages(0));
        // Polling must resume on start; a poll after the restart has to bring the confirmed status
        // back onto the screen.
        screen.restart().start().resume();
        poll();
        waitFor(() -> text(screen.get(), R.id.trip_status_collapsed).equals(screen.get().getString(R.string.trip_confirmado)));
    }

    @Test
    public void aPollBeforeTheMapIsReadyIsKeptAndTheTaxiDrawnOnceItIs() throws Exception {
        confirmedTrip("tina@example.com");
        // Kept so the wait below can see, by identity, that a poll replaced the session's trip.
        Trip antes = Session.instance().getCurrentTrip();
        // started, but not yet on the window where the map loads
        ActivityController<OnTripActivity> screen = Robolectric.buildActivity(OnTripActivity.class).create().start();
        poll();
        // The poll ran and stored a new Trip object even though the screen has not reached the
        // point where the map loads.
        waitFor(() -> Session.instance().getCurrentTrip() != antes);

        screen.postCreate(null).resume().visible();
        poll();
        // The taxi distance only fills in once the map is ready and the taxi is drawn.
        waitFor(() -> !text(screen.get(), R.id.taxi_distance).isEmpty());
        // The controller was built step by step, so it is taken through destroy by hand at the
        // end.
        screen.pause().stop().destroy();
    }

    @Test
    public void cancelRefusedByTheServerShowsItsReplyAndStays() throws Exception {
        long tripId = confirmedTrip("olga@example.com");
        // The driver ended the trip before the passenger's cancellation arrived.
        http("POST", "/stub/trip/" + tripId + "/terminar", null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CancelTripActivity.class).putExtra("tripId", tripId);
        // Opening CancelTripActivity sends the cancellation. The server refuses it because the
        // trip has already ended.
        final CancelTripActivity cancelling = open(CancelTripActivity.class, intent);
        waitFor(cancelling::isFinishing);
        // The toast shows the server's own reply text, and no next screen is started.
        assertEquals("No existe un viaje abierto del pasajero", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cancelling).getNextStartedActivity());
    }

    @Test
    public void shareRefusedByTheServerShowsItsReply() throws Exception {
        long tripId = confirmedTrip("pia@example.com");
        final OnTripActivity activity = open(OnTripActivity.class, null);
        // With the trip gone from the backend, the share request gets an error reply that names
        // the trip id.
        Backend.start().reset();

        activity.findViewById(R.id.on_trip_share).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("No existe el viaje " + tripId, message(dialog()));
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
