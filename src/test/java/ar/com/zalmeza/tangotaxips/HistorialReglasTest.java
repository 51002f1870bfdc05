/*
 * Covers the trip history and trip detail past the happy path. The tests check the rating icon on
 * each row, the warning and then the block as a passenger's cancellations add up, and the error
 * row when the history cannot load. They also check a rating reason that demands a comment and a
 * trip the passenger cancelled. Trips are built with TripListTest's terminado and pedido helpers
 * and changed through the server's cancel and rate endpoints. errorShown and mensaje read the most
 * recent dialog and are also used by other tests.
 */
package ar.com.zalmeza.tangotaxips;

import static ar.com.zalmeza.tangotaxips.TripListTest.pedido;
import static ar.com.zalmeza.tangotaxips.TripListTest.terminado;
import static ar.com.zalmeza.tangotaxips.TripListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ar.com.zalmeza.tangotaxips.model.Session;

/** The rules and error paths under the trip history and the trip detail. */
public class HistorialReglasTest extends AppTest {

    /**
     * The tall-screen qualifier lets all three rows be laid out together.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void eachRowShowsItsRatingFaceTheNewMarkOrNothingWhenThePassengerCancelled() throws Exception {
        long pasajero = signedIn("ana@example.com");
        // A finished trip with driver 1, rated 1 by the passenger.
        long calificado = terminado(pasajero, 1);
        http("POST", "/trip/calificarTripPasajero", "{\"idTrip\":" + calificado + ",\"calificacion\":1}");
        // A second finished trip, left unrated.
        terminado(pasajero, 2);
        // A requested trip cancelled by the passenger with reason 2, which gives the newest row.
        http("POST", "/trip/cancelarTripDesdePasajero", "{\"idTrip\":" + pedido(pasajero, 3) + ",\"idMotivo\":2}");

        RecyclerView list = Robolectric.buildActivity(TripListActivity.class).setup().get().findViewById(R.id.trip_list);
        // Waits until the third row is bound to its data, not merely present.
        waitFor(() -> list.getChildCount() >= 3 && list.getChildAt(2).findViewById(R.id.item_address) != null);
        // newest first: cancelled, new, rated
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.item_calif_icon).getVisibility());
        // The unrated finished trip shows the new mark and the no_calif icon.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.item_nocalif_new).getVisibility());
        assertEquals(R.drawable.no_calif, icono(list.getChildAt(1)));
        // 1, the lowest good face, is the fourth of the six (there is no 0)
        assertEquals(R.drawable.emoticon_neutral, icono(list.getChildAt(2)));
        // A rated row hides the not-rated mark.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.item_nocalif).getVisibility());
    }

    @Test
    public void aPassengerNearTheLimitIsWarnedAndOnceBlockedSeesWhyAndUntilWhen() throws Exception {
        // With four finished trips, one cancellation brings the warning and a second brings the
        // block.
        long pasajero = signedIn("ana@example.com");
        for (int i = 0; i < 4; i++) {
            terminado(pasajero, 1);
        }
        http("POST", "/trip/cancelarTripDesdePasajero", "{\"idTrip\":" + pedido(pasajero, 1) + "}");
        // Opening the list loads the passenger's block state along with the trips.
        TripListActivity activity = Robolectric.buildActivity(TripListActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.user_block_layout).getVisibility() == View.VISIBLE);
        assertEquals("Si cancelás un viaje más, tu cuenta será suspendida.", text(activity, R.id.user_block_date));

        http("POST", "/trip/cancelarTripDesdePasajero", "{\"idTrip\":" + pedido(pasajero, 1) + "}");
        // The block should end one day from now; only the formatted date is compared, through
        // startsWith.
        Date hasta = new Date(System.currentTimeMillis() + 24 * 3600000L);
        TripListActivity otra = Robolectric.buildActivity(TripListActivity.class).setup().get();
        waitFor(() -> text(otra, R.id.user_block_date).startsWith("Demasiados"));
        assertTrue(text(otra, R.id.user_block_date).startsWith("Demasiados viajes cancelados hasta el "
                + new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(hasta)));
    }

    @Test
    public void aHistoryTheServerDoesNotGiveShowsTheErrorRow() throws Exception {
        // A user id with no history on the server, so the list falls back to a single error row.
        Session.instance().setUserId(424242);
        RecyclerView list = Robolectric.buildActivity(TripListActivity.class).setup().get().findViewById(R.id.trip_list);
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.error_text) != null);
        assertEquals("No se pudieron cargar los viajes.",
                ((TextView) list.getChildAt(0).findViewById(R.id.error_text)).getText().toString());
    }

    @Test
    public void aReasonThatNeedsACommentIsRefusedWithoutOne() throws Exception {
        long viaje = terminado(signedIn("ana@example.com"), 1);
        TripActivity activity = TripDetailTest.detalle();
        Spinner motivo = activity.findViewById(R.id.calif_motivo);
        // The reasons spinner gets its adapter only once the reasons load.
        waitFor(() -> motivo.getAdapter() != null);
        // The lowest face, with the reason at position 3, the one this test expects to demand a
        // comment.
        activity.findViewById(R.id.calif_0).performClick();
        motivo.setSelection(3);
        activity.findViewById(R.id.trip_calificacion_guardar).performClick();
        // Waits for an error dialog, ignoring any progress dialog shown meanwhile.
        waitFor(HistorialReglasTest::errorShown);
        assertEquals(activity.getString(R.string.calif_desc_null), mensaje());
        // The refused rating must not reach the server.
        assertFalse(TripDetailTest.trip(viaje).has("calificacionTrip"));

        // The error dialog is dismissed before the retry with a comment.
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) activity.findViewById(R.id.calif_comentario)).setText("Se perdió dos veces");
        activity.findViewById(R.id.trip_calificacion_guardar).performClick();
        // With a comment the save passes, and the saved-rating view replaces the form.
        waitFor(() -> activity.findViewById(R.id.trip_calificacion_ok).getVisibility() == View.VISIBLE);
        assertEquals("Se perdió dos veces", text(activity, R.id.calif_ok_comentario));
    }

    @Test
    public void aTripThePassengerCancelledShowsWhyAndOffersNoRating() throws Exception {
        long pasajero = signedIn("ana@example.com");
        // Cancelled with reason 2 and a description, both of which the detail must show.
        http("POST", "/trip/cancelarTripDesdePasajero",
                "{\"idTrip\":" + pedido(pasajero, 1) + ",\"idMotivo\":2,\"descripcion\":\"Me llevaron\"}");
        TripActivity activity = TripDetailTest.detalle();
        assertEquals("Cancelado por el pasajero", text(activity, R.id.trip_cancelacion_status));
        assertEquals("Ya no necesito el viaje", text(activity, R.id.trip_cancelacion_motivo));
        assertEquals("Me llevaron", text(activity, R.id.trip_cancelacion_desc));
        // A trip the passenger cancelled offers no rating form and shows no saved rating.
        assertEquals(View.GONE, activity.findViewById(R.id.trip_calificacion).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.trip_calificacion_ok).getVisibility());
    }

    private static int icono(View row) {
        // Robolectric records the resource a drawable was created from, so icons are compared by
        // resource id.
        return shadowOf(((ImageView) row.findViewById(R.id.item_calif_icon)).getDrawable()).getCreatedFromResId();
    }

    /** True once an error dialog shows (the wait dialogs aside). */
    static boolean errorShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && !(d instanceof ProgressDialog);
    }

    /** The message of the dialog shown last. */
    static String mensaje() {
        // Callers wait for errorShown first; with no dialog shown yet this would fail on null.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
