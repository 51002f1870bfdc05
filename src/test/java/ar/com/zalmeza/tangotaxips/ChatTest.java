/*
 * Checks that chat messages travel both ways between the trip screen and the server. The driver's
 * side posts through /stub/ paths, while the passenger types messages or picks predefined replies.
 * The server's message list is then read back to confirm. The helpers here open the chat, list a
 * trip's messages and read a row's text after forcing a layout, and ChatRulesTest uses them too.
 */
package ar.com.zalmeza.tangotaxips;

import static ar.com.zalmeza.tangotaxips.OnTripTest.confirmedTrip;
import static ar.com.zalmeza.tangotaxips.OnTripTest.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

public class ChatTest extends AppTest {

    /** The trip's messages as the server holds them. */
    static JsonArray mensajes(long tripId) throws Exception {
        // Each call is a new request, so the answer reflects the server at that moment.
        return new Gson().fromJson(http("GET", "/mensaje/" + tripId, null), JsonArray.class);
    }

    static boolean serverHas(long tripId, String texto) throws Exception {
        // Both the loop bound and each element come from fresh requests. The method answers false
        // when no message matches, an empty list included.
        for (int i = 0; i < mensajes(tripId).size(); i++) {
            if (texto.equals(mensajes(tripId).get(i).getAsJsonObject().get("texto").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** The on-trip screen with its chat opened from the chat button. */
    static OnTripActivity chatOpen() {
        OnTripActivity activity = open(OnTripActivity.class, null);
        activity.findViewById(R.id.chat).performClick();
        // Idling runs what the click posted, so the chat is showing when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The text of a row of a list, laid out as the screen shows it. */
    static String row(RecyclerView list, int position, int textId) {
        // RecyclerView creates view holders only once it is laid out, so the list is measured and
        // laid out at 1080x1920. Without that, findViewHolderForAdapterPosition would find no
        // holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(textId)).getText().toString();
    }

    @Test
    public void typedAndPredefinedMessagesReachTheServer() throws Exception {
        final long tripId = confirmedTrip("hugo@example.com");
        // The driver's greeting is on screen first: each later refresh asks only for newer ones.
        http("POST", "/stub/trip/" + tripId + "/mensaje", "Hola, voy en camino");
        OnTripActivity activity = chatOpen();
        final RecyclerView chat = activity.findViewById(R.id.chat_list);
        final EditText text = activity.findViewById(R.id.chat_text);
        // The single row is the driver's greeting; the sent message will make it two.
        waitFor(() -> chat.getAdapter().getItemCount() == 1);

        text.setText("Estoy en la esquina");
        activity.findViewById(R.id.chat_send).performClick();
        waitFor(() -> chat.getAdapter().getItemCount() == 2);
        assertTrue(serverHas(tripId, "Estoy en la esquina"));
        // A typed message clears the box once it is sent.
        assertEquals("", text.getText().toString());
        assertEquals("Estoy en la esquina", row(chat, 1, R.id.mensaje_text));

        // A predefined reply goes as it is and leaves the draft in the box.
        final RecyclerView predefinidos = activity.findViewById(R.id.predefinidos_list);
        // The predefined replies show only after they load, and their rows can't be clicked until
        // then.
        waitFor(() -> predefinidos.getVisibility() == View.VISIBLE);
        text.setText("borrador");
        // Whichever reply comes first is used, so the test depends on no particular reply text.
        String predefinido = row(predefinidos, 0, R.id.predefinido_item);
        predefinidos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.predefinido_item).performClick();
        waitFor(() -> chat.getAdapter().getItemCount() == 3);
        assertTrue(serverHas(tripId, predefinido));
        assertEquals(predefinido, row(chat, 2, R.id.mensaje_text));
        // Unlike a typed message, a predefined reply leaves the draft in the box untouched.
        assertEquals("borrador", text.getText().toString());
    }

    @Test
    public void driversMessageShowsAndIsMarkedRead() throws Exception {
        final long tripId = confirmedTrip("ines@example.com");
        // The driver side answers with the message it stored, and that id is matched later.
        JsonObject enviado = new Gson().fromJson(http("POST", "/stub/trip/" + tripId + "/mensaje", "Llego en 2 minutos"), JsonObject.class);
        OnTripActivity activity = chatOpen();

        final RecyclerView chat = activity.findViewById(R.id.chat_list);
        // The adapter may not be set yet when the chat first shows, hence the null check.
        waitFor(() -> chat.getAdapter() != null && chat.getAdapter().getItemCount() == 1);
        assertEquals("Llego en 2 minutos", row(chat, 0, R.id.mensaje_text));

        // The next trip poll reports the unread message; the open chat refreshes and marks it read.
        poll();
        // The server marks a message read by adding a leido field. Waiting for that field shows
        // the open chat refreshed after the poll.
        waitFor(() -> mensajes(tripId).get(0).getAsJsonObject().has("leido"));
        // The message keeps its id, so marking it read changed the message instead of adding a new
        // one.
        assertEquals(enviado.get("id"), mensajes(tripId).get(0).getAsJsonObject().get("id"));
    }
}
