/*
 * Checks how a driver's reputation is shown on the taxi card and in the selection list. Each test
 * signs in and creates a trip on the server; one test also has a taxi chosen and rated first. The
 * test then opens a screen with the session's current trip set and waits for the views to fill. A
 * face is compared by the drawable resource its image was created from.
 */
package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;

import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.Trip;

/** The driver's reputation (the average of its ratings, -3 to 3) as a face out of six and as a percentage. */
public class ReputacionTest extends AppTest {

    /** A trip of the passenger at a point, as the server keeps it. */
    private static long viaje(long pasajeroId, double lat, double lng) throws Exception {
        // The JSON is built by joining strings, so lat and lng go in as Java's decimal text of the
        // doubles.
        String body = "{\"pasajeroId\":" + pasajeroId + ",\"startLatitude\":" + lat + ",\"startLongitude\":" + lng + "}";
        // The new trip's id is taken from the server's answer to the POST.
        return new Gson().fromJson(http("POST", "/trip", body), JsonObject.class).get("id").getAsLong();
    }

    private static int cara(View imagen) {
        // Gives the resource id the image's drawable was created from, so a face can be compared
        // with R.drawable values.
        return shadowOf(((ImageView) imagen).getDrawable()).getCreatedFromResId();
    }

    /** The taxi's card, opened as the selection opens it: the session's trip holds the taxi. */
    private Activity ficha(long taxiId) throws Exception {
        // The trip carries nothing but a taxi with this id. The wait below holds until the
        // reputation text has been filled in, so the face is read only after that.
        Session.instance().setCurrentTrip(new Gson().fromJson("{\"taxi\":{\"id\":" + taxiId + "}}", Trip.class));
        final Activity a = open(TaxiInfoActivity.class, null);
        waitFor(() -> ((TextView) a.findViewById(R.id.info_reputacion)).length() > 0);
        return a;
    }

    /** The two ends of the scale, and a driver never rated. */
    @Test
    public void laFichaVaDeCeroACienPorCiento() throws Exception {
        long pasajero = signedIn("rep@example.com");
        long trip = viaje(pasajero, -34.6, -58.38);
        // Taxi 6 is chosen for the trip, and the passenger then rates it -3, the bottom of the
        // scale. Its card must therefore show the angry face and 0%.
        http("POST", "/trip/elegirTaxi/" + trip + "/6", null);
        http("POST", "/trip/calificarTripPasajero", "{\"idTrip\":" + trip + ",\"calificacion\":-3}");
        Activity a = ficha(6);
        assertEquals(R.drawable.emoticon_angry, cara(a.findViewById(R.id.info_icon_reputacion)));
        assertEquals("0%", ((TextView) a.findViewById(R.id.info_reputacion)).getText().toString());

        // This test gives taxi 5 no rating, yet its card is expected at the top of the scale,
        // 100%.
        a = ficha(5);
        assertEquals(R.drawable.emoticon_vhappy, cara(a.findViewById(R.id.info_icon_reputacion)));
        assertEquals("100%", ((TextView) a.findViewById(R.id.info_reputacion)).getText().toString());

        // Taxi 4 has no rating, so the card shows the no-rating face and text instead of a
        // percentage.
        a = ficha(4);
        assertEquals(R.drawable.no_calif, cara(a.findViewById(R.id.info_icon_reputacion)));
        assertEquals(a.getString(R.string.no_calif_suficientes),
                ((TextView) a.findViewById(R.id.info_reputacion)).getText().toString());
    }

    /** Next to taxi 1: drivers 1 (average 0.67), 3 (-1), 2 and 4 (none) are in range. */
    @Test
    @Config(qualifiers = "h1200dp")
    public void laListaRedondeaLaReputacionAUnaCara() throws Exception {
        long pasajero = signedIn("rep@example.com");
        long trip = viaje(pasajero, -34.6010, -58.3790);
        Session.instance().setCurrentTrip(new Gson().fromJson(http("GET", "/trip/" + trip, null), Trip.class));
        Activity a = open(TaxiSelectionActivity.class, null);
        final RecyclerView lista = a.findViewById(R.id.taxi_list);
        final Map<String, Integer> caras = new HashMap<>();
        // The h1200dp qualifier gives a tall screen, so all four rows can be laid out as children
        // of the list at the same time. Rows are collected on every poll as they appear.
        waitFor(() -> {
            for (int i = 0; i < lista.getChildCount(); i++) {
                TextView dominio = lista.getChildAt(i).findViewById(R.id.car_id);
                // Children that have no car_id view are skipped.
                if (dominio != null) {
                    caras.put(dominio.getText().toString(), cara(lista.getChildAt(i).findViewById(R.id.car_calif)));
                }
            }
            return caras.size() >= 4;
        });
        // Driver 1's average of 0.67 rounds to the neutral face, and driver 3's -1 gives the
        // negative face. A driver with no rating gets the no-rating face.
        assertEquals(R.drawable.emoticon_neutral, (int) caras.get("AB123CD"));
        assertEquals(R.drawable.emoticon_neg, (int) caras.get("AD789GH"));
        assertEquals(R.drawable.no_calif, (int) caras.get("AE012IJ"));
    }
}
