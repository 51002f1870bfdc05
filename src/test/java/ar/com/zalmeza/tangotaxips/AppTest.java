package ar.com.zalmeza.tangotaxips;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ar.com.zalmeza.tangotaxips.model.Session;
import backend.Backend;

/**
 * The app's host for the tests: the backend stand-in runs on this machine (the hosts setting
 * points the app's server names at it) and starts each test from its data file, with no session.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String SERVER = "https://api.service.example:28080/app/rest";
    /**
     * Static so that the static helpers can register screens; it is emptied after every test.
     */
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    @Before
    public void resetWorld() throws Exception {
        // Each test begins from the data file, whatever earlier tests changed on the server.
        Backend.start().reset();
        // Session is a static singleton; nulling it by reflection drops the user an earlier test
        // signed in.
        Field instance = Session.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The provider that Android creates from the manifest at start, where Picasso finds its context.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * A passenger signed in as LoginActivity leaves one: created on the server, kept in the
     * session and in the app's preferences. Answers the passenger's id.
     */
    protected static long signedIn(String email) throws Exception {
        // The POST creates the passenger; the GET reads back its ids and token.
        http("POST", "/pasajeros/" + email, null);
        JsonObject pasajero = new Gson().fromJson(http("GET", "/pasajeros/" + email, null), JsonObject.class);
        JsonObject usuario = pasajero.getAsJsonObject("usuario");
        Session session = Session.instance();
        session.setUserId(pasajero.get("id").getAsLong());
        session.setUsername(usuario.get("usuario").getAsString());
        session.setAuthToken(usuario.get("authToken").getAsString());
        // The messaging id is the usuario's id, not the pasajero's.
        session.setMessagingId(usuario.get("id").getAsLong());
        session.save(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        return session.getUserId();
    }

    /**
     * Opens a screen as the app starts it; it is closed after the test, since the screens'
     * fragments listen on the shared EventBus.
     */
    protected static <T extends Activity> ActivityController<T> screen(Class<T> type, Intent intent) {
        // setup() runs create, start, resume and makes the screen visible, as a real launch does.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPEN.add(controller);
        return controller;
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return screen(type, intent).get();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : OPEN) {
            controller.close();
        }
        OPEN.clear();
    }

    /** Runs the main looper until the condition holds: the server answers on Ion's threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second limit: a condition that never holds fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Idling runs the main-thread work already posted. The short sleep lets the background
            // threads deliver the next response.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle so that anything posted by the change that met the condition runs before
        // the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call to the server outside the app: the driver's side (/stub/) or a check of its state. */
    protected static String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // For codes of 400 and above HttpURLConnection.getInputStream throws, so the body is read
        // from the error stream.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // The error stream can be null when the response has no body.
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        if (code >= 400) {
            // The failure carries method, path, code and body, for example "GET /trip/7: 404 …".
            throw new AssertionError(method + " " + path + ": " + code + " " + text);
        }
        return text.toString("UTF-8");
    }
}
