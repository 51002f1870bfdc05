/*
 * Drives TaxiSelectionActivity against the test backend after tripRequested has stored a trip as
 * the session's current one. What the user sees is read through rows, which takes the first
 * visible text of each list row. The tests cover the nearby list and its driver images, the
 * favourites list, and registering a wait through EsperaTaxiActivity along with the countdown it
 * starts. They also cover two list requests racing, a recycled row's countdown, and an interested
 * taxi still listed when the wait ends. The screens load asynchronously, so the steps wait on
 * something visible before asserting.
 */
package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import ar.com.zalmeza.tangotaxips.events.StartTimerEvent;
import ar.com.zalmeza.tangotaxips.model.TaxiCercanoDto;
import ar.com.zalmeza.tangotaxips.model.TaxisCercanosYFueraRangoDto;
import ar.com.zalmeza.tangotaxips.model.TipoTaxi;
import ar.com.zalmeza.tangotaxips.model.Trip;
import ar.com.zalmeza.tangotaxips.model.ViajeEnEspera;

/** The taxi selection for a trip just requested: nearby taxis, favourites, waiting for taxis. */
public class TaxiSelectionTest extends TripScreens {

    @Test
    public void listsNearbyTaxisNearestFirstThenHowManyAreOutOfRange() throws Exception {
        // From LAT, LNG the seeded taxis 1 to 4 fall within range and 5 and 6 beyond it, which
        // gives four named rows and a count of two.
        tripRequested(LAT, LNG);
        TaxiSelectionActivity a = selection().get();
        assertEquals(Arrays.asList("Taxis cercanos", "Juan Pérez", "María Gómez", "Carlos Fernández",
                "Lucía Martínez", "Hay 2 taxis más fuera del área."), rows(a));
        final RecyclerView list = a.findViewById(R.id.taxi_list);
        // Row 0 is the header, so child 1 is Juan Pérez's row; each poll of showsServerImage moves
        // Picasso's clock 250 ms until the 16-pixel server image is set.
        waitFor(() -> showsServerImage(list.getChildAt(1).findViewById(R.id.driver_image)));
    }

    @Test
    public void favouritesListsThePassengersFavouriteDrivers() throws Exception {
        tripRequested(LAT, LNG);
        // Taxi 3's driver is made a favourite, so the favourites list should hold just that one
        // driver.
        http("POST", "/favoritos/", "{\"conductor\":{\"id\":3},\"nombre\":\"Carlos\"}");
        final TaxiSelectionActivity a = selection().get();
        a.findViewById(R.id.taxi_selection_favoritos).performClick();
        // The favourites answer arrives after the click, so the header changing shows that the new
        // list has come.
        waitFor(() -> rows(a).get(0).equals("Taxis favoritos"));
        assertEquals(Arrays.asList("Taxis favoritos", "Carlos Fernández"), rows(a));
    }

    @Test
    public void waitingForTaxisRegistersTheWaitAndStartsTheCountdown() throws Exception {
        Trip trip = tripRequested(LAT, LNG);
        ActivityController<TaxiSelectionActivity> selection = selection();
        final TaxiSelectionActivity a = selection.get();
        a.findViewById(R.id.taxi_esperar_taxis).performClick();
        // The wait screen is opened from this intent, and the selection is stopped so that it sits
        // in the background behind it.
        Intent esperar = shadowOf(a).getNextStartedActivity();
        selection.pause().stop();

        final EsperaTaxiActivity espera = open(EsperaTaxiActivity.class, esperar);
        // A time listed before the checked one is chosen as well as one after it.
        espera.findViewById(R.id.vee_45).performClick();
        espera.findViewById(R.id.vee_30).performClick();
        // Accepting sends the wait to the server and the screen finishes once it is done; the
        // saved list holds the ids of the four taxis in range.
        espera.findViewById(R.id.tiempo_espera_aceptar).performClick();
        waitFor(espera::isFinishing);
        JsonObject enEspera = new Gson().fromJson(http("GET", "/trip/buscarViajeEnEspera/" + trip.getId(), null), JsonObject.class);
        assertEquals("1,2,3,4", enEspera.get("listaTaxisCercanos").getAsString());

        // Back in front, the selection shows the countdown; a reading of 29 or 30 minutes shows
        // that the 30 option, clicked last, is the one kept.
        selection.restart().resume();
        // The timer's thread sets the text; the lists' answers show the countdown.
        waitFor(() -> text(a, R.id.taxi_esperar_taxis_timer).matches("(29|30):\\d\\d")
                && a.findViewById(R.id.taxi_esperar_taxis_timer_layout).getVisibility() == View.VISIBLE);
        // While waiting, the button is hidden and the interested list, empty so far, comes above
        // the nearby one.
        assertEquals(View.GONE, a.findViewById(R.id.taxi_esperar_taxis).getVisibility());
        assertEquals(Arrays.asList("Taxis interesados", "Ningún taxi se interesó en su viaje todavía.",
                "Taxis cercanos", "Juan Pérez"), rows(a).subList(0, 4));
    }

    @Test
    public void switchingListsWhileOneLoadsShowsTheLastChosen() throws Exception {
        tripRequested(LAT, LNG);
        http("POST", "/favoritos/", "{\"conductor\":{\"id\":3},\"nombre\":\"Carlos\"}");
        final TaxiSelectionActivity a = selection().get();
        final RecyclerView list = a.findViewById(R.id.taxi_list);
        // Each list load sets a new adapter, so comparing against this one shows when a new list
        // was set.
        final RecyclerView.Adapter before = list.getAdapter();
        a.findViewById(R.id.taxi_selection_favoritos).performClick();
        a.findViewById(R.id.taxi_selection_todos).performClick();
        // Favourites is asked for and then at once the nearby list; once no progress dialog is
        // left, the nearby list must be the one shown, whichever answer came last.
        waitFor(() -> list.getAdapter() != before && a.getSupportFragmentManager().findFragmentByTag("progress_dialog") == null);
        assertEquals(Arrays.asList("Taxis cercanos", "Juan Pérez"), rows(a).subList(0, 2));
    }

    @Test
    public void aRowBoundAgainCountsDownOnlyItsNewTaxi() throws Exception {
        tripRequested(LAT, LNG);
        long now = System.currentTimeMillis();
        // Taxi 2's wait ends 1.5 s from now in item 0 and 5 s from now in item 1.
        TaxiAdapter adapter = new TaxiAdapter(null, Arrays.<Object>asList(interesado(now + 1500), interesado(now + 5000)),
                new HashMap<TipoTaxi, TaxisCercanosYFueraRangoDto>(), null);
        TaxiAdapter.ViewHolder row = adapter.onCreateViewHolder((ViewGroup) selection().get().findViewById(R.id.taxi_list),
                TaxiAdapter.TYPE_TAXI_INTERESADO);
        // Binding one holder to both positions does what recycling does: the second bind has to
        // replace the first taxi's countdown.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // The first taxi's wait ends meanwhile; the row goes on with the second's.
        Thread.sleep(2500);
        // The condition is already true; the call is made only for what waitFor does around its
        // check.
        waitFor(() -> true);
        String shown = row.tiempoRestanteInteresado.getText().toString();
        Thread.sleep(1100);
        waitFor(() -> true);
        // At 2.5 s the first wait is over, so text still changing 1.1 s later shows that the row
        // counts down the second taxi's wait.
        assertNotEquals(shown, row.tiempoRestanteInteresado.getText().toString());
        // The second wait ends too, while the test runs.
        Thread.sleep(1500);
        // 2.5 + 1.1 + 1.5 = 5.1 s, which is past the 5 s end of the second wait.
        waitFor(() -> true);
    }

    /** Taxi 2's row, interested until the time given. */
    static TaxiCercanoDto interesado(long finEspera) {
        // Instant.toString gives the ISO-8601 UTC form, so 1500 ms after the epoch becomes
        // 1970-01-01T00:00:01.500Z, the string Gson reads into finEspera.
        return new Gson().fromJson("{\"tipoTaxi\":\"INTERESADO\",\"finEspera\":\"" + Instant.ofEpochMilli(finEspera)
                + "\",\"taxi\":{\"id\":2,\"latitude\":-34.609,\"longitude\":-58.386,"
                + "\"conductor\":{\"nombre\":\"María\",\"apellido\":\"Gómez\"},\"vehiculo\":{}}}", TaxiCercanoDto.class);
    }

    @Test
    public void anInterestedTaxiStillListedWhenTheWaitEndsOpensItsCard() throws Exception {
        long id = tripRequested(LAT, LNG).getId();
        // The wait is registered on the server for the four taxis in range, and taxi 2 then shows
        // interest through the stub.
        http("GET", "/trip/registrarEspera/0/15/" + id + "/1,2,3,4/false", null);
        http("POST", "/stub/trip/" + id + "/interes/2", null);
        final TaxiSelectionActivity a = selection().get();
        final RecyclerView.Adapter before = ((RecyclerView) a.findViewById(R.id.taxi_list)).getAdapter();
        // The wait ends in a moment as the app hears of it; on the server it ends once the lists came.
        ViajeEnEspera espera = new Gson().fromJson(http("GET", "/trip/buscarViajeEnEspera/" + id, null), ViajeEnEspera.class);
        espera.esperaHasta = new Date(System.currentTimeMillis() + 1500);
        // Posting the event with the shortened end makes the screen run a 1.5 s countdown.
        EventBus.getDefault().post(new StartTimerEvent(espera));
        // A new adapter shows that the lists were loaded again when the countdown ended.
        waitFor(() -> ((RecyclerView) a.findViewById(R.id.taxi_list)).getAdapter() != before);
        http("GET", "/trip/registrarEspera/0/0/" + id + "/1,2,3,4/false", null);
        waitFor(() -> a.findViewById(R.id.taxi_esperar_taxis).getVisibility() == View.VISIBLE);
        // With the wait over, taxi 2 is still listed, in the row just below the header.
        assertEquals("María Gómez", rows(a).get(1));
        Intent card = tapRow(a, "María Gómez");
        // The card opened from that row is told that its taxi is an interested one.
        assertTrue(card.getBooleanExtra(TaxiSelectionFragment.ES_UN_INTERESADO, false));
    }
}
