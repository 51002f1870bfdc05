/*
 * Checks the driver's card that opens from the selection list. It covers the figures the card
 * shows, asking for the shown taxi, accepting or declining a taxi that showed interest, and the
 * connection error while the server is stopped. Each test requests a trip through TripScreens,
 * taps a row, opens the intent the tap started, and waits for the driver's name before it acts.
 * The effects are read back from the server's trip, whose estado and taxi id show what the card's
 * buttons did.
 */
package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.Test;

import ar.com.zalmeza.tangotaxips.model.Session;
import backend.Backend;

/** The driver's card, opened by a tap on a row of the selection list. */
public class TaxiInfoTest extends TripScreens {

    /** The card of the row's taxi once the server's info has come. */
    TaxiInfoActivity info(String row, String nombre) throws Exception {
        // tapRow gives the intent that tapping the row would start, and open runs the card with it
        // as the list would.
        Intent intent = tapRow(selection().get(), row);
        final TaxiInfoActivity a = open(TaxiInfoActivity.class, intent);
        // The name arrives with the server's info, so the card is used only once it matches the
        // row that was tapped.
        waitFor(() -> text(a, R.id.info_nombre).equals(nombre));
        return a;
    }

    static JsonObject trip(long id) throws Exception {
        return new Gson().fromJson(http("GET", "/trip/" + id, null), JsonObject.class);
    }

    /** A trip waiting for taxis that taxi 2 shows interest in; answers the interested row's card. */
    TaxiInfoActivity interestedInfo(long tripId) throws Exception {
        http("GET", "/trip/registrarEspera/0/15/" + tripId + "/1,2,3,4/false", null);
        // The trip is put into a wait first, and only then does the stub record taxi 2's interest.
        http("POST", "/stub/trip/" + tripId + "/interes/2", null);
        TaxiInfoActivity a = info("María Gómez", "María Gómez");
        // An interested taxi's card is opened with ES_UN_INTERESADO set to true and hides the
        // ask-for-this-taxi button. The passenger accepts or declines instead.
        assertTrue(a.getIntent().getBooleanExtra(TaxiSelectionFragment.ES_UN_INTERESADO, false));
        assertEquals(View.GONE, a.findViewById(R.id.info_pedir_layout).getVisibility());
        return a;
    }

    @Test
    public void showsTheDriversCard() throws Exception {
        tripRequested(LAT, LNG);
        final TaxiInfoActivity a = info("Juan Pérez", "Juan Pérez");
        // A regular row's intent carries false. The default here is true, so a missing extra would
        // fail the test.
        assertFalse(a.getIntent().getBooleanExtra(TaxiSelectionFragment.ES_UN_INTERESADO, true));
        // The values are the plate, the car number, the model, the trip count, the reputation
        // percentage and the refusal count, in that order, for the first row's taxi.
        assertEquals(Arrays.asList("AB123CD", "1234", "Chevrolet Prisma", "152", "61%", "2"),
                Arrays.asList(text(a, R.id.info_dominio), text(a, R.id.info_numero), text(a, R.id.info_modelo),
                        text(a, R.id.info_viajes), text(a, R.id.info_reputacion), text(a, R.id.info_cantidad_rechazados)));
        // The photo arrives separately from the text, so the test waits for it on its own.
        waitFor(() -> showsServerImage(a.findViewById(R.id.info_img)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.info_pedir_layout).getVisibility());
    }

    @Test
    public void askingForThisTaxiOpensTheWaitingScreen() throws Exception {
        long id = tripRequested(LAT, LNG).getId();
        final TaxiInfoActivity a = info("Juan Pérez", "Juan Pérez");
        a.findViewById(R.id.info_pedir_layout).performClick();
        assertEquals("¿Pedir este taxi?", dialog(true));
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        // The waiting screen is started for a result, and only after the confirmation dialog.
        assertEquals(WaitingConfirmationActivity.class.getName(),
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // On the server the trip has moved to TAXI_SELECCIONADO with taxi 1, the row that was
        // tapped.
        assertEquals("TAXI_SELECCIONADO", trip(id).get("estado").getAsString());
        assertEquals(1, trip(id).getAsJsonObject("taxi").get("id").getAsLong());
    }

    @Test
    public void askingForTheTaxiOrDroppingTheFavouriteWithTheServerDownShowsTheConnectionError() throws Exception {
        tripRequested(LAT, LNG);
        // Taxi 1's driver is made a favourite first, so the card offers the button that drops it.
        http("POST", "/favoritos/", "{\"conductor\":{\"id\":1},\"nombre\":\"Juan\"}");
        final TaxiInfoActivity a = info("Juan Pérez", "Juan Pérez");
        // The server cannot be reached.
        Backend.stop();
        a.findViewById(R.id.info_pedir_layout).performClick();
        dialog(true);
        // The first dialog is the confirmation; the connection error comes in a second dialog
        // after the call fails.
        waitFor(() -> "No se pudo conectar con el servidor.".equals(dialog(true)));
        a.findViewById(R.id.ya_es_favorito).performClick();
        waitFor(() -> "No se pudo conectar con el servidor.".equals(dialog(false)));
        // Both calls failed, so no screen was started.
        assertNull(shadowOf(a).peekNextStartedActivityForResult());
    }

    @Test
    public void acceptingAnInterestedTaxiStartsTheTrip() throws Exception {
        long id = tripRequested(LAT, LNG).getId();
        final TaxiInfoActivity a = interestedInfo(id);
        a.findViewById(R.id.info_aceptar_viaje_layout).performClick();
        dialog(true);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // Accepting opens the on-trip screen directly rather than for a result. On the server, the
        // trip is confirmed with taxi 2.
        assertEquals(OnTripActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("TAXI_CONFIRMADO", trip(id).get("estado").getAsString());
        assertEquals(2, trip(id).getAsJsonObject("taxi").get("id").getAsLong());
    }

    @Test
    public void decliningAnInterestedTaxiClosesTheCardAndDropsItsInterest() throws Exception {
        long id = tripRequested(LAT, LNG).getId();
        final TaxiInfoActivity a = interestedInfo(id);
        a.findViewById(R.id.info_rechazar_viaje_layout).performClick();
        dialog(true);
        waitFor(a::isFinishing);
        // The interested list for the passenger at the trip's point must now be empty, while the
        // trip is still choosing a taxi.
        String interesados = http("GET", "/taxi/taxisInteresados/" + Session.instance().getUserId() + "/" + LAT + "/" + LNG + "/0/10", null);
        assertEquals(0, new Gson().fromJson(interesados, JsonObject.class).getAsJsonArray("taxisCercanos").size());
        assertEquals("ELIGIENDO_TAXI", trip(id).get("estado").getAsString());
    }
}
