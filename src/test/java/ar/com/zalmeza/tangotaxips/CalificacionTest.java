/*
 * Checks the rating screen and the Calificacion model. A signed-in passenger's finished trip is
 * read back from the server and set as the session's current trip. Rating it stores the rating on
 * the server, then leads to keeping the trip's driver as a favourite, then to home. The second
 * test maps each rating from -3 to 3 to its face index.
 */
package ar.com.zalmeza.tangotaxips;

import static ar.com.zalmeza.tangotaxips.TripListTest.terminado;
import static ar.com.zalmeza.tangotaxips.TripListTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import ar.com.zalmeza.tangotaxips.model.Calificacion;
import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.Trip;

public class CalificacionTest extends AppTest {

    @Test
    public void theRatingIsSavedAndTheDriverKeptAsFavourite() throws Exception {
        long pasajero = signedIn("ana@example.com");
        long viaje = terminado(pasajero, 2);
        // The trip is read back from the server, so the screen rates exactly the trip the server
        // holds.
        Session.instance().setCurrentTrip(new Gson().fromJson(http("GET", "/trip/" + viaje, null), Trip.class));

        CalificacionActivity activity = Robolectric.buildActivity(CalificacionActivity.class).setup().get();
        // Face 4 stands for rating 2: in the table below, caras[2 + 3] is 4, and the server is
        // then checked for 2.
        activity.findViewById(R.id.calif_4).performClick();
        activity.findViewById(R.id.trip_calificacion_guardar).performClick();
        // Saving reaches the server asynchronously, and the start of the favourite screen marks
        // that it is done.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(2, TripDetailTest.trip(viaje).getAsJsonObject("calificacionTrip").get("calificacion").getAsInt());

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FavoritoCalificacionActivity.class.getName(), intent.getComponent().getClassName());
        FavoritoCalificacionActivity favorito = Robolectric.buildActivity(FavoritoCalificacionActivity.class, intent).setup().get();
        // The favourite screen loads the driver's name from the server, here the driver of the
        // rated trip.
        waitFor(() -> text(favorito, R.id.fav_nombre_conductor).equals("María Gómez"));
        ((EditText) favorito.findViewById(R.id.fav_nombre_mostrar)).setText("Mari");
        favorito.findViewById(R.id.fav_aceptar).performClick();

        waitFor(() -> shadowOf(favorito).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(favorito).getNextStartedActivity().getComponent().getClassName());
        // The passenger's only favourite, with the display name typed above and the rated trip's
        // driver.
        JsonObject guardado = FavoritoTest.favoritos(pasajero).get(0).getAsJsonObject();
        assertEquals("Mari", guardado.get("nombre").getAsString());
        assertEquals(2, guardado.getAsJsonObject("conductor").get("id").getAsLong());
    }

    @Test
    public void eachRatingTakesItsFaceAndZeroTheNeutralOne() {
        Calificacion calificacion = new Calificacion();
        // Read at index valor + 3. Ratings -3 to -1 take faces 0 to 2, both 0 and 1 take face 3,
        // and 2 and 3 take faces 4 and 5.
        int[] caras = {0, 1, 2, 3, 3, 4, 5};
        for (int valor = -3; valor <= 3; valor++) {
            calificacion.setCalificacion(valor);
            assertEquals("rating " + valor, caras[valor + 3], calificacion.calcularIndice());
        }
    }
}
