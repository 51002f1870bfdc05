/*
 * Exercises the favourite-driver screens against the test server reached through http(). The first
 * test creates a favourite by POST, then lists it, opens it, edits it and removes it. The second
 * adds the driver of a finished trip from the trip detail. Each test signs a passenger in, builds
 * activities with Robolectric and feeds the intent one screen starts into the next one. It checks
 * the outcome both on screen and by reading the passenger's favourites back with favoritos.
 * waitFor bridges each click and its outcome, because loading and saving do not finish within the
 * click.
 */
package ar.com.zalmeza.tangotaxips;

import static ar.com.zalmeza.tangotaxips.TripListTest.terminado;
import static ar.com.zalmeza.tangotaxips.TripListTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FavoritoTest extends AppTest {

    @Test
    public void theListOpensAFavouriteThatIsEditedAndThenRemoved() throws Exception {
        // signedIn answers the passenger's id, which favoritos needs later to read the server's
        // record.
        long pasajero = signedIn("ana@example.com");
        // The favourite is created straight on the server for driver 2, so the list has exactly
        // one row to show.
        http("POST", "/favoritos", "{\"conductor\":{\"id\":2},\"nombre\":\"Mari\",\"comentario\":\"Muy prudente\"}");
        FavoritoListActivity lista = Robolectric.buildActivity(FavoritoListActivity.class).setup().get();
        RecyclerView list = (RecyclerView) lista.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        waitFor(() -> list.getChildCount() == 1);
        // The row shows the driver's full name from the server, not the nickname "Mari" stored in
        // the favourite.
        assertEquals("María Gómez", ((TextView) list.getChildAt(0).findViewById(R.id.fav_list_nombre_conductor)).getText().toString());
        list.getChildAt(0).performClick();
        // The intent this row click started is kept and reused below to open the same favourite
        // twice.
        Intent intent = shadowOf(lista).getNextStartedActivity();

        // edited and saved
        FavoritoActivity activity = Robolectric.buildActivity(FavoritoActivity.class, intent).setup().get();
        EditText nombre = activity.findViewById(R.id.fav_nombre_mostrar);
        // The nickname field fills only after the favourite loads, so the test waits before
        // overwriting it.
        waitFor(() -> nombre.getText().toString().equals("Mari"));
        nombre.setText("Mariana");
        activity.findViewById(R.id.fav_aceptar).performClick();
        // Accepting finishes the screen; only then is the server read back.
        waitFor(activity::isFinishing);
        JsonObject favorito = favoritos(pasajero).get(0).getAsJsonObject();
        assertEquals("Mariana", favorito.get("nombre").getAsString());
        // Only the nickname was edited, so the comment must come back unchanged from the save.
        assertEquals("Muy prudente", favorito.get("comentario").getAsString());

        // opened again and removed
        FavoritoActivity otra = Robolectric.buildActivity(FavoritoActivity.class, intent).setup().get();
        waitFor(() -> text(otra, R.id.fav_nombre_mostrar).equals("Mariana"));
        otra.findViewById(R.id.fav_quitar_favorito).performClick();
        waitFor(otra::isFinishing);
        // Removing deletes the server record, leaving the passenger with no favourites.
        assertEquals(0, favoritos(pasajero).size());
    }

    @Test
    public void aDriverIsAddedFromTheTripDetail() throws Exception {
        long pasajero = signedIn("ana@example.com");
        // A finished trip whose driver is number 3, the id the new favourite must end up pointing
        // to.
        terminado(pasajero, 3);
        TripActivity detalle = TripDetailTest.detalle();
        // Before anything is added, the detail's button offers to make the driver a favourite.
        assertEquals(detalle.getString(R.string.conductor_favorito), text(detalle, R.id.trip_add_fav));
        detalle.findViewById(R.id.trip_add_fav).performClick();

        // The detail starts the favourite screen for a result, which is how it learns to change
        // its button.
        Intent intent = shadowOf(detalle).getNextStartedActivityForResult().intent;
        FavoritoActivity activity = Robolectric.buildActivity(FavoritoActivity.class, intent).setup().get();
        // The driver's name is loaded into the screen before the fields are filled in.
        waitFor(() -> text(activity, R.id.fav_nombre_conductor).equals("Carlos Fernández"));
        ((EditText) activity.findViewById(R.id.fav_nombre_mostrar)).setText("Carlitos");
        ((EditText) activity.findViewById(R.id.fav_recomendacion)).setText("Conoce atajos");
        activity.findViewById(R.id.fav_aceptar).performClick();

        waitFor(activity::isFinishing);
        // RESULT_OK is the answer the detail reacts to below.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JsonObject favorito = favoritos(pasajero).get(0).getAsJsonObject();
        assertEquals("Carlitos", favorito.get("nombre").getAsString());
        assertEquals("Conoce atajos", favorito.get("comentario").getAsString());
        assertEquals(3, favorito.getAsJsonObject("conductor").get("id").getAsLong());

        // Robolectric does not hand the result back by itself; receiveResult delivers it to the
        // detail as Android would.
        shadowOf(detalle).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor(() -> text(detalle, R.id.trip_add_fav).equals(detalle.getString(R.string.ya_es_favorito)));
    }

    /**
     * Reads the passenger's favourites from the server as a JSON array, the source of truth after
     * each save or removal.
     */
    static JsonArray favoritos(long pasajero) throws Exception {
        return new Gson().fromJson(http("GET", "/favoritos/listByPasajeroID/" + pasajero, null), JsonArray.class);
    }
}
