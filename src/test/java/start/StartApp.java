package start;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import ar.com.zalmeza.tangotaxips.R;
import backend.Backend;

/**
 * Starts the app with Robolectric as its host, the way a phone does: the backend stand-in answers
 * its server names (the hosts setting), the device holds the account given as -Daccount, the
 * account chooser answers with it and the location provider gives -Dlat/-Dlng. It starts the
 * manifest's launcher activity, follows the screens the app opens by itself, writes each one as a
 * PNG under target/start/ and prints its visible texts; then it starts the launcher activity again,
 * as the next launch on the phone, which signs in from the stored session. The user's taps are
 * the sign-in button and the home screen's menu button, which opens the drawer. Not a test (its
 * name is outside Surefire's default includes, so `mvn test` leaves it out): the README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File("target/start");
    private ActivityController<? extends Activity> screen;
    private int shots;

    @Test
    public void start() throws Exception {
        Backend.start();
        // The provider that Android creates from the manifest at start, where Picasso finds its context.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        try {
            String account = System.getProperty("account", "ana@example.com");
            shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION);
            Location position = new Location(LocationManager.GPS_PROVIDER);
            position.setLatitude(Double.parseDouble(System.getProperty("lat", "-34.6037")));
            position.setLongitude(Double.parseDouble(System.getProperty("lng", "-58.3816")));
            position.setTime(System.currentTimeMillis());
            ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            locations.simulateLocation(position);
            dir.mkdirs();
            // Shots of an earlier run are removed, so the numbers of this run don't mix with them.
            for (File old : dir.listFiles()) {
                old.delete();
            }

            System.out.println("== Device: account " + account + ", position " + position.getLatitude() + ", " + position.getLongitude());
            Activity login = launch();
            show(login, "login");
            login.findViewById(R.id.ingresar).performClick();
            // The account chooser the sign-in opens answers with the account the device holds.
            Account held = AccountManager.get(app).getAccountsByType("com.google")[0];
            // getNextStartedActivity takes the chooser's intent off the queue, so follow(login)
            // waits for the screen started after sign-in instead of the chooser.
            shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, held.name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, held.type));
            Activity home = follow(login);
            show(home, "home");
            home.findViewById(R.id.drawer_toggle).performClick();
            settle();
            show(home, "home-drawer");
            // The first home screen is destroyed, so the next launch starts from nothing but the
            // stored session.
            screen.pause().stop().destroy();

            login = launch();
            show(login, "login-stored-session");
            show(follow(login), "home-stored-session");
            screen.pause().stop().destroy();
        } finally {
            Backend.stop();
        }
    }

    /** The launcher icon: the activity the manifest's MAIN/LAUNCHER filter names. */
    private Activity launch() throws Exception {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private Activity open(Intent intent) throws Exception {
        // The intent must name its component. An implicit intent has none, and this line throws.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // screen always holds the latest screen opened; settle and the destroys below act on it.
        screen = Robolectric.buildActivity(type, intent).setup();
        return screen.get();
    }

    /** Waits for the screen to start the next one (the server answers on Ion's threads) and opens it. */
    private Activity follow(Activity from) throws Exception {
        ActivityController<? extends Activity> previous = screen;
        // The wait is bounded at 15 s. On timeout the stuck screen is written out before failing.
        long end = System.currentTimeMillis() + 15000;
        while (shadowOf(from).peekNextStartedActivity() == null) {
            if (System.currentTimeMillis() > end) {
                show(from, "stuck");
                throw new AssertionError(from.getClass().getSimpleName() + " opened no next screen");
            }
            idle();
        }
        Activity next = open(shadowOf(from).getNextStartedActivity());
        // The previous screen is stopped after the next one opens, as on a device. It is destroyed
        // only if it finished, so a screen left in the back stack stays alive.
        previous.pause().stop();
        if (from.isFinishing()) {
            previous.destroy();
        }
        settle();
        return next;
    }

    /** Runs the main looper until the screen's texts stay the same for a second. */
    private void settle() throws Exception {
        // Returns after 1 s without a change in texts, or after 15 s in all, without failing
        // either way.
        long end = System.currentTimeMillis() + 15000;
        long quiet = System.currentTimeMillis();
        List<String> seen = texts(screen.get());
        while (System.currentTimeMillis() - quiet < 1000 && System.currentTimeMillis() < end) {
            idle();
            List<String> now = texts(screen.get());
            if (!now.equals(seen)) {
                seen = now;
                quiet = System.currentTimeMillis();
            }
        }
    }

    /** Runs the main looper (and its clock, for animations) for a moment. */
    private static void idle() throws InterruptedException {
        // Runs the tasks due within the next 20 ms of looper time, including animation frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Real time for the background threads, whose answers reach the looper only as they
        // arrive.
        Thread.sleep(20);
    }

    /** Draws the activity's window and its open dialogs to a PNG and prints their visible texts. */
    private void show(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The window must already be laid out: createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows(activity)) {
            int[] at = new int[2];
            // Each dialog is drawn at its own place on the screen, over the activity's window.
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        // The counter prefix keeps the files in the order the shots were taken.
        File file = new File(dir, ++shots + "-" + name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
        for (String text : texts(activity)) {
            System.out.println("   " + text);
        }
    }

    /** The activity's window and the dialogs it shows. */
    private static List<View> windows(Activity activity) {
        List<View> windows = new ArrayList<>();
        windows.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            // A dialog's context is often a wrapper around the activity, so it is unwrapped until
            // an Activity or a non-wrapper is reached.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            // getShownDialogs also keeps dialogs that have since closed, so isShowing drops those.
            if (owner == activity && dialog.isShowing()) {
                windows.add(dialog.getWindow().getDecorView());
            }
        }
        return windows;
    }

    /** The texts of the visible TextViews in the activity's window and dialogs, in tree order. */
    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        List<View> views = new ArrayList<>(windows(activity));
        while (!views.isEmpty()) {
            View view = views.remove(0);
            // A hidden view's whole subtree is skipped, along with any text in it.
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            // A TextView is a leaf here. One with empty text adds nothing.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                // Children go to the front in reverse, so they come out in order before later
                // siblings. For children A, B, C the inserts are C, B, A, and the front reads A,
                // B, C.
                for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                    views.add(0, ((ViewGroup) view).getChildAt(i));
                }
            }
        }
        return texts;
    }
}
