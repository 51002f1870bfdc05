/*
 * Checks the failure paths of the favourite screens, the rating screen and the comment list.
 * Errors show as a dialog, found through HistorialReglasTest's errorShown and mensaje, and the
 * screen stays open with no next screen started. Failures come from removing a favourite on the
 * server, opening with ids the server lacks, stopping the server, or rating a trip the server
 * never had.
 */
package ar.com.zalmeza.tangotaxips;

import static ar.com.zalmeza.tangotaxips.HistorialReglasTest.mensaje;
import static ar.com.zalmeza.tangotaxips.TripListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.Trip;

import backend.Backend;

/** The error paths and branches under favourites, driver comments and the rating screen. */
public class FavoritoReglasTest extends AppTest {

    @Test
    public void aFavouriteTheServerNoLongerHasIsNotSavedAndTheReplyIsShown() throws Exception {
        signedIn("ana@example.com");
        // The favourite is created on the server for the signed-in passenger, and its id opens the
        // edit screen.
        long id = new Gson().fromJson(http("POST", "/favoritos", "{\"conductor\":{\"id\":2},\"nombre\":\"Mari\"}"),
                JsonObject.class).get("id").getAsLong();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FavoritoActivity.class)
                .putExtra(FavoritoActivity.EXTRA_FAVORITO_ID, id);
        FavoritoActivity activity = Robolectric.buildActivity(FavoritoActivity.class, intent).setup().get();
        // Waits for the favourite to load, so the removal below comes after the load.
        waitFor(() -> text(activity, R.id.fav_nombre_mostrar).equals("Mari"));
        // Removed on the server after the screen loaded it, so the screen still holds the
        // favourite.
        http("POST", "/favoritos/eliminar/" + id, null);

        ((EditText) activity.findViewById(R.id.fav_nombre_mostrar)).setText("Mariana");
        activity.findViewById(R.id.fav_aceptar).performClick();
        waitFor(HistorialReglasTest::errorShown);
        // The dialog shows the server's refusal, naming the id.
        assertEquals("No existe el favorito " + id, mensaje());
        // The screen does not close on the error, so the edit is kept.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void afterAFailedLoadSavingOrRemovingDoesNothing() throws Exception {
        signedIn("ana@example.com");
        // The server has no favourite and no driver with id 4242. Both loads fail and show a
        // dialog, which is dismissed before the next screen opens.
        FavoritoActivity editar = pantalla(FavoritoActivity.EXTRA_FAVORITO_ID, 4242L);
        waitFor(HistorialReglasTest::errorShown);
        ShadowDialog.getLatestDialog().dismiss();
        FavoritoActivity agregar = pantalla(FavoritoActivity.EXTRA_CONDUCTOR_ID, 4242L);
        waitFor(HistorialReglasTest::errorShown);
        ShadowDialog.getLatestDialog().dismiss();

        // With nothing loaded, these buttons must do nothing: no new dialog and no finish.
        editar.findViewById(R.id.fav_aceptar).performClick();
        editar.findViewById(R.id.fav_quitar_favorito).performClick();
        agregar.findViewById(R.id.fav_aceptar).performClick();
        // Idling lets anything the clicks posted run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(HistorialReglasTest.errorShown() || editar.isFinishing() || agregar.isFinishing());
    }

    @Test
    public void savingOrRemovingWithTheServerDownShowsTheErrorAndStays() throws Exception {
        signedIn("ana@example.com");
        long id = new Gson().fromJson(http("POST", "/favoritos", "{\"conductor\":{\"id\":2},\"nombre\":\"Mari\"}"),
                JsonObject.class).get("id").getAsLong();
        FavoritoActivity editar = pantalla(FavoritoActivity.EXTRA_FAVORITO_ID, id);
        FavoritoActivity agregar = pantalla(FavoritoActivity.EXTRA_CONDUCTOR_ID, 3L);
        // Both screens must have loaded before the server stops; driver 3 loads in the add screen
        // as Carlos Fernández.
        waitFor(() -> text(editar, R.id.fav_nombre_mostrar).equals("Mari")
                && text(agregar, R.id.fav_nombre_conductor).equals("Carlos Fernández"));
        Backend.stop();

        // Saving, removing and adding each fail on their own, and each dialog is dismissed before
        // the next click.
        for (View boton : new View[] {editar.findViewById(R.id.fav_aceptar),
                editar.findViewById(R.id.fav_quitar_favorito), agregar.findViewById(R.id.fav_aceptar)}) {
            boton.performClick();
            waitFor(HistorialReglasTest::errorShown);
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertFalse(editar.isFinishing() || agregar.isFinishing());
    }

    private static FavoritoActivity pantalla(String extra, long id) {
        return open(FavoritoActivity.class, new Intent(RuntimeEnvironment.getApplication(), FavoritoActivity.class).putExtra(extra, id));
    }

    @Test
    public void declinedAfterTheRatingNoFavouriteIsKeptAndHomeOpens() throws Exception {
        long pasajero = signedIn("ana@example.com");
        // Opened the way the rating screen opens it, with the rated trip's driver id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FavoritoCalificacionActivity.class)
                .putExtra(FavoritoCalificacionActivity.EXTRA_CONDUCTOR_ID, 2L);
        FavoritoCalificacionActivity activity = Robolectric.buildActivity(FavoritoCalificacionActivity.class, intent).setup().get();
        waitFor(() -> text(activity, R.id.fav_nombre_conductor).equals("María Gómez"));
        // Declining goes straight home, and the passenger's favourites stay empty.
        activity.findViewById(R.id.fav_cancelar).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, FavoritoTest.favoritos(pasajero).size());
    }

    @Test
    public void aRatingTheServerRefusesIsShownAndNoFavouriteIsOffered() throws Exception {
        signedIn("ana@example.com");
        // A trip built locally with id 424242, which the server does not hold, so saving its
        // rating is refused.
        Trip trip = new Gson().fromJson("{\"id\":424242,\"estado\":\"TERMINADO\",\"taxi\":{\"id\":2,\"conductor\":{\"id\":2}}}", Trip.class);
        Session.instance().setCurrentTrip(trip);
        CalificacionActivity activity = Robolectric.buildActivity(CalificacionActivity.class).setup().get();
        activity.findViewById(R.id.trip_calificacion_guardar).performClick();
        waitFor(HistorialReglasTest::errorShown);
        assertEquals("No existe el viaje 424242", mensaje());
        // A refused rating is followed by no favourite screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void commentsOpenedWithoutADriverShowAnError() throws Exception {
        // Opened with no driver id extra, so the load fails, and the dialog shows the plain
        // message Error.
        Robolectric.buildActivity(ComentarioListActivity.class).setup().get();
        waitFor(HistorialReglasTest::errorShown);
        assertEquals("Error", mensaje());
    }
}
