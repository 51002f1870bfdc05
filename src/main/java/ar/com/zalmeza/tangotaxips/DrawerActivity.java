/*
 * Adds a navigation drawer with home, trips and favourites entries to each activity that extends
 * it, and keeps a badge on the trips entry showing the count of new trips. onCreate builds the
 * drawer after the base setup, marks the entry for the current activity as selected, and routes
 * clicks to the load methods, which subclasses may override. checkStatus fetches the passenger
 * status from the backend and posts it on the default EventBus. Each started DrawerActivity is
 * registered between onStart and onStop, and it updates its badge on the main thread when that
 * event arrives.
 */
package ar.com.zalmeza.tangotaxips;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import ar.com.zalmeza.tangotaxips.events.PasajeroStatusEvent;
import ar.com.zalmeza.tangotaxips.model.PasajeroStatus;
import ar.com.zalmeza.tangotaxips.model.Session;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class DrawerActivity extends BaseActivity {

    /**
     * The order here must match the order in which onCreate adds the drawer items, because the
     * index in this array is used as the selected drawer position; an activity not listed here
     * gets no selected entry.
     */
    private static final Class[] ACTIVITY_CLASSES = new Class[]{HomeActivity.class, TripListActivity.class, FavoritoListActivity.class};

    protected Drawer drawer;

    /**
     * Identifier of the trips item, shared by its builder and by updateBadge so the badge lands on
     * that entry.
     */
    private static final long MENU_TRIPS = 10L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        PrimaryDrawerItem home = new PrimaryDrawerItem()
                .withSelectable(false)
                .withName(R.string.menu_home)
                .withIcon(GoogleMaterial.Icon.gmd_home);

        PrimaryDrawerItem viajes = new PrimaryDrawerItem()
                .withSelectable(false)
                .withIdentifier(MENU_TRIPS)
                .withBadgeStyle(new BadgeStyle().withColorRes(R.color.red).withTextColorRes(R.color.white))
                .withName(R.string.menu_viajes)
                .withIcon(GoogleMaterial.Icon.gmd_list);

        PrimaryDrawerItem favoritos = new PrimaryDrawerItem()
                .withSelectable(false)
                .withName(R.string.menu_favoritos)
                .withIcon(GoogleMaterial.Icon.gmd_star);

        DrawerBuilder drawerBuilder = new DrawerBuilder().withActivity(this);
        // The toolbar is optional: when the layout has none, the drawer is built without a toggle.
        if (toolbar != null) {
            drawerBuilder = drawerBuilder.withToolbar(toolbar).withActionBarDrawerToggle(true);
        }

        // Compares by class name, so only an exact listed class matches; a subclass of
        // HomeActivity, for example, selects nothing.
        for (int i = 0; i < ACTIVITY_CLASSES.length; i++) {
            Class clazz = ACTIVITY_CLASSES[i];
            if (clazz.getName().equals(this.getClass().getName())) {
                drawerBuilder = drawerBuilder.withSelectedItemByPosition(i);
            }
        }

        drawer = drawerBuilder.withCloseOnClick(true)
                .addDrawerItems(home, viajes, favoritos)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                        // Positions follow addDrawerItems: 0 is home, 1 is trips and 2 is
                        // favourites. While the session is marked blocked, home opens the blocked
                        // screen instead.
                        if (i == 0) {
                            if (Session.instance().isBloqueado()) {
                                loadBloqueo();
                            } else {
                                loadHome();
                            }
                        }
                        if (i == 1) {
                            loadViajes();
                        }
                        if (i == 2) {
                            loadFavoritos();
                        }
                        // Returning false leaves the event unconsumed, so the drawer's
                        // close-on-click behaviour still applies.
                        return false;
                    }
                }).build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with onStop so the activity receives status events only while
        // started; registering the same subscriber twice makes EventBus throw, and the pairing
        // avoids that.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    protected void loadViajes() {
        startActivity(new Intent(this, TripListActivity.class));
    }

    protected void loadFavoritos() {
        startActivity(new Intent(this, FavoritoListActivity.class));
    }

    protected void loadHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // Clears the task so Home becomes the only activity in it, rather than being stacked on
        // top of the current one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    protected void loadBloqueo() {
        startActivity(new Intent(this, BloqueoActivity.class));
    }

    /**
     * The request is fire-and-forget: any exception or non-200 status is dropped silently and
     * nothing is posted, so badges keep their previous value.
     */
    public static void checkStatus(Context context) {
        Ion.with(context)
                .load("https://api.backend.example:28080/tangotaxi/rest/pasajeros/status")
                .as(PasajeroStatus.class)
                .withResponse()
                .setCallback(new FutureCallback<Response<PasajeroStatus>>() {
                    @Override
                    public void onCompleted(Exception e, Response<PasajeroStatus> result) {
                        if (e != null || result.getHeaders().code() != 200) {
                            return;
                        }
                        PasajeroStatus status = result.getResult();
                        if (status != null) {
                            EventBus.getDefault().post(new PasajeroStatusEvent(status));
                        }
                    }
                });
    }

    public interface StatusCallback {
        void done(PasajeroStatus pasajeroStatus);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPasajeroStatus(PasajeroStatusEvent event) {
        // A positive count shows as text, so 3 new trips gives the badge "3"; a null or 0 count
        // passes null, which clears the badge.
        drawer.updateBadge(MENU_TRIPS, event.getStatus().getNuevosTrips() != null && event.getStatus().getNuevosTrips() > 0 ? new StringHolder(event.getStatus().getNuevosTrips().toString()) : null);
    }
}
