/*
 * Checks how the selection, card and waiting screens react when the server is slow or stopped,
 * refuses a step, or has no taxi near the trip. Tests request a trip through TripScreens. Some
 * then change the trip on the server, through elegirTaxi or a stub call, after the screen has
 * loaded it. Each test then drives the screen and reads the dialog, the toast or the next started
 * activity.
 */
package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.Taxi;
import backend.Backend;

/** What the selection, card and waiting screens show when the server or the area says no. */
public class TaxiSelectionErrorsTest extends TripScreens {

    @Test
    public void noTaxiInRangeShowsTheEmptyMessageAndOffersToWait() throws Exception {
        // This point has no taxi in range, unlike LAT, LNG, where the list has rows.
        tripRequested(-32.9468, -60.6393);
        TaxiSelectionActivity a = selection().get();
        assertEquals("No hay taxis disponibles cerca.", text(a, R.id.taxi_empty));
        // With no rows the list is hidden, but the button to wait for taxis stays visible.
        assertEquals(View.GONE, a.findViewById(R.id.taxi_list).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.taxi_esperar_taxis).getVisibility());
    }

    @Test
    public void aSlowServerLeavesTheScreenFreeUntilTheListsCome() throws Exception {
        tripRequested(LAT, LNG);
        long start = System.currentTimeMillis();
        final TaxiSelectionActivity a;
        // The server answers no call while this holds it.
        synchronized (Backend.start()) {
            a = screen(TaxiSelectionActivity.class, null).get();
        }
        // Opening the screen while the server was held must take well under five seconds, so the
        // screen cannot have waited for its lists.
        assertTrue(System.currentTimeMillis() - start < 5000);
        waitFor(() -> rows(a).size() > 0);
        // Rows arrive once the lock is released, and row 1 holds the first driver's name.
        assertEquals("Juan Pérez", rows(a).get(1));
    }

    @Test
    public void askingForATaxiWhenTheTripAlreadyHasOneShowsTheServersRefusal() throws Exception {
        long id = tripRequested(LAT, LNG).getId();
        final TaxiInfoActivity a = open(TaxiInfoActivity.class, tapRow(selection().get(), "Juan Pérez"));
        waitFor(() -> text(a, R.id.info_nombre).equals("Juan Pérez"));
        // Taxi 2 is chosen on the server after the card has opened, so the card's own request
        // finds the trip no longer waiting.
        http("POST", "/trip/elegirTaxi/" + id + "/2", null);
        a.findViewById(R.id.info_pedir_layout).performClick();
        dialog(true);
        waitFor(() -> "El viaje no está esperando un taxi".equals(dialog(false)));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void aTaxiTheServerDoesNotKnowShowsAnErrorThenClosesTheCard() throws Exception {
        tripRequested(LAT, LNG);
        // The server has no taxi 99, so loading the card's info fails.
        Session.instance().getCurrentTrip().setTaxi(new Gson().fromJson("{\"id\":99}", Taxi.class));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaxiInfoActivity.class)
                .putExtra(TaxiSelectionFragment.ES_UN_INTERESADO, false);
        final TaxiInfoActivity a = open(TaxiInfoActivity.class, intent);
        waitFor(() -> "No se pudo cargar la información del taxi.".equals(dialog(false)));
        dialog(true);
        // Closing the error dialog also finishes the card.
        assertTrue(a.isFinishing());
    }

    @Test
    public void aWaitTheServerRefusesShowsAnErrorAndRegistersNone() throws Exception {
        long id = tripRequested(LAT, LNG).getId();
        TaxiSelectionActivity selection = selection().get();
        selection.findViewById(R.id.taxi_esperar_taxis).performClick();
        Intent esperar = shadowOf(selection).getNextStartedActivity();
        // The trip gets a taxi before the wait screen opens, so the server refuses to register the
        // wait.
        http("POST", "/trip/elegirTaxi/" + id + "/2", null);
        final EsperaTaxiActivity a = open(EsperaTaxiActivity.class, esperar);
        a.findViewById(R.id.tiempo_espera_aceptar).performClick();
        waitFor(a::isFinishing);
        assertEquals("Error.", ShadowToast.getTextOfLatestToast());
        // An empty answer shows that no wait was stored for the trip.
        assertEquals("", http("GET", "/trip/buscarViajeEnEspera/" + id, null));
    }

    @Test
    public void theDriverCancellingWhileAwaitedGoesHome() throws Exception {
        long id = tripRequested(LAT, LNG).getId();
        // Taxi 1 is chosen for the trip, which puts it in the state where the passenger waits for
        // that taxi's confirmation.
        http("POST", "/trip/elegirTaxi/" + id + "/1", null);
        final WaitingConfirmationActivity a = open(WaitingConfirmationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WaitingConfirmationActivity.class));
        http("POST", "/stub/trip/" + id + "/cancelar", null);
        // WaitingConfirmationTest.poll drives the screen until it has started another activity,
        // and the driver's cancel sends it to HomeActivity.
        WaitingConfirmationTest.poll(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
