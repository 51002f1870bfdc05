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
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

public class OnTripRulesTest extends AppTest {

    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failedPollShowsTheErrorAndGoesHome() throws Exception {
        confirmedTrip("lola@example.com");
        final OnTripActivity activity = open(OnTripActivity.class, null);
        Backend.start().reset();

        poll();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.trip_error), message(dialog()));
        ok();
        Intent home = started(activity, HomeActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                home.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void driversCancellationIsToldThenOpensTheTripDetail() throws Exception {
        long tripId = confirmedTrip("mara@example.com");
        final OnTripActivity activity = open(OnTripActivity.class, null);
        http("POST", "/stub/trip/" + tripId + "/cancelar/3", "Se rompió el auto");

        poll();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.trip_cancelado_msg), message(dialog()));
        assertFalse(shadowOf(dialog()).isCancelable());
        ok();
        assertEquals(tripId, started(activity, TripActivity.class).getLongExtra("tripId", 0));
    }

    @Test
    public void unreadMessagesBadgeFollowsTheServer() throws Exception {
        long tripId = confirmedTrip("nora@example.com");
        final OnTripActivity activity = open(OnTripActivity.class, null);
        final View badge = activity.findViewById(R.id.chat_count);
        assertEquals(View.GONE, badge.getVisibility());

        http("POST", "/stub/trip/" + tripId + "/mensaje", "Estoy en la puerta");
        http("POST", "/stub/trip/" + tripId + "/mensaje", "Auto blanco");
        poll();
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", text(activity, R.id.chat_count));

        // Read in the chat: the next poll has the open chat mark them, the one after hides the badge.
        activity.findViewById(R.id.chat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.chat_list)).getAdapter().getItemCount() == 2);
        poll();
        waitFor(() -> ChatTest.mensajes(tripId).get(0).getAsJsonObject().has("leido")
                && ChatTest.mensajes(tripId).get(1).getAsJsonObject().has("leido"));
        poll();
        waitFor(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void cancelRefusedByTheServerShowsItsReplyAndStays() throws Exception {
        long tripId = confirmedTrip("olga@example.com");
        // The driver ended the trip before the passenger's cancellation arrived.
        http("POST", "/stub/trip/" + tripId + "/terminar", null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CancelTripActivity.class).putExtra("tripId", tripId);
        final CancelTripActivity cancelling = open(CancelTripActivity.class, intent);
        waitFor(cancelling::isFinishing);
        assertEquals("No existe un viaje abierto del pasajero", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cancelling).getNextStartedActivity());
    }

    @Test
    public void shareRefusedByTheServerShowsItsReply() throws Exception {
        long tripId = confirmedTrip("pia@example.com");
        final OnTripActivity activity = open(OnTripActivity.class, null);
        Backend.start().reset();

        activity.findViewById(R.id.on_trip_share).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("No existe el viaje " + tripId, message(dialog()));
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
