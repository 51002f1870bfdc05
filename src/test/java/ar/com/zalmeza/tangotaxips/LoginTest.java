/*
 * Tests LoginActivity's sign-in paths against the in-process Backend. A new account goes through
 * the account chooser, which is answered through the shadow activity. The passenger the server
 * created must then match the id, username and auth token saved in default SharedPreferences. A
 * stored session skips the chooser. A suspended passenger is sent to BloqueoActivity. serverError
 * makes the backend's own HttpServer answer one path with a 500 for the rest of a test, and the
 * @After removes that context again. Because the server instance is shared, that cleanup is what
 * keeps later tests working.
 */
package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

public class LoginTest extends AppTest {

    /** Picks the account in the chooser LoginActivity opens from its sign-in button. */
    static void signInAs(LoginActivity login, String email) {
        login.findViewById(R.id.ingresar).performClick();
        ShadowActivity shadow = shadowOf(login);
        // Taking the started-for-result intent consumes it and gives receiveResult the request to
        // answer, as if the user picked the account.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
    }

    /**
     * Uses peek rather than get, so the intent stays queued. That lets waitFor call this
     * repeatedly, and the test can still take the intent afterwards. It returns false until some
     * activity has been started.
     */
    private static boolean started(Activity activity, Class<?> screen) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && screen.getName().equals(next.getComponent().getClassName());
    }

    @Test
    public void newAccountIsCreatedStoredAndOpensHome() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signInAs(login, "ana@example.com");
        waitFor(() -> started(login, HomeActivity.class));

        JsonObject pasajero = new Gson().fromJson(http("GET", "/pasajeros/ana@example.com", null), JsonObject.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The defaults of 0 and null make a missing key fail the comparison rather than pass by
        // accident.
        assertEquals(pasajero.get("id").getAsLong(), prefs.getLong("ar.com.zalmeza.tangotaxi.USER_ID_KEY", 0));
        assertEquals("ana@example.com", prefs.getString("ar.com.zalmeza.tangotaxi.USERNAME_KEY", null));
        assertEquals(pasajero.getAsJsonObject("usuario").get("authToken").getAsString(),
                prefs.getString("ar.com.zalmeza.tangotaxi.AUTH_TOKEN_KEY", null));
        // Login finishes once Home is started, so back does not return to it.
        assertTrue(login.isFinishing());
    }

    @Test
    public void storedSessionGoesStraightOn() throws Exception {
        // signedIn returns the stored passenger id, which the session must load when LoginActivity
        // starts on its own.
        long id = signedIn("beto@example.com");
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> started(login, HomeActivity.class));
        assertEquals(id, ar.com.zalmeza.tangotaxips.model.Session.instance().getUserId());
        assertTrue(login.isFinishing());
    }

    @Test
    public void blockedPassengerSeesTheBlockedScreen() throws Exception {
        // The server suspends a passenger who cancels too many trips that already had a taxi.
        long id = signedIn("caro@example.com");
        for (int i = 0; i < 5; i++) {
            String trip = http("POST", "/trip", "{\"pasajeroId\": " + id + ", \"startStreet\": \"Florida\"}");
            long tripId = new Gson().fromJson(trip, JsonObject.class).get("id").getAsLong();
            http("POST", "/trip/elegirTaxi/" + tripId + "/1", null);
            http("POST", "/trip/cancelarTripDesdePasajero", "{\"idTrip\": " + tripId + "}");
        }
        // Stored session data is cleared so this login goes through the chooser and the server's
        // block check, rather than the stored-session path.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();

        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signInAs(login, "caro@example.com");
        waitFor(() -> started(login, BloqueoActivity.class));

        // getNextStartedActivity consumes the intent that the waitFor above only peeked at, and
        // builds the blocked screen from it with its extras.
        BloqueoActivity bloqueo = Robolectric.buildActivity(BloqueoActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        String texto = ((TextView) bloqueo.findViewById(R.id.bloqueo_texto)).getText().toString();
        // The text itself is passed as the failure message, so a mismatch shows what was
        // displayed.
        assertTrue(texto, texto.contains("Demasiados viajes cancelados"));
    }

    /**
     * Backend.start() returns the running backend; its private server field is read by reflection
     * to add or remove contexts.
     */
    private static HttpServer server() throws Exception {
        Field field = Backend.class.getDeclaredField("server");
        field.setAccessible(true);
        return (HttpServer) field.get(Backend.start());
    }

    /**
     * The path overridden in the current test, or null when none was. Only one path per test is
     * tracked.
     */
    private String failing;

    /** From here to the test's end the server answers the path with a bare 500, as a failing server does. */
    private void serverError(String path) throws Exception {
        // HttpServer sends each request to the context with the longest matching path prefix, so
        // this context takes over the exact path from the backend's broader handlers.
        server().createContext(path, exchange -> {
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing = path;
    }

    @After
    public void serverWorksAgain() throws Exception {
        if (failing != null) {
            server().removeContext(failing);
        }
    }

    @Test
    public void blockCheckErrorStillGoesOn() throws Exception {
        signedIn("dani@example.com");
        // This makes only the block check fail; the test expects login to carry on to Home despite
        // the failure.
        serverError("/app/rest/pasajeros/verificarBloqueosPasajero");
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> started(login, HomeActivity.class));
    }

    @Test
    public void accountLookupErrorOffersToTryAgain() throws Exception {
        // This fails the lookup of this one account, so sign-in is expected to stop at a
        // connection_error dialog rather than create the account.
        serverError("/app/rest/pasajeros/eva@example.com");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signInAs(login, "eva@example.com");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        HomeTest.shownDialog(login.getString(R.string.connection_error));
    }
}
