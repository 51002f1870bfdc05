package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import ar.com.zalmeza.tangotaxips.model.Trip;

/** The taxi selection for a trip just requested: nearby taxis, favourites, waiting for taxis. */
public class TaxiSelectionTest extends TripScreens {

    @Test
    public void listsNearbyTaxisNearestFirstThenHowManyAreOutOfRange() throws Exception {
        tripRequested(LAT, LNG);
        TaxiSelectionActivity a = selection().get();
        assertEquals(Arrays.asList("Taxis cercanos", "Juan Pérez", "María Gómez", "Carlos Fernández",
                "Lucía Martínez", "Hay 2 taxis más fuera del área."), rows(a));
        final RecyclerView list = a.findViewById(R.id.taxi_list);
        waitFor(() -> showsServerImage(list.getChildAt(1).findViewById(R.id.driver_image)));
    }

    @Test
    public void favouritesListsThePassengersFavouriteDrivers() throws Exception {
        tripRequested(LAT, LNG);
        http("POST", "/favoritos/", "{\"conductor\":{\"id\":3},\"nombre\":\"Carlos\"}");
        final TaxiSelectionActivity a = selection().get();
        a.findViewById(R.id.taxi_selection_favoritos).performClick();
        waitFor(() -> rows(a).get(0).equals("Taxis favoritos"));
        assertEquals(Arrays.asList("Taxis favoritos", "Carlos Fernández"), rows(a));
    }

    @Test
    public void waitingForTaxisRegistersTheWaitAndStartsTheCountdown() throws Exception {
        Trip trip = tripRequested(LAT, LNG);
        ActivityController<TaxiSelectionActivity> selection = selection();
        final TaxiSelectionActivity a = selection.get();
        a.findViewById(R.id.taxi_esperar_taxis).performClick();
        Intent esperar = shadowOf(a).getNextStartedActivity();
        selection.pause().stop();

        final EsperaTaxiActivity espera = open(EsperaTaxiActivity.class, esperar);
        espera.findViewById(R.id.vee_30).performClick();
        espera.findViewById(R.id.tiempo_espera_aceptar).performClick();
        waitFor(espera::isFinishing);
        JsonObject enEspera = new Gson().fromJson(http("GET", "/trip/buscarViajeEnEspera/" + trip.getId(), null), JsonObject.class);
        assertEquals("1,2,3,4", enEspera.get("listaTaxisCercanos").getAsString());

        selection.restart().resume();
        // The timer's thread sets the text; the lists' answers show the countdown.
        waitFor(() -> text(a, R.id.taxi_esperar_taxis_timer).matches("(29|30):\\d\\d")
                && a.findViewById(R.id.taxi_esperar_taxis_timer_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.taxi_esperar_taxis).getVisibility());
        assertEquals(Arrays.asList("Taxis interesados", "Ningún taxi se interesó en su viaje todavía.",
                "Taxis cercanos", "Juan Pérez"), rows(a).subList(0, 4));
    }
}
