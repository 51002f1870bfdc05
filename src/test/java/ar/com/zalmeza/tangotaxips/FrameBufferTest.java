/*
 * Tests the path a frame takes to a screen. FrameBuffer.addFrame stores a JSON array string, and a
 * local ACTION_FRAME_ADDED broadcast tells the screens that called waitForFrames. Each of those
 * screens then reads the buffer. Pantalla records the "n" of each payload it gets and counts the
 * broadcasts it handles, so tests can see both what arrived and how often. The last test also
 * checks that stopping and restarting the wait, and removing a screen, leave no stray receiver.
 */
package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ar.com.zalmeza.tangotaxips.api.FrameBuffer;
import ar.com.zalmeza.tangotaxips.api.ServerPollIntentService;

/** What the FrameAware screens rely on in FrameBuffer: frames oldest first, each a JSON array, taken once. */
public class FrameBufferTest extends AppTest {

    /** The smallest screen that waits for frames: it keeps each payload it is given. */
    public static class Pantalla extends FrameAwareFragment {
        /**
         * The "n" of each payload delivered, in arrival order.
         */
        final List<Integer> recibidos = new ArrayList<>();
        /**
         * One count for each onFramesReceived call; a duplicated receiver would raise it above one
         * per broadcast.
         */
        int entregas;

        @Override
        public void onStart() {
            super.onStart();
            // Registers for frames when the screen starts; a screen that never calls this gets
            // nothing.
            waitForFrames();
        }

        @Override
        protected void onNewFrame(JSONObject payload) {
            recibidos.add(payload.optInt("n"));
        }

        @Override
        protected void onFramesReceived(JSONArray frames) {
            entregas++;
            // Counts first, then keeps the base class's handling of the frames.
            super.onFramesReceived(frames);
        }
    }

    private Pantalla pantalla;

    /** The broadcast manager outlives a test's screens: each test starts with a new one. */
    @Before
    public void abrirPantalla() throws Exception {
        // mInstance is the library's singleton field; setting it to null makes the next
        // getInstance build a new manager with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        pantalla = new Pantalla();
        // commitNow adds and starts the screen at once, so it is waiting for frames before any
        // test sends a notice.
        activity.getSupportFragmentManager().beginTransaction().add(pantalla, "p").commitNow();
    }

    /** What the poll does after adding a frame. */
    private void avisar() throws Exception {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent(ServerPollIntentService.ACTION_FRAME_ADDED));
        // A wait that is met at once; it gives the broadcast's delivery a chance to run before the
        // checks.
        waitFor(() -> true);
    }

    @Test
    public void laPantallaRecibeElUltimoFrameConViajes() throws Exception {
        FrameBuffer.instance().addFrame("[{\"n\":1}]");
        FrameBuffer.instance().addFrame("[{\"n\":2},{\"n\":3}]\n");
        FrameBuffer.instance().addFrame("[]");
        avisar();
        // Three frames arrive: [1], then [2,3], then []. The empty newest one is passed over, and
        // from [2,3] only the first payload, 2, is delivered. The frame holding 1 is never
        // delivered.
        assertEquals(2, (int) pantalla.recibidos.get(0));
        assertEquals(1, pantalla.recibidos.size());
    }

    @Test
    public void unFrameLeidoNoSeEntregaDosVeces() throws Exception {
        FrameBuffer.instance().addFrame("[{\"n\":1}]");
        avisar();
        // The second notice finds no new frame, so 1 is not delivered again; the frame with 4 then
        // arrives as the only new one.
        avisar();
        FrameBuffer.instance().addFrame("[{\"n\":4}]");
        avisar();
        assertEquals("[1, 4]", pantalla.recibidos.toString());
    }

    /** A screen that stops waiting and waits again gets each broadcast once; one that leaves gets none. */
    @Test
    public void dejarDeEsperarNoDejaElReceptor() throws Exception {
        // Stopping and waiting again must leave exactly one registration, so a single broadcast
        // counts one delivery.
        pantalla.stopWaitingForFrames();
        pantalla.waitForFrames();
        FrameBuffer.instance().addFrame("[{\"n\":1}]");
        avisar();
        assertEquals(1, pantalla.entregas);

        FragmentManager screens = pantalla.getFragmentManager();
        // A second screen from DispatchTest, whose field ultimo must stay null if nothing reaches
        // it.
        DispatchTest.Viajes viajes = new DispatchTest.Viajes();
        screens.beginTransaction().add(viajes, "v").commitNow();
        // Both screens leave in one transaction; after that, neither may get the frame with 2.
        screens.beginTransaction().remove(pantalla).remove(viajes).commitNow();
        FrameBuffer.instance().addFrame("[{\"n\":2}]");
        avisar();
        assertEquals("[1]", pantalla.recibidos.toString());
        assertNull(viajes.ultimo);
    }
}
