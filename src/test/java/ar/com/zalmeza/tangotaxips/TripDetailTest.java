/*
 * Checks the trip detail screen, reached the way a user reaches it: the trip history is opened and
 * its first row tapped (detalle). Trips are first made finished through TripListTest.terminado.
 * The tests then rate a trip with the worst face and a reason, remove the driver from favourites
 * after confirming the dialog, and see that removal fail with the backend stopped. Results are
 * checked both on screen and on the server, through trip and the favourites endpoint.
 */
package ar.com.zalmeza.tangotaxips;

import static ar.com.zalmeza.tangotaxips.TripListTest.terminado;
import static ar.com.zalmeza.tangotaxips.TripListTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

public class TripDetailTest extends AppTest {

    @Test
    public void theWorstFaceAsksForAReasonAndTheRatingIsSaved() throws Exception {
        // Taxi 1's driver is Juan Pérez, and the reason spinner stays hidden until a face that
        // needs a reason is picked.
        long viaje = terminado(signedIn("ana@example.com"), 1);
        TripActivity activity = detalle();
        assertEquals("Juan Pérez", text(activity, R.id.trip_driver_nombre));
        Spinner motivo = activity.findViewById(R.id.calif_motivo);
        assertEquals(View.GONE, motivo.getVisibility());

        // calif_0, the worst face, is the one that shows the reason spinner; the server stores it
        // as -3.
        activity.findViewById(R.id.calif_0).performClick();
        assertEquals(View.VISIBLE, motivo.getVisibility());
        // The reasons load asynchronously, and selecting before the adapter is set would leave no
        // item to pick.
        waitFor(() -> motivo.getAdapter() != null);
        motivo.setSelection(1);
        activity.findViewById(R.id.trip_calificacion_guardar).performClick();

        waitFor(() -> activity.findViewById(R.id.trip_calificacion_ok).getVisibility() == View.VISIBLE);
        assertEquals("Mal trato", text(activity, R.id.calif_ok_motivo));
        JsonObject calificacion = trip(viaje).getAsJsonObject("calificacionTrip");
        assertEquals(-3, calificacion.get("calificacion").getAsInt());
        assertEquals("Mal trato", calificacion.getAsJsonObject("motivo").get("nombre").getAsString());
    }

    @Test
    public void theDriverIsRemovedFromFavourites() throws Exception {
        long pasajero = signedIn("ana@example.com");
        long viaje = terminado(pasajero, 1);
        // A favourite for driver 1 makes the button read ya_es_favorito, and tapping it then asks
        // to remove the driver.
        http("POST", "/favoritos", "{\"conductor\":{\"id\":1},\"nombre\":\"Juancito\"}");
        TripActivity activity = detalle();
        assertEquals(activity.getString(R.string.ya_es_favorito), text(activity, R.id.trip_add_fav));

        activity.findViewById(R.id.trip_add_fav).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> text(activity, R.id.trip_add_fav).equals(activity.getString(R.string.conductor_favorito)));
        // The passenger has no favourites left, and the trip no longer carries a favorito field.
        assertEquals("[]", http("GET", "/favoritos/listByPasajeroID/" + pasajero, null));
        assertEquals(false, trip(viaje).has("favorito"));
    }

    @Test
    public void aFailedRemovalIsToldAndTheDriverStaysFavourite() throws Exception {
        long pasajero = signedIn("ana@example.com");
        http("POST", "/trip/calificarTripPasajero", "{\"idTrip\":" + terminado(pasajero, 1) + ",\"calificacion\":1}");
        http("POST", "/favoritos", "{\"conductor\":{\"id\":1},\"nombre\":\"Juancito\"}");
        TripActivity activity = detalle();
        // The backend is stopped after the detail has loaded, so the removal request cannot reach
        // it.
        Backend.stop();

        activity.findViewById(R.id.trip_add_fav).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: "));
        // The failure leaves the button unchanged, with the driver still a favourite.
        assertEquals(activity.getString(R.string.ya_es_favorito), text(activity, R.id.trip_add_fav));
    }

    /** The trip history, its first row tapped, and the trip detail it opens, loaded. */
    static TripActivity detalle() throws Exception {
        TripListActivity lista = Robolectric.buildActivity(TripListActivity.class).setup().get();
        RecyclerView list = lista.findViewById(R.id.trip_list);
        // Waits until the first row has been bound with an address, not merely created.
        waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.item_address) != null);
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(lista).getNextStartedActivity();
        // The tap has to open TripActivity, and its intent is then used to build that activity.
        assertEquals(TripActivity.class.getName(), intent.getComponent().getClassName());
        TripActivity activity = Robolectric.buildActivity(TripActivity.class, intent).setup().get();
        // A filled-in date shows that the trip's details have arrived.
        waitFor(() -> !text(activity, R.id.trip_fecha).isEmpty());
        return activity;
    }

    static JsonObject trip(long id) throws Exception {
        return new Gson().fromJson(http("GET", "/trip/" + id, null), JsonObject.class);
    }
}
