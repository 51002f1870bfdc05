package ar.com.zalmeza.tangotaxips;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.Trip;

/**
 * The screens from a requested trip to its taxi: the trip as TripRequestFragment leaves it, the
 * screens opened as the app opens them and closed after each test (their fragments listen on the
 * shared EventBus), and what the user sees on them.
 */
@Config(qualifiers = "h1200dp")
abstract class TripScreens extends AppTest {

    /** The trip's origin: seeded taxis 1 to 4 are within the range, 5 and 6 beyond it. */
    static final double LAT = -34.6037, LNG = -58.3816;

    /** A trip the signed-in passenger asked for, kept as the session's current trip. */
    static Trip tripRequested(double lat, double lng) throws Exception {
        // Every trip belongs to the passenger signed in here.
        long userId = signedIn("ana@example.com");
        String body = "{\"startStreet\":\"Corrientes\",\"startNumber\":\"1000\",\"startLatitude\":" + lat
                + ",\"startLongitude\":" + lng + ",\"endStreet\":\"Florida\",\"endNumber\":\"500\","
                + "\"endLatitude\":-34.6,\"endLongitude\":-58.375,\"pasajeroId\":" + userId + "}";
        Trip trip = new Gson().fromJson(http("POST", "/trip", body), Trip.class);
        // The session keeps the trip as fetched again by id, not as the POST answered it.
        Session.instance().setCurrentTrip(new Gson().fromJson(http("GET", "/trip/" + trip.getId(), null), Trip.class));
        return trip;
    }

    /** The selection screen once its lists have come. */
    ActivityController<TaxiSelectionActivity> selection() throws Exception {
        ActivityController<TaxiSelectionActivity> c = screen(TaxiSelectionActivity.class, null);
        final TaxiSelectionActivity a = c.get();
        // Either rows laid out or the empty view shown means the lists came.
        waitFor(() -> ((RecyclerView) a.findViewById(R.id.taxi_list)).getChildCount() > 0
                || a.findViewById(R.id.taxi_empty).getVisibility() == View.VISIBLE);
        return c;
    }

    /** The texts the user sees in the view, in order. */
    static List<String> shown(View v) {
        List<String> out = new ArrayList<>();
        // GONE and INVISIBLE views are left out, with all their children.
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Empty texts are skipped, so a row's first text is its first non-empty one.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(shown(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The first text of each row of the list, in order. */
    static List<String> rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.taxi_list);
        List<String> out = new ArrayList<>();
        // Only rows laid out on screen are children, which is what the tall h1200dp qualifier on
        // the class makes room for.
        for (int i = 0; i < list.getChildCount(); i++) {
            // A visible row with no text makes get(0) throw.
            out.add(shown(list.getChildAt(i)).get(0));
        }
        return out;
    }

    /** Taps the row that starts with the text; answers the screen it opens for a result. */
    static Intent tapRow(Activity a, String text) {
        RecyclerView list = a.findViewById(R.id.taxi_list);
        // The text must be on a laid-out row; rows lists children in order, so its index is the
        // child's.
        list.getChildAt(rows(a).indexOf(text)).performClick();
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /**
     * True once the image view shows the server's driver image (a 16-pixel square). Picasso hands
     * its images over in batches after a delay on its dispatcher's clock, so the clock moves on.
     */
    static boolean showsServerImage(View image) {
        // Each call moves the main clock on by 250 ms, so polling it lets Picasso's delayed
        // batches arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Drawable d = ((ImageView) image).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 16;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the last dialog on screen (not the progress one; null if none), then OK when asked. */
    static String dialog(boolean ok) {
        // Pending main-thread work is run first, so dialogs posted meanwhile are shown.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Later dialogs overwrite earlier ones, so the newest AlertDialog still showing wins.
            if (shown instanceof AlertDialog && shown.isShowing()) {
                d = (AlertDialog) shown;
            }
        }
        if (d == null) {
            return null;
        }
        String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        if (ok) {
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // This runs the work the OK button posts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return message;
    }
}
