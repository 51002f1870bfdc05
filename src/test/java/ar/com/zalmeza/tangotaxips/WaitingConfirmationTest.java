package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The wait for the chosen driver's answer, polled every OnTripFragment.POLL_INTERVAL. */
public class WaitingConfirmationTest extends TripScreens {

    /** Lets the next poll run and waits for its answer to be acted on. */
    static void poll(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // idleFor moves the main looper's clock one interval ahead and runs what is due by then,
        // so a poll posted with that delay fires; waitFor then waits until the answer has been
        // acted on.
        shadowOf(Looper.getMainLooper()).idleFor(OnTripFragment.POLL_INTERVAL, TimeUnit.MILLISECONDS);
        waitFor(done);
    }

    @Test
    public void theDriverConfirmsAndTheTripScreenOpens() throws Exception {
        long id = tripRequested(LAT, LNG).getId();
        http("POST", "/trip/elegirTaxi/" + id + "/1", null);
        final WaitingConfirmationActivity a = open(WaitingConfirmationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WaitingConfirmationActivity.class));
        // The confirmation is posted only after the screen opened, so a poll, not the screen's
        // first load, is what sees it.
        http("POST", "/stub/trip/" + id + "/confirmar", null);
        // peek leaves the started intent queued, so the assertion below can still take it.
        poll(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(OnTripActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDriverDeclinesAndTheSelectionOffersToWait() throws Exception {
        long id = tripRequested(LAT, LNG).getId();
        ActivityController<TaxiSelectionActivity> selection = selection();
        Intent toInfo = tapRow(selection.get(), "Juan Pérez");
        // The selection goes to the background as it would when the info screen starts; restart,
        // the result and resume bring it back later.
        selection.pause().stop();
        ActivityController<TaxiInfoActivity> info = screen(TaxiInfoActivity.class, toInfo);
        final TaxiInfoActivity infoActivity = info.get();
        waitFor(() -> text(infoActivity, R.id.info_nombre).equals("Juan Pérez"));
        infoActivity.findViewById(R.id.info_pedir_layout).performClick();
        dialog(true);
        waitFor(() -> shadowOf(infoActivity).peekNextStartedActivityForResult() != null);
        // The intent is kept because receiveResult later matches on this same intent to find the
        // request.
        Intent toWaiting = shadowOf(infoActivity).getNextStartedActivityForResult().intent;
        info.pause().stop();

        final WaitingConfirmationActivity waiting = open(WaitingConfirmationActivity.class, toWaiting);
        http("POST", "/stub/trip/" + id + "/rechazar", null);
        poll(waiting::isFinishing);
        // The decline makes the wait screen finish with VIAJE_RECHAZADO_RESULT.
        assertEquals(TaxiSelectionFragment.VIAJE_RECHAZADO_RESULT, shadowOf(waiting).getResultCode());

        // The wait screen's result is delivered to the info screen by hand, and the info screen
        // must finish in turn.
        shadowOf(infoActivity).receiveResult(toWaiting, shadowOf(waiting).getResultCode(), null);
        assertTrue(infoActivity.isFinishing());
        final TaxiSelectionActivity a = selection.get();
        // The current adapter is kept so that the wait below can tell when the list has been
        // rebuilt.
        final RecyclerView.Adapter before = ((RecyclerView) a.findViewById(R.id.taxi_list)).getAdapter();
        // Restart, then the result, then resume follows Android's order, in which onActivityResult
        // comes before onResume.
        selection.restart();
        shadowOf(a).receiveResult(toInfo, shadowOf(infoActivity).getResultCode(), null);
        selection.resume();
        waitFor(() -> ((RecyclerView) a.findViewById(R.id.taxi_list)).getAdapter() != before);
        assertEquals(View.VISIBLE, a.findViewById(R.id.taxi_esperar_taxis).getVisibility());
        // The declined driver is still listed, as the second row.
        assertEquals("Juan Pérez", rows(a).get(1));
    }
}
