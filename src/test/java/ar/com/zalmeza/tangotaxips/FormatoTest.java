/*
 * Checks how distances and times are written on three screens: the taxi list, the trip request's
 * budget and the on-trip view. The helper mover places stub taxis, viaje creates a trip from
 * PUNTO, and enSesion loads a trip into the Session. A test must put the trip in the session
 * before opening a screen that reads the current trip. Points are laid out as SphericalUtil
 * offsets from PUNTO, so each distance is known to a fraction of a metre. The fractions straddle
 * the unit and minute boundaries described in the class comment.
 */
package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.maps.android.SphericalUtil;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.Trip;

/**
 * Distances under 1000 m in whole metres, from there in km to one decimal; times in whole minutes
 * cut down. The routes are straight lines at 30 km/h, so 1000 m take 120 s.
 */
public class FormatoTest extends AppTest {

    /**
     * The fixed origin that every distance in these tests is measured from.
     */
    private static final LatLng PUNTO = new LatLng(-34.6010, -58.3790);

    /**
     * computeOffset moves metros from PUNTO along heading rumbo, in degrees clockwise from north:
     * 0 is north, 90 east, 180 south, 270 west.
     */
    private static LatLng a(double metros, double rumbo) {
        return SphericalUtil.computeOffset(PUNTO, metros, rumbo);
    }

    /**
     * Moves a stub taxi to a point through the test server's stub endpoint.
     */
    private static void mover(long taxi, LatLng p) throws Exception {
        http("POST", "/stub/taxi/" + taxi + "/mover/" + p.latitude + "/" + p.longitude, null);
    }

    /** A trip of a new passenger from PUNTO to the destination; answers its id. */
    private static long viaje(LatLng destino) throws Exception {
        long pasajero = signedIn("formato@example.com");
        String body = "{\"pasajeroId\":" + pasajero + ",\"startLatitude\":" + PUNTO.latitude + ",\"startLongitude\":"
                + PUNTO.longitude + ",\"endLatitude\":" + destino.latitude + ",\"endLongitude\":" + destino.longitude + "}";
        // The server replies with the created trip; only its id is kept.
        return new Gson().fromJson(http("POST", "/trip", body), JsonObject.class).get("id").getAsLong();
    }

    private static void enSesion(long trip) throws Exception {
        // The trip is fetched back as a Trip model, so the session holds the server's own view of
        // it.
        Session.instance().setCurrentTrip(new Gson().fromJson(http("GET", "/trip/" + trip, null), Trip.class));
    }

    /**
     * The tall-screen qualifier lets the RecyclerView lay out all three rows at once.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void laListaPasaAKilometrosEnLosMilMetros() throws Exception {
        // Taxi 1 is on the origin, taxi 2 is 999.6 m north and taxi 3 is 1000.4 m east. At 30 km/h
        // (8.33 m/s), 999.6 m takes about 119.95 s, which is cut to 1 min, and is shown as 999 m.
        // 1000.4 m takes about 120.05 s, which is 2 min, and is shown as 1.0 km.
        mover(1, PUNTO);
        mover(2, a(999.6, 0));
        mover(3, a(1000.4, 90));
        // The list needs a current trip in the session; its destination, 5 km north, plays no part
        // in the checks.
        enSesion(viaje(a(5000, 0)));
        Activity activity = open(TaxiSelectionActivity.class, null);
        final RecyclerView lista = activity.findViewById(R.id.taxi_list);
        final Map<String, String> filas = new HashMap<>();
        // Rows get their distances at different times, so each pass collects every row that has
        // one, keyed by its car_id, until three are seen.
        waitFor(() -> {
            for (int i = 0; i < lista.getChildCount(); i++) {
                View fila = lista.getChildAt(i);
                TextView distancia = fila.findViewById(R.id.distance);
                // Rows whose distance is still empty are skipped and picked up on a later pass.
                if (distancia != null && distancia.length() > 0) {
                    String dominio = ((TextView) fila.findViewById(R.id.car_id)).getText().toString();
                    filas.put(dominio, distancia.getText() + " " + ((TextView) fila.findViewById(R.id.est_time)).getText());
                }
            }
            return filas.size() >= 3;
        });
        // The taxi on the origin reads 0 for both values; the other two sit either side of the
        // 1000 m switch.
        assertEquals("0 m 0 min", filas.get("AB123CD"));
        assertEquals("999 m 1 min", filas.get("AC456EF"));
        assertEquals("1.0 km 2 min", filas.get("AD789GH"));
    }

    @Test
    public void elPresupuestoCortaLosMetros() throws Exception {
        signedIn("formato@example.com");
        // A destination 999.6 m north-east: about 119.95 s of travel, so the budget shows 999 m
        // and 1 min.
        LatLng destino = a(999.6, 45);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripRequestActivity.class)
                .putExtra(TripRequestActivity.EXTRA_SRC_LATITUDE, PUNTO.latitude)
                .putExtra(TripRequestActivity.EXTRA_SRC_LONGITUDE, PUNTO.longitude)
                .putExtra(TripRequestActivity.EXTRA_SRC_LOCALITY, "Buenos Aires")
                .putExtra(TripRequestActivity.EXTRA_SRC_ADMIN_AREA, "Ciudad Autónoma de Buenos Aires")
                .putExtra(TripRequestActivity.EXTRA_DEST_LATITUDE, destino.latitude)
                .putExtra(TripRequestActivity.EXTRA_DEST_LONGITUDE, destino.longitude);
        Activity activity = open(TripRequestActivity.class, intent);
        // The budget is only computed on this click, and its summary appears when the answer
        // arrives.
        activity.findViewById(R.id.presupuestar).performClick();
        final TextView resumen = activity.findViewById(R.id.totalResumen);
        waitFor(() -> resumen.length() > 0);
        assertEquals("999 m | 1 mins", resumen.getText().toString());
    }

    /** With the passenger on board the taxi's route leads to the destination. */
    @Test
    public void enViajeSeMideHastaElDestino() throws Exception {
        // A destination 3 km south of PUNTO, far from where the taxi is put.
        LatLng destino = a(3000, 180);
        long trip = viaje(destino);
        // Taxi 1 is chosen, then the stub steps confirm, arrive and board put the passenger on
        // board, in the order the trip goes through.
        http("POST", "/trip/elegirTaxi/" + trip + "/1", null);
        for (String paso : new String[]{"confirmar", "llegar", "subir"}) {
            http("POST", "/stub/trip/" + trip + "/" + paso, null);
        }
        // The taxi is placed 999.6 m west of the destination, so a reading of 999m proves the
        // route ends at the destination and not at PUNTO.
        mover(1, SphericalUtil.computeOffset(destino, 999.6, 270));
        enSesion(trip);
        Activity activity = open(OnTripActivity.class, null);
        // Advances the main looper by one poll interval, so the screen's first poll runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OnTripFragment.POLL_INTERVAL));
        final TextView distancia = activity.findViewById(R.id.taxi_distance);
        waitFor(() -> distancia.length() > 0);
        // This screen writes value and unit with no space between them.
        assertEquals("999m", distancia.getText().toString());
        assertEquals("1mins", ((TextView) activity.findViewById(R.id.taxi_time)).getText().toString());
    }
}
