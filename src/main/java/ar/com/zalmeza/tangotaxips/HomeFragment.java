/*
 * Runs the passenger home screen: a map where the user places an origin marker within 30 km of the
 * current fix, then a destination by tapping the map, searching a place or picking a saved
 * location. The driving route between the two points is drawn and the camera is fitted around it.
 * The mPedir button then reverse-geocodes the origin, then the destination, and opens
 * TripRequestActivity with both. On start the app version is checked with the server. On each
 * resume the user's current trip is fetched, and the user is sent to the screen matching its state
 * or asked whether to continue or discard a pending one. Location arrives through LocationHelper
 * callbacks into mCurrentLocation, which most map actions need, and dialog answers return through
 * the ISimpleDialogListener methods, told apart by request code.
 */
package ar.com.zalmeza.tangotaxips;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.zalmeza.tangotaxips.api.StandardResponseCallback;
import ar.com.zalmeza.tangotaxips.events.PasajeroStatusEvent;
import ar.com.zalmeza.tangotaxips.location.AddressResultReceiver;
import ar.com.zalmeza.tangotaxips.location.FetchAddressIntentService;
import ar.com.zalmeza.tangotaxips.location.LocationHelper;
import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.Trip;
import ar.com.zalmeza.tangotaxips.model.Ubicacion;

import com.android2ee.formation.librairies.google.map.utils.direction.DCACallBack;
import com.android2ee.formation.librairies.google.map.utils.direction.GDirectionsApiUtils;
import com.android2ee.formation.librairies.google.map.utils.direction.model.GDLegs;
import com.android2ee.formation.librairies.google.map.utils.direction.model.GDPath;
import com.android2ee.formation.librairies.google.map.utils.direction.model.GDPoint;
import com.android2ee.formation.librairies.google.map.utils.direction.model.GDirection;
import com.android2ee.formation.librairies.google.map.utils.direction.util.GDirectionData;
import com.android2ee.formation.librairies.google.map.utils.direction.util.Mode;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All trip-building state lives in fields of this fragment; the implemented listener interfaces
 * are how map taps and drags, geocoder results, location updates and dialog buttons reach it.
 */
public class HomeFragment extends HelpFragment implements ISimpleDialogListener, OnMapReadyCallback,
        GoogleMap.OnMarkerDragListener, GoogleMap.OnMapClickListener, AddressResultReceiver.AddressResultListener, LocationHelper.LocationListener {

    /**
     * Request codes tag activity results and the dialogs shown through setTargetFragment, and the
     * button callbacks branch on them; all thirteen values are distinct, which that branching
     * relies on.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 400;
    public static final int PLACE_SEARCH_REQUEST_CODE = 401;

    /**
     * These two are not activity results: they are passed to FetchAddressIntentService and come
     * back in onAddressReceived, to tell the origin lookup from the destination lookup.
     */
    private static final int DEST_REQUEST_CODE = 202;
    private static final int SRC_REQUEST_CODE = 201;
    private static final int UBICACION_PICKER_REQUEST = 501;
    private static final int TRIP_PENDIENTE_CODE = 301;
    private static final int GPS_ERROR_CODE = 304;
    private static final int REQUEST_RESOLVE_LOCATION_SETTINGS = 510;
    public static final int ASK_LOCATION_PERMISSION_CODE = 307;
    public static final int PERMISSION_DENIED_CODE = 308;
    private static final int VERSION_OBLIGATORIO_CODE = 305;
    private static final int VERSION_NUEVA_CODE = 306;
    private static final int DISTANCE_WARN_CODE = 303;

    /**
     * Null until onMapReady runs, which happens some time after getMapAsync.
     */
    private GoogleMap mGoogleMap;
    private CardView mBusquedaCard;
    /**
     * Origin marker. While it is null, a map tap sets the origin; once it exists, a tap sets the
     * destination.
     */
    private Marker mMarker;
    /**
     * Destination marker; mPedir is made visible when it is first created.
     */
    private Marker mMarkerDest;
    private TextView mTaxisActivos;
    private TextView mBusqueda;
    private View mTaxisActivosFrame;
    /**
     * Becomes true after the first active-taxi request that returns without error, even if the
     * count is zero. After that, onLocation stops asking.
     */
    private boolean taxisActivosOk;
    private ImageView mHistorial;
    private View drawerBadge;

    /**
     * Latest fix from LocationHelper, null until the first onLocation. Origin placement, place
     * search and the trip request all refuse to go on while it is null.
     */
    private Location mCurrentLocation;
    private AddressResultReceiver mAddressReceiver;
    /**
     * Street, number, locality and province fields are filled by onAddressReceived, the origin
     * ones first, then the destination ones.
     */
    private String srcStreet;
    private String srcNumber;
    private String destStreet;
    private String destNumber;
    /**
     * At most one of destUbicacion and placeName is non-null at any time, because each setter of
     * one clears the other. They supply the destination reference for the trip request.
     */
    private Ubicacion destUbicacion;
    private String placeName;

    private View mPedir;

    private String srcLocality;
    private String srcAdminArea;
    private String dstLocality;
    private String dstAdminArea;

    /**
     * srcLatLng keeps the last accepted origin, so a drag past the distance limit can put the
     * marker back there. Both points must be set before a route is requested.
     */
    private LatLng srcLatLng;
    private LatLng dstLatLng;

    /**
     * Polylines currently drawn for the route; they are removed when a new route arrives and when
     * a pending trip is cancelled.
     */
    private List<Polyline> mCurrentRoute;

    private String selectedEmail;

    /**
     * Created in onAttach and cleared in onDetach, so it exists from attach through onStart and
     * onStop.
     */
    private LocationHelper locationHelper;

    public HomeFragment() {
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The map fragment is added with the activity's fragment manager, not this fragment's
        // child manager, so its lifecycle follows the activity; a recreated view takes the one
        // the activity restored instead of adding another.
        SupportMapFragment mf = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map_container);
        if (mf == null) {
            mf = SupportMapFragment.newInstance();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.map_container, mf).commit();
        }
        // The map arrives later through onMapReady; until then mGoogleMap stays null.
        mf.getMapAsync(this);

        // A Handler built with no Looper binds to the calling thread's looper, here the main
        // thread, so geocoder results reach onAddressReceived and onAddressFetchFailed on the UI
        // thread.
        mAddressReceiver = new AddressResultReceiver(getActivity(), new Handler(), this);

        mPedir = v.findViewById(R.id.pedir);
        mPedir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both markers are needed. The button is hidden until the destination marker
                // exists, so this mainly guards the state after a reset.
                if (mMarker == null || mMarkerDest == null) {
                    return;
                }

                // The trip request sends the user's coordinates from mCurrentLocation, so the flow
                // stops here when there is no fix.
                if (mCurrentLocation == null) {
                    showError(getString(R.string.gps_no_location), GPS_ERROR_CODE, HomeFragment.this);
                    return;
                }

                // Starts a chain: origin geocode, then destination geocode from onAddressReceived,
                // then TripRequestActivity.
                fetchSrcAddress();
            }
        });
        mPedir.setVisibility(View.GONE);

        mBusquedaCard = (CardView) v.findViewById(R.id.busqueda_card);
        mBusquedaCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker returns a saved Ubicacion, handled in onActivityResult under
                // UBICACION_PICKER_REQUEST.
                Intent intent = new Intent(getActivity(), UbicacionPicker.class);
                startActivityForResult(intent, UBICACION_PICKER_REQUEST);
            }
        });

        mBusqueda = (TextView) v.findViewById(R.id.busqueda_text);
        mBusqueda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent;
                // The search results are biased around the user's position, so there is nothing to
                // search from without a fix.
                if (mCurrentLocation == null) {
                    return;
                }
                try {
                    // toBounds turns the fix into a box reaching about 20 km in each direction.
                    // The result comes back under PLACE_SEARCH_REQUEST_CODE.
                    intent =
                            new PlaceAutocomplete
                                    .IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                                    .setBoundsBias(toBounds(new LatLng(mCurrentLocation.getLatitude(),
                                            mCurrentLocation.getLongitude()), 20000))
                                    .build(getActivity());
                    startActivityForResult(intent, PLACE_SEARCH_REQUEST_CODE);
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                    showError(getString(R.string.play_services_necesario));
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                    showError(getString(R.string.play_services_necesario));
                }
            }
        });
        // Stays hidden until onMapClick places the origin marker.
        mBusquedaCard.setVisibility(View.GONE);

        v.findViewById(R.id.drawer_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawerActivity) getActivity()).drawer.openDrawer();
            }
        });
        drawerBadge = v.findViewById(R.id.drawer_badge);
        drawerBadge.setVisibility(View.GONE);

        mHistorial = (ImageView) v.findViewById(R.id.historial);
        mTaxisActivos = (TextView) v.findViewById(R.id.taxis_activos_text);
        mTaxisActivosFrame = v.findViewById(R.id.taxis_activos_frame);
        mTaxisActivosFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentLocation == null) {
                    SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                            .setMessage(R.string.taxis_activos_problema_gps)
                            .setCancelable(false)
                            .setCancelableOnTouchOutside(false)
                            .setTitle(R.string.taxis_activos_titulo)
                            .setPositiveButtonText(android.R.string.ok)
                            .show();
                } else {
                    // The text is set only for a non-zero count, so empty text means no taxis. "1"
                    // selects the singular message; any other value, for example "3", is formatted
                    // into taxis_activos_varios.
                    final String count = (mTaxisActivos.getText().length() != 0 ? mTaxisActivos.getText().toString() : null);
                    final String message = (count == null ? getString(R.string.taxis_activos_no_hay) :
                            (count.equals("1") ? getString(R.string.taxis_activos_uno) :
                                    getString(R.string.taxis_activos_varios, count)));
                    SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                            .setMessage(message)
                            .setCancelable(false)
                            .setCancelableOnTouchOutside(false)
                            .setTitle(R.string.taxis_activos_titulo)
                            .setPositiveButtonText(android.R.string.ok)
                            .show();
                }
            }
        });
        // Becomes visible only when cantidadTaxisActivos gets a non-zero count.
        mTaxisActivosFrame.setVisibility(View.GONE);

        return v;
    }

    /**
     * The corners are offset along the diagonals, heading 225 for southwest and 45 for northeast,
     * by radius·√2. For 20000 that is about 28284 m, which is roughly 20 km south and 20 km west
     * of the center, so the box's half-width and half-height are each about the radius.
     */
    public LatLngBounds toBounds(LatLng center, double radius) {
        LatLng southwest = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 225);
        LatLng northeast = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 45);
        return new LatLngBounds(southwest, northeast);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onAttach has already created locationHelper by this point.
        locationHelper.start();
        checkVersion();

        // Registration lasts from here to onStop, so onPasajeroStatus only runs while the fragment
        // is started.
        EventBus.getDefault().register(this);
        DrawerActivity.checkStatus(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from another screen reroutes the user again if a
        // trip exists.
        checkTrip();
    }

    private void cantidadTaxisActivos(Double latitude, Double longitude) {
        // The doubles are concatenated in Java's default form; for example -34.6 and -58.4 give
        // "/taxi/cantidadTaxisActivos/-34.6/-58.4".
        String uri = "/taxi/cantidadTaxisActivos/" + latitude + "/" + longitude;

        Ion.with(this)
                .load(getServerUri(uri).toString())
                .as(new TypeToken<Map<String, Object>>() {
                })
                .setCallback(new FutureCallback<Map<String, Object>>() {
                    @Override
                    public void onCompleted(Exception e, Map<String, Object> result) {
                        if (e != null || result == null) {
                            return;
                        }

                        // Gson reads untyped JSON numbers as Double, hence the cast. intValue
                        // truncates, so 3.0 becomes "3".
                        Double cantidadTaxis = (Double) result.get("cantidadTaxisActivos");
                        if (cantidadTaxis != null && cantidadTaxis != 0) {
                            mTaxisActivosFrame.setVisibility(View.VISIBLE);
                            mTaxisActivos.setText(Integer.toString(cantidadTaxis.intValue()));
                        }
                        // Set even when the count is zero or missing, so only failed requests are
                        // retried on later fixes.
                        taxisActivosOk = true;
                    }
                });

    }


    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart: stops updates and ends the EventBus registration.
        locationHelper.stop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        if (c instanceof Activity) {
            // Created only when absent. Because onDetach clears it, each new attach builds a
            // helper bound to that activity.
            if (locationHelper == null) {
                locationHelper = LocationHelper.with((Activity) c, this);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        locationHelper = null;
    }

    /**
     * Returns null before onAttach and after onDetach.
     */
    public LocationHelper getLocationHelper() {
        return locationHelper;
    }

    private void checkVersion() {
        // Sends the installed versionName to the server and blocks the UI until the reply. An
        // update dialog follows only when the reply flags a newer version and says whether
        // installing it is mandatory.
        final String version;
        try {
            PackageInfo pInfo = getActivity().getPackageManager().
                    getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info no request is made, and the UI was never blocked.
            return;
        }

        String uri = "/versionaplicacion/haceFaltaInstalar/" + version + "/PASAJERO";
        blockUI();

        Ion.with(this)
                .load("POST", getServerUri(uri).toString())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Unblocking comes first, so every completion, including errors, releases
                        // the UI.
                        unblockUI();

                        if (e != null) {
                            return;
                        }

                        // Returns unless versionMasNueva is present and true and
                        // obligatorioInstalar is present.
                        if (!(result.has("versionMasNueva")
                                && result.get("versionMasNueva").getAsBoolean()
                                && result.has("obligatorioInstalar"))) {
                            return;
                        }

                        // A mandatory update's negative button finishes the activity. An optional
                        // update's negative button has no branch, so it just closes the dialog.
                        // Both positive buttons open the store page.
                        if (result.get("obligatorioInstalar").getAsBoolean()) {
                            SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                                    .setTitle(R.string.version_obligatorio_title)
                                    .setMessage(R.string.version_obligatorio_msg)
                                    .setPositiveButtonText(R.string.version_obligatorio_yes)
                                    .setNegativeButtonText(R.string.version_obligatorio_no)
                                    .setTargetFragment(HomeFragment.this, VERSION_OBLIGATORIO_CODE)
                                    .setCancelableOnTouchOutside(false)
                                    .setCancelable(false)
                                    .show();
                        } else {
                            SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                                    .setTitle(R.string.version_nueva_title)
                                    .setMessage(R.string.version_nueva_msg)
                                    .setPositiveButtonText(R.string.version_nueva_yes)
                                    .setNegativeButtonText(R.string.version_nueva_no)
                                    .setTargetFragment(HomeFragment.this, VERSION_NUEVA_CODE)
                                    .setCancelableOnTouchOutside(false)
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                });
    }

    private void checkTrip() {
        // Fetches the user's current trip and stores it in Session; a null result clears the
        // stored trip.
        String url = "/trip/pasajero/" + Session.instance().getUserId();

        doGetObject(url, Trip.class, new FutureCallback<Trip>() {
            @Override
            public void onCompleted(Exception e, Trip result) {
                Session.instance().setCurrentTrip(result);
                // Confirmed, at-origin and with-passenger trips open the trip screen. A selected
                // taxi waits for confirmation. A trip still choosing a taxi asks the user. Any
                // other state does nothing, and no help hint is shown while a trip exists.
                if (result != null) {
                    switch (result.getEstado()) {
                        case TAXI_CONFIRMADO:
                        case TAXI_EN_ORIGEN:
                        case TAXI_CON_PASAJERO:
                            goToTrip();
                            break;
                        case TAXI_SELECCIONADO:
                            goToWaitingConfirm();
                            break;
                        case ELIGIENDO_TAXI:
                            confirmPendingTrip(result);
                            break;
                    }
                    return;
                }
                // The origin hint is shown only if no origin has been placed yet, so a resume in
                // the middle of selection keeps the current hint.
                if (mMarker == null) {
                    showHelp(getString(R.string.help_seleccionar_origen));
                }
            }
        });
    }

    private void goToTrip() {
        Intent intent = new Intent(getActivity(), OnTripActivity.class);
        // NEW_TASK with CLEAR_TASK leaves OnTripActivity as the only activity in its task, so Back
        // does not return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Passes on the host intent's "chat" flag, which is false when the extra is absent.
        if (getActivity().getIntent() != null)
            intent.putExtra("chat", getActivity().getIntent().getBooleanExtra("chat", false));

        startActivity(intent);
    }

    private void goToWaitingConfirm() {
        // Unlike goToTrip, this keeps the home screen on the back stack.
        startActivity(new Intent(getActivity(), WaitingConfirmationActivity.class));
    }

    private void confirmPendingTrip(Trip result) {
        // Each side becomes "street number" or, without a street, the description; without both it
        // stays empty. For example "Corrientes" and "1234" give "Corrientes 1234". A number is
        // used only when a street is present.
        String source = "";
        String dest = "";

        if (!TextUtils.isEmpty(result.getStartStreet())) {
            source += result.getStartStreet();
            if (!TextUtils.isEmpty(result.getStartNumber())) {
                source += " " + result.getStartNumber();
            }
        } else if (!TextUtils.isEmpty(result.getStartDescription())) {
            source += result.getStartDescription();
        }

        if (!TextUtils.isEmpty(result.getEndStreet())) {
            dest += result.getEndStreet();
            if (!TextUtils.isEmpty(result.getEndNumber())) {
                dest += " " + result.getEndNumber();
            }

        } else if (!TextUtils.isEmpty(result.getEndDescription())) {
            dest += result.getEndDescription();
        }

        // Continue opens TaxiSelectionActivity and discard cancels the trip on the server, both
        // through TRIP_PENDIENTE_CODE in the button callbacks.
        SimpleDialogFragment
                .createBuilder(getActivity(), getFragmentManager())
                .setTitle(R.string.trip_pendiente)
                .setMessage(R.string.trip_pendiente_detalles, source, dest)
                .setPositiveButtonText(R.string.trip_pendiente_continuar)
                .setNegativeButtonText(R.string.trip_pendiente_descartar)
                .setTargetFragment(this, TRIP_PENDIENTE_CODE)
                .setCancelableOnTouchOutside(false)
                .setCancelable(false)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these two request codes are handled; any other result is ignored.
        switch (requestCode) {
            case PLACE_SEARCH_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    Place place = PlaceAutocomplete.getPlace(getActivity(), data);

                    LatLng placeLatLng = place.getLatLng();
                    // With no place name the placeholder text comes back and placeName is cleared,
                    // so no destination reference is passed on.
                    if (place.getName() != null) {
                        placeName = place.getName().toString();
                        mBusqueda.setText(place.getName());
                    } else {
                        placeName = null;
                        mBusqueda.setText(R.string.home_buscar_lugar);
                    }
                    dstLatLng = placeLatLng;
                    // A saved location chosen before no longer describes the destination.
                    destUbicacion = null;

                    // Creates the marker as onMapClick would, including showing mPedir. If a
                    // destination already exists, it is only moved.
                    if (mMarkerDest == null) {
                        mMarkerDest = mGoogleMap.addMarker(new MarkerOptions()
                                .position(placeLatLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.trip_end_map))
                                .anchor(0.5f, 0.33f)
                                .draggable(true)
                                .title(getString(R.string.destino)));
                        showHelp(getString(R.string.help_listo_para_pedir));
                        mPedir.setVisibility(View.VISIBLE);
                    } else {
                        mMarkerDest.setPosition(placeLatLng);
                    }
                    // Requests a route for the new destination and reframes the camera.
                    displayTripBounds();

                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Trip")
                            .setAction("Place Search")
                            .setValue(1)
                            .build());
                }
                break;
            case UBICACION_PICKER_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns the chosen location as a Serializable extra named
                    // "ubicacion".
                    Ubicacion ubicacion = (Ubicacion) data.getSerializableExtra("ubicacion");
                    processUbicacion(ubicacion);
                }
                break;
        }
    }

    private void processUbicacion(Ubicacion u) {
        // The old destination marker is removed first so that onMapClick sees no destination and
        // places a new one at the saved location; a place name searched before is dropped.
        if (mMarkerDest != null) {
            mMarkerDest.remove();
            mMarkerDest = null;
        }
        destUbicacion = u;
        placeName = null;
        // A blank or whitespace-only description falls back to the placeholder.
        if (destUbicacion.getDescripcion() != null && !destUbicacion.getDescripcion().trim().isEmpty()) {
            mBusqueda.setText(destUbicacion.getDescripcion().trim());
        } else {
            mBusqueda.setText(R.string.home_buscar_lugar);
        }
        // The card that leads here is visible only while an origin marker exists, so onMapClick
        // takes its destination branch. That branch sets dstLatLng, draws the route and shows
        // mPedir.
        onMapClick(new LatLng(u.getLatitud(), u.getLongitud()));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map can become ready after the fragment has left its activity; then nothing is set
        // up.
        if (isDetached() || getActivity() == null) {
            return;
        }

        mGoogleMap = googleMap;
        mGoogleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style));
        mGoogleMap.getUiSettings().setCompassEnabled(false);
        mGoogleMap.setOnMarkerDragListener(this);
        mGoogleMap.setOnMapClickListener(this);
        // A fix may already have arrived before the map, so the camera is centered here too.
        showLocation();
    }

    private void showLocation() {
        // Needs the map, a fix and a visible fragment. Whichever of map-ready and first fix comes
        // last moves the camera, at zoom 17.
        if (mGoogleMap != null && mCurrentLocation != null && isVisible()) {
            LatLng location = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17));
        }
    }

    /**
     * Intentionally empty: positions are read only when a drag ends.
     */
    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // The origin limit is measured from the current fix, so without one the drop is not
        // checked.
        if (marker.getId().equals(mMarker.getId())) {
            if (mCurrentLocation == null) {
                showError(getString(R.string.gps_no_location), GPS_ERROR_CODE, this);
                return;
            }
            // A drop past the limit snaps the marker back to the last accepted origin. The route
            // is reframed either way.
            if (!checkMaxDistance(marker.getPosition())) {
                warnMaxDistance();
                mMarker.setPosition(srcLatLng);
            } else {
                srcLatLng = marker.getPosition();
            }
            displayTripBounds();
        } else if (mMarkerDest != null && marker.getId().equals(mMarkerDest.getId())) {
            // The destination has no distance limit. The dropped point no longer matches a
            // searched place or saved location, so the label and both references are reset.
            dstLatLng = marker.getPosition();
            mBusqueda.setText(R.string.home_buscar_lugar);
            placeName = null;
            destUbicacion = null;
            displayTripBounds();
        }
    }

    private boolean checkMaxDistance(LatLng position) {
        // Callers check mCurrentLocation for null first, since it is read here unguarded. For
        // example, 31000 m gives false and 29000 m gives true.
        float result[] = new float[1];
        Location.distanceBetween(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(),
                position.latitude, position.longitude, result);
        // The limit is 30 * 1000 metres, that is 30 km, and distanceBetween writes its result in
        // metres; a point exactly at the limit still passes.
        return !(result[0] > 30 * 1000);
    }

    private void warnMaxDistance() {
        // The limit in metres, 30000, is passed as the message's format argument.
        // DISTANCE_WARN_CODE has no branch in the button callbacks, so OK only closes the dialog.
        SimpleDialogFragment
                .createBuilder(getActivity(), getFragmentManager())
                .setTitle(R.string.distance_warn)
                .setMessage(R.string.distance_warn_msg, 30 * 1000)
                .setPositiveButtonText(android.R.string.ok)
                .setTargetFragment(this, DISTANCE_WARN_CODE)
                .show();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // The first tap places the origin, the second the destination. Once both exist, taps do
        // nothing and markers move only by dragging.
        if (mMarker == null) {
            if (mCurrentLocation == null) {
                showError(getString(R.string.gps_no_location), GPS_ERROR_CODE, this);
                return;
            }
            // A tap farther than 30 km from the fix places nothing and only warns.
            if (checkMaxDistance(latLng)) {
                srcLatLng = latLng;
                mMarker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.trip_start_map))
                        .anchor(0.5f, 0.33f)
                        .draggable(true)
                        .title(getString(R.string.origen)));
                showHelp(getString(R.string.help_seleccionar_destino));
                // Reveals the search card, the only way into place search and saved locations.
                mBusquedaCard.setVisibility(View.VISIBLE);
            } else {
                warnMaxDistance();
            }
        } else if (mMarkerDest == null) {
            // Unlike the origin, the destination is not distance-checked.
            dstLatLng = latLng;
            mMarkerDest = mGoogleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.trip_end_map))
                    .anchor(0.5f, 0.33f)
                    .draggable(true)
                    .title(getString(R.string.destino)));
            displayTripBounds();
            showHelp(getString(R.string.help_listo_para_pedir));
            mPedir.setVisibility(View.VISIBLE);
        }
    }

    private void displayTripBounds() {
        // Both points are needed; with only an origin there is nothing to route.
        if (srcLatLng == null || dstLatLng == null) {
            return;
        }

        // Requests a driving route between the two points; the callback draws it and fits the
        // camera.
        GDirectionsApiUtils.getDirection(new DCACallBack() {
            @Override
            public void onDirectionLoaded(List<GDirection> gDirections) {
                // The bounds always include both endpoints, so the camera is still fitted when no
                // route comes back.
                LatLngBounds.Builder builder = LatLngBounds.builder()
                        .include(srcLatLng)
                        .include(dstLatLng);

                if (gDirections != null && !gDirections.isEmpty()) {
                    GDirection direction = gDirections.get(0);
                    // Old polylines are removed only when a route arrives; an empty result leaves
                    // the previous route drawn.
                    if (mCurrentRoute != null) {
                        for (Polyline polyline : mCurrentRoute) {
                            polyline.remove();
                        }
                    }
                    mCurrentRoute = new ArrayList<>();

                    PolylineOptions polylineOptions = new PolylineOptions()
                            .width(15)
                            .zIndex(5)
                            .color(ContextCompat.getColor(getActivity(), R.color.primary));

                    for (GDLegs gdLegs : direction.getLegsList()) {
                        for (GDPath gdPath : gdLegs.getPathsList()) {
                            for (GDPoint gdPoint : gdPath.getPath()) {
                                LatLng point = gdPoint.getLatLng();
                                polylineOptions.add(point);
                                builder.include(point);
                            }
                            mCurrentRoute.add(mGoogleMap.addPolyline(polylineOptions));
                        }
                    }
                }

                LatLngBounds bounds = builder.build();

                // currentTooltip comes from the base class. The free map area runs from the
                // tooltip's bottom edge down to the top of the search card.
                float posY = currentTooltip.getY() + currentTooltip.getHeight();
                float maxY = mBusquedaCard.getY();

                Point screenSize = new Point();
                getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);

                float width = screenSize.x;
                float height = maxY - posY;

                // Free height over screen width: for example 900 px free on a 1080 px screen gives
                // about 0.83.
                float available = height / width;

                Projection projection = mGoogleMap.getProjection();

                Point southwest = projection.toScreenLocation(bounds.southwest);
                Point northeast = projection.toScreenLocation(bounds.northeast);

                int dy = Math.abs(northeast.y - southwest.y);
                int dx = Math.abs(northeast.x - southwest.x);

                // The route box's aspect ratio on screen at the current projection. A purely
                // north-south box has dx 0 and gives Infinity, and a single point gives NaN; both
                // end up in the multiplier 8 branch.
                float ratio = (float) dy / dx;

                // Padding grows with how the route's aspect ratio compares to the free map area
                int mult = 2;
                // With available 0.83: ratio 0.5 gives 2, ratio 0.95 differs by 0.12 and gives 4,
                // and ratio 1.5 gives 8. Padding is that multiplier times the margin dimension, in
                // pixels.
                if (ratio < available) {
                    mult = 2;
                } else {
                    if (Math.abs(ratio - available) < 0.2) {
                        mult = 4;
                    } else {
                        mult = 8;
                    }
                }

                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mult * getResources().getDimensionPixelSize(R.dimen.margin)));
            }
        }, new GDirectionData.Builder(srcLatLng, dstLatLng).setMode(Mode.MODE_DRIVING).build());
    }

    private void fetchSrcAddress() {
        // Blocks the UI until onAddressReceived or onAddressFetchFailed comes back tagged
        // SRC_REQUEST_CODE.
        blockUI();
        FetchAddressIntentService.fetchAddress(getActivity(),
                mMarker.getPosition().latitude,
                mMarker.getPosition().longitude,
                mAddressReceiver,
                SRC_REQUEST_CODE
        );
    }

    private void fetchDestAddress() {
        // Called only from onAddressReceived after the origin address arrives, so the two lookups
        // never overlap.
        blockUI();
        FetchAddressIntentService.fetchAddress(getActivity(),
                mMarkerDest.getPosition().latitude,
                mMarkerDest.getPosition().longitude,
                mAddressReceiver,
                DEST_REQUEST_CODE
        );
    }

    @Override
    public void onAddressFetchFailed(int requestCode) {
        // A failure at either step stops the chain: the UI is released and no trip screen opens.
        unblockUI();
    }

    @Override
    public void onAddressReceived(String calle, String altura, String localidad, String provincia, int requestCode) {
        // Unblocking comes before the detach check, so the UI is released even when the result is
        // dropped.
        unblockUI();
        if (isDetached() || getActivity() == null) {
            return;
        }

        if (requestCode == SRC_REQUEST_CODE) {
            srcStreet = calle;
            srcNumber = altura;
            srcLocality = localidad;
            srcAdminArea = provincia;

            // Starts the second lookup, which blocks the UI again.
            fetchDestAddress();
        } else if (requestCode == DEST_REQUEST_CODE) {
            destStreet = calle;
            destNumber = altura;
            dstLocality = localidad;
            dstAdminArea = provincia;

            Intent intent = new Intent(getActivity(), TripRequestActivity.class);
            intent.putExtra(TripRequestActivity.EXTRA_SRC_STREET, srcStreet);
            intent.putExtra(TripRequestActivity.EXTRA_SRC_NUMBER, srcNumber);
            // Coordinates are read from the markers as they are now, not from srcLatLng or
            // dstLatLng.
            intent.putExtra(TripRequestActivity.EXTRA_SRC_LATITUDE, mMarker.getPosition().latitude);
            intent.putExtra(TripRequestActivity.EXTRA_SRC_LONGITUDE, mMarker.getPosition().longitude);
            intent.putExtra(TripRequestActivity.EXTRA_SRC_LOCALITY, srcLocality);
            intent.putExtra(TripRequestActivity.EXTRA_SRC_ADMIN_AREA, srcAdminArea);
            intent.putExtra(TripRequestActivity.EXTRA_DEST_STREET, destStreet);
            intent.putExtra(TripRequestActivity.EXTRA_DEST_NUMBER, destNumber);
            intent.putExtra(TripRequestActivity.EXTRA_DEST_LATITUDE, mMarkerDest.getPosition().latitude);
            intent.putExtra(TripRequestActivity.EXTRA_DEST_LONGITUDE, mMarkerDest.getPosition().longitude);
            intent.putExtra(TripRequestActivity.EXTRA_DEST_LOCALITY, dstLocality);
            intent.putExtra(TripRequestActivity.EXTRA_DEST_ADMIN_AREA, dstAdminArea);
            intent.putExtra(TripRequestActivity.EXTRA_USER_LATITUDE, mCurrentLocation.getLatitude());
            intent.putExtra(TripRequestActivity.EXTRA_USER_LONGITUDE, mCurrentLocation.getLongitude());
            // A searched place name wins over a saved location's description. With neither, the
            // extra is left out.
            if (placeName != null) {
                intent.putExtra(TripRequestActivity.EXTRA_DEST_REF, placeName);
            } else if (destUbicacion != null) {
                intent.putExtra(TripRequestActivity.EXTRA_DEST_REF, destUbicacion.getDescripcion());
            }
            startActivity(intent);
        }
    }

    public void procesarUsuarioCreado(String resultEncoded) {
        // Takes either JSON text or, when parsing fails, treats the string as a URI and fetches
        // the JSON from it; both paths read the same fields. For example
        // {"id":5,"usuario":{"id":9}} stores user 5 with messaging id 9 and a null token and name.
        try {
            JSONObject usuario = new JSONObject(resultEncoded);
            // Without a top-level "id" nothing is stored. Without "usuario" the token and name
            // stay null and the messaging id stays 0.
            if (usuario.has("id")) {
                long userId = usuario.getLong("id");
                String authToken = null;
                String username = null;
                long messagingId = 0;
                if (usuario.has("usuario")) {
                    JSONObject user = usuario.getJSONObject("usuario");
                    authToken = user.has("authToken") ? user.getString("authToken") : null;
                    // The user name is under "usuario", as in the fallback below.
                    username = user.has("usuario") ? user.getString("usuario") : null;
                    messagingId = user.has("id") ? user.getLong("id") : 0;
                }

                storeUser(userId, authToken, username, messagingId);
            }
        } catch (JSONException e) {
            // Any JSONException from the first try, including one from a malformed nested field
            // after parsing succeeded, leads to this URI fallback.
            try {
                doGetJson(Uri.parse(resultEncoded), new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && result.has("id")) {
                            long userId = result.get("id").getAsLong();
                            String authToken = null;
                            String username = null;
                            long messagingId = 0;
                            if (result.has("usuario")) {
                                JsonObject user = result.get("usuario").getAsJsonObject();
                                authToken = user.has("authToken") ? user.get("authToken").getAsString() : null;
                                username = user.has("usuario") ? user.get("usuario").getAsString() : null;
                                messagingId = user.has("id") ? user.get("id").getAsLong() : 0;
                            }
                            storeUser(userId, authToken, username, messagingId);
                        }
                    }
                });
            } catch (Exception e1) {
                // Failures to start the request are only printed, and nothing is stored.
                e1.printStackTrace();
            }
        }
    }

    private void storeUser(long userId, String authToken, String username, long messagingId) {
        // Session is updated and saved to the default SharedPreferences before the messaging token
        // is sent, so the new user id is in Session by then.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Session.instance().setUserId(userId);
        Session.instance().setAuthToken(authToken);
        Session.instance().setUsername(username);
        Session.instance().setMessagingId(messagingId);
        Session.instance().save(sp);

        // Fetches the current Firebase instance-ID token asynchronously and hands it to
        // TangoFcmListenerService, whose checked exceptions are only printed.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult result) {
                final String newToken = result.getToken();
                try {
                    TangoFcmListenerService
                            .sendRegistrationToServer(getContext().getApplicationContext(), newToken);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    protected String getScreenName() {
        return "Home";
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
        if (requestCode == TRIP_PENDIENTE_CODE) {
            // The body is serialized as a JSON object {"idPasajero": userId}. The UI stays blocked
            // until StandardResponseCallback handles the reply.
            Map<String, Long> map = new HashMap<>();
            map.put("idPasajero", Session.instance().getUserId());
            blockUI();
            Ion.with(this)
                    .load("POST", getServerUri("/trip/cancelarTripDesdePasajero").toString())
                    .setJsonPojoBody(map)
                    .asString()
                    .withResponse()
                    .setCallback(new StandardResponseCallback(this, new StandardResponseCallback.Listener() {
                        @Override
                        public void done(String result) {
                            // Clears the trip held in Session, since it was discarded on the
                            // server.
                            Session.instance().setCurrentTrip(null);

                            // After a cancel the screen starts over: both markers and their points,
                            // the route, the search text, the chosen place and the buttons are
                            // reset, and the camera goes back to the user.
                            if (mCurrentRoute != null) {
                                for (Polyline polyline : mCurrentRoute) {
                                    polyline.remove();
                                }
                            }
                            if (mMarker != null) {
                                mMarker.remove();
                                mMarker = null;
                            }
                            if (mMarkerDest != null) {
                                mMarkerDest.remove();
                                mMarkerDest = null;
                            }
                            srcLatLng = null;
                            dstLatLng = null;
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Trip")
                                    .setAction("Cancelar Pendiente")
                                    .setValue(1)
                                    .build());
                            mBusqueda.setText(R.string.home_buscar_lugar);
                            mBusquedaCard.setVisibility(View.GONE);
                            mPedir.setVisibility(View.GONE);
                            destUbicacion = null;
                            placeName = null;
                            showHelp(getString(R.string.help_seleccionar_origen));
                            showLocation();
                        }
                    }));
        } else if (requestCode == ASK_LOCATION_PERMISSION_CODE) {
            // Declining a permission prompt or a mandatory update closes the activity.
            // VERSION_NUEVA_CODE has no branch here, so declining an optional update only closes
            // the dialog.
            getActivity().finish();
        } else if (requestCode == PERMISSION_DENIED_CODE) {
            getActivity().finish();
        } else if (requestCode == VERSION_OBLIGATORIO_CODE) {
            getActivity().finish();
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (requestCode == TRIP_PENDIENTE_CODE) {
            // Continues the pending trip at the taxi-choosing step that its ELIGIENDO_TAXI state
            // reflects.
            startActivity(new Intent(getActivity(), TaxiSelectionActivity.class));
        } else if (requestCode == ASK_LOCATION_PERMISSION_CODE) {
            // Both permission dialogs ask for location permission again through the helper.
            locationHelper.requestPermissions();
        } else if (requestCode == PERMISSION_DENIED_CODE) {
            locationHelper.requestPermissions();
        } else if (requestCode == VERSION_OBLIGATORIO_CODE
                || requestCode == VERSION_NUEVA_CODE) {
            // Both update dialogs open the store page for this app's package name.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
    }

    /**
     * None of the dialogs built here sets a neutral button.
     */
    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    /*
    LocationListener
     */

    @Override
    public void onLocation(Location newLocation) {
        // Only the first fix moves the camera; later fixes just replace the stored location.
        boolean first = mCurrentLocation == null;
        mCurrentLocation = newLocation;

        if (first) {
            showLocation();
        }

        // Keeps asking for the active-taxi count on each fix until one request succeeds.
        if (!taxisActivosOk) {
            cantidadTaxisActivos(newLocation.getLatitude(), newLocation.getLongitude());
        }
    }

    @Override
    public void onLocationReady() {

    }

    /**
     * showAllowingStateLoss lets the dialog appear even if this callback arrives after the
     * activity saved its state. OK asks again and exit finishes the activity.
     */
    @Override
    public void onPermissionDenied() {
        SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                .setTitle(R.string.gps_permission_denied)
                .setMessage(R.string.gps_permission_denied_msg)
                .setNegativeButtonText(R.string.exit)
                .setPositiveButtonText(android.R.string.ok)
                .setCancelableOnTouchOutside(false)
                .setCancelable(false)
                .setTargetFragment(this, PERMISSION_DENIED_CODE)
                .showAllowingStateLoss();
    }

    @Override
    public void onLocationDisabled() {
        // A non-cancelable dialog whose only button closes the activity, so the screen cannot be
        // used with location disabled.
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.play_services_necesario)
                .setCancelable(false)
                .setTitle(R.string.error_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().finish();
                    }
                })
                .show();
    }

    /**
     * MAIN delivery keeps the view change on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPasajeroStatus(PasajeroStatusEvent event) {
        // The badge shows only for a non-null count above zero; null or 0 hides it.
        drawerBadge.setVisibility(event.getStatus().getNuevosTrips() != null &&
                event.getStatus().getNuevosTrips() > 0 ? View.VISIBLE : View.GONE);
    }
}
