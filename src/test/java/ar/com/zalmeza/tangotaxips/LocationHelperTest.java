/*
 * Drives HomeActivity's location startup under Robolectric. Each test signs a passenger in, sets
 * providers and fixes on the shadow LocationManager, builds the activity, and then answers its
 * permission request or its settings round trip by hand. The successful paths are judged by the
 * active-taxi count, which the tests await as the sign that a position was used. The failing paths
 * are judged by the dialog that is shown. Provider state and last-known fixes sit on the shadow
 * LocationManager, so each one is set before the activity or callback that should read it.
 */
package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

/** How the home screen gets the passenger's position: permission granted, denied, and no provider on. */
public class LocationHelperTest extends AppTest {

    /**
     * The activity is built only after signedIn, so it starts with a stored session. setup() runs
     * it through create, start and resume, and that is when it asks for the location permission.
     */
    private static HomeActivity home() throws Exception {
        signedIn("gabi@example.com");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> true);
        return home;
    }

    private static void waitForTaxiCount(final HomeActivity home) throws Exception {
        final TextView count = home.findViewById(R.id.taxis_activos_text);
        waitFor(() -> count.getText().length() > 0);
        // The test first waits for any text, so this checks the settled count rather than an empty
        // field. A result of four depends on which fix the activity picked: per the test's own
        // note, the Rosario fix has no taxi near.
        assertEquals("4", count.getText().toString());
    }

    @Test
    public void grantedPermissionStartsWithTheNewestKnownFix() throws Exception {
        ShadowLocationManager locations = shadowOf(HomeTest.locationManager());
        // Both providers are on, so both have a last-known fix the activity can choose between.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        HomeActivity home = home();
        // The activity asks for the permission during setup(). Reading back that request gives the
        // request code and permission array that the answer below must echo.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        // An hour-old fix in Rosario, where no taxi is near, and a newer one in Buenos Aires.
        Location old = HomeTest.fix(new LatLng(-32.9468, -60.6393));
        old.setProvider(LocationManager.NETWORK_PROVIDER);
        // 3600000 ms is one hour. This makes the network fix older than the GPS fix, which keeps
        // the current time.
        old.setTime(System.currentTimeMillis() - 3600000);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, old);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, HomeTest.fix(HomeTest.CENTRO));
        // The grant is recorded on the application before the callback, so any permission check
        // inside onRequestPermissionsResult sees it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Calls the callback directly with the activity's own request code, standing in for the
        // system's answer to the request.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForTaxiCount(home);
    }

    @Test
    public void deniedPermissionExplainsAndCanExit() throws Exception {
        HomeActivity home = home();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // No grant is recorded here, so the permission stays denied for any later check as well.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denied = (AlertDialog) HomeTest.shownDialog(home.getString(R.string.gps_permission_denied_msg));
        // The negative button is the exit choice; the assertion below expects it to finish the
        // activity.
        denied.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertTrue(home.isFinishing());
    }

    @Test
    public void noProviderOnIsToldAndTheSettingsResultStartsAgain() throws Exception {
        ShadowLocationManager locations = shadowOf(HomeTest.locationManager());
        // The permission is granted before the activity exists, so the flow under test is the
        // provider check rather than the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        HomeActivity home = home();
        // With both providers off, the activity is expected to show the dialog carrying
        // play_services_necesario.
        HomeTest.shownDialog(home.getString(R.string.play_services_necesario));

        // Back from the location settings (request 310) with the GPS turned on.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        home.onActivityResult(310, Activity.RESULT_OK, null);
        // A live fix is pushed after the restart, since no last-known fix was set in this test.
        locations.simulateLocation(HomeTest.fix(HomeTest.CENTRO));
        waitForTaxiCount(home);
    }
}
