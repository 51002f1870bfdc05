/*
 * Covers the trip history: the user's reputation circle, further pages of trips loaded as the list
 * scrolls, and pull-to-refresh reading the list again from its first page. Trips are seeded
 * through the app's endpoints: pedido creates a trip and gives it a taxi, and terminado then moves
 * it through the stub's confirmar, subir and terminar steps. tirar replays the pull gesture by
 * hand with touch events, and valor reads the reputation from CircleProgressView's private value
 * field.
 */
package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

import at.grabner.circleprogress.CircleProgressView;

public class TripListTest extends AppTest {

    @Test
    public void showsReputationAndTripsAndLoadsTheNextPageOnScroll() throws Exception {
        long pasajero = signedIn("ana@example.com");
        // 18 finished trips with taxi 1 plus one cancelled trip make 19, more than the first page
        // holds.
        for (int i = 0; i < 18; i++) {
            terminado(pasajero, 1);
        }
        long cancelado = pedido(pasajero, 2);
        http("POST", "/trip/cancelarTripDesdePasajero", "{\"idTrip\":" + cancelado + "}");

        TripListActivity activity = Robolectric.buildActivity(TripListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.trip_list);
        // The first page holds 15 of the 19 trips.
        waitFor(() -> list.getAdapter().getItemCount() >= 15 && list.getChildCount() > 0);
        assertEquals("ana@example.com", text(activity, R.id.user_name));
        // 1 cancelled out of 19 counted trips: 5.3 % cancelled, 95 shown
        assertEquals(95f, valor(activity.findViewById(R.id.user_reputacion)), 0f);
        assertEquals(15, list.getAdapter().getItemCount());
        assertEquals(0, list.getChildAdapterPosition(list.getChildAt(0)));

        // the next page when the list is scrolled to its end
        list.scrollBy(0, 10000);
        // The remaining 4 trips come with the second page: 15 + 4 = 19.
        waitFor(() -> list.getAdapter().getItemCount() == 19);

        // pulled down at the top, the list is read again from the start
        terminado(pasajero, 3);
        list.scrollBy(0, -10000);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        tirar(refresh);
        // The refresh drops the second page, so the count goes back to 15.
        waitFor(() -> !refresh.isRefreshing() && list.getAdapter().getItemCount() == 15);
        assertEquals("Carlos Fernández", ((TextView) list.getChildAt(0).findViewById(R.id.item_driver_name)).getText().toString());
    }

    /** The finger pulls the view down from its top. */
    private static void tirar(ViewGroup view) {
        // All events share one time; the finger goes down at y 10 and moves in 50 px steps from 60
        // to 1000, a pull of 990 px.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 60; y <= 1000; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1000, 0));
        // The spinner's animation ends in drawing passes, which nothing runs here: cut short and drawn.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i).getAnimation() != null) {
                view.getChildAt(i).getAnimation().setDuration(0);
            }
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        view.draw(canvas);
    }

    /** A trip asked through the app's call and given the taxi: answers its id. */
    static long pedido(long pasajero, long taxi) throws Exception {
        // The body the app sends for a trip, with the user standing at the origin.
        String dto = "{\"startStreet\":\"Av. Corrientes\",\"startNumber\":\"1200\",\"startLatitude\":-34.6037,"
                + "\"startLongitude\":-58.3816,\"endStreet\":\"Av. Santa Fe\",\"endNumber\":\"3100\",\"endLatitude\":-34.588,"
                + "\"endLongitude\":-58.41,\"pasajeroId\":" + pasajero + ",\"userLatitude\":-34.6037,\"userLongitude\":-58.3816}";
        long id = new Gson().fromJson(http("POST", "/trip", dto), JsonObject.class).get("id").getAsLong();
        // The trip is given its taxi, and that taxi decides the driver shown in the history.
        http("POST", "/trip/elegirTaxi/" + id + "/" + taxi, null);
        return id;
    }

    /** A trip made and finished by the driver: answers its id. */
    static long terminado(long pasajero, long taxi) throws Exception {
        long id = pedido(pasajero, taxi);
        // The stub moves the trip through the driver's steps in this order: confirmed, boarded,
        // finished.
        for (String paso : new String[] {"confirmar", "subir", "terminar"}) {
            http("POST", "/stub/trip/" + id + "/" + paso, null);
        }
        return id;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static float valor(View reputacion) throws Exception {
        // Reads CircleProgressView's private value field by reflection, which holds the number the
        // circle was given.
        Field value = CircleProgressView.class.getDeclaredField("value");
        value.setAccessible(true);
        return value.getFloat(reputacion);
    }
}
