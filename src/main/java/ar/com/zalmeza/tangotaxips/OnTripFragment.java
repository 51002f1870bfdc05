/*
 * Shows a passenger's current taxi trip: driver and car details, the driver's record, the taxi and
 * pickup or destination markers on a map, and a driving route with its distance and time. After
 * each start, the trip is polled from the server every POLL_INTERVAL ms. Each poll refreshes the
 * shared session trip, the unread-chat badge, the status texts and the map. A poll schedules the
 * next one only while the trip is neither cancelled nor finished and the request succeeded. Dialog
 * button clicks come back through request codes and lead to rating, cancelling or going home.
 */
package ar.com.zalmeza.tangotaxips;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.zalmeza.tangotaxips.events.ChatUpdatedEvent;
import ar.com.zalmeza.tangotaxips.model.EstadoTrip;
import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.Taxi;
import ar.com.zalmeza.tangotaxips.model.TaxiInfo;
import ar.com.zalmeza.tangotaxips.model.Trip;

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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.squareup.picasso.Picasso;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class OnTripFragment extends BaseFragment implements DCACallBack, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback, ISimpleDialogListener {

    /**
     * Delay in milliseconds passed to Handler.postDelayed between the end of one poll and the
     * start of the next.
     */
    public static final int POLL_INTERVAL = 5000;
    /**
     * Request codes set as the dialog target code; onPositiveButtonClicked compares against them
     * to tell which dialog was confirmed.
     */
    private static final int TRIP_CANCELADO_CODE = 300;
    private static final int TRIP_ERROR_CODE = 301;
    private static final int CANCEL_TRIP_CODE = 302;
    private TextView mDriverName;
    private TextView mCarDescColl;
    private TextView mCarDescExp;
    private TextView mCarPatColl;
    private TextView mCarPatExp;

    private TextView mDistance;
    private TextView mTimeColl;
    private TextView mTime;
    private Marker mMarker;
    private Marker mDestMarker;
    private Trip mTrip;
    private ImageView mDriverImage;
    private View mCancel;
    private FloatingActionButton mChat;
    private TextView mChatCount;
    private ChatFragment chatFragment;
    private TextView mTripCount;
    private TextView mFavCount;
    private TextView mCalif;
    private ImageView mCalifIcon;
    private TextView mNegs;
    private TextView mNegText;
    private ImageView mNegIcon;
    private TaxiInfo info;
    /**
     * Last taxi position set by updateDistanceTime; with nextPoint it gives the marker's heading.
     */
    private LatLng currentPoint;
    /**
     * Second point of the first route path that has more than one point, reset on each loaded
     * route.
     */
    private LatLng nextPoint;
    private GoogleApiClient mGoogleApiClient;
    private GoogleMap mGoogleMap;
    /**
     * Polylines drawn for the last loaded route, kept so the next route can remove them before
     * drawing its own.
     */
    private List<Polyline> mCurrentRoute;
    /**
     * Checked at the top of PollRunnable.run so a runnable that fires after onStop does nothing.
     */
    private boolean stopPolling;
    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * fragment, so poll runnables run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Six reputation icons ordered from worst to best; calcularReputacion maps a score to an index
     * from 0 to 5.
     */
    private int[] iconos = {
            R.drawable.emoticon_angry,
            R.drawable.emoticon_sad,
            R.drawable.emoticon_neg,
            R.drawable.emoticon_neutral,
            R.drawable.emoticon_happy,
            R.drawable.emoticon_vhappy,
    };
    private TextView mStatusColl;
    private TextView mStatusExp;
    private TextView mAddress;
    private TextView mAddressRef;

    private View mInfoCollapsed;
    private View mInfoExpanded;
    private View mRecordExpanded;
    private View mSeparatorExpanded;
    private View mAddressExpanded;
    private TextView mCarModel;
    private View mActionExpand;
    private View mActionCollapse;

    public OnTripFragment() {
        // Required empty public constructor
    }

    public static OnTripFragment newInstance() {
        OnTripFragment fragment = new OnTripFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The trip is read from the session here and again in onCreateView if still null; later
        // polls replace it with the server's copy.
        mTrip = Session.instance().getCurrentTrip();
        buildApiClient();
    }

    /**
     * Builds the location client only; onStart connects it and onStop disconnects it.
     */
    protected synchronized void buildApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_on_trip, parent, false);
        // The map and chat fragments go into the activity's fragment manager, which restores them
        // when the view is built again, so the restored ones are used. mGoogleMap stays null until
        // onMapReady runs.
        SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map_container);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);
        // Null until toggleChat first adds the chat fragment under this same tag.
        chatFragment = (ChatFragment) getActivity().getSupportFragmentManager().findFragmentByTag("chat");

        mDriverImage = (ImageView) root.findViewById(R.id.driver_image);
        mDriverName = (TextView) root.findViewById(R.id.taxi_driver);
        mCarDescColl = (TextView) root.findViewById(R.id.taxi_car_collapsed);
        mCarDescExp = (TextView) root.findViewById(R.id.taxi_car_expanded);
        mCarPatColl = (TextView) root.findViewById(R.id.taxi_pat_collapsed);
        mCarPatExp = (TextView) root.findViewById(R.id.taxi_pat_expanded);
        mDistance = (TextView) root.findViewById(R.id.taxi_distance);
        mTimeColl = (TextView) root.findViewById(R.id.taxi_time_big);
        mTime = (TextView) root.findViewById(R.id.taxi_time);
        mCancel = root.findViewById(R.id.on_trip_cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCancel();
            }
        });
        mChat = (FloatingActionButton) root.findViewById(R.id.chat);
        mChatCount = (TextView) root.findViewById(R.id.chat_count);
        mTripCount = (TextView) root.findViewById(R.id.taxi_trip_count);
        mFavCount = (TextView) root.findViewById(R.id.taxi_fav_count);
        mCalif = (TextView) root.findViewById(R.id.taxi_calif);
        mCalifIcon = (ImageView) root.findViewById(R.id.taxi_calif_icon);
        mNegs = (TextView) root.findViewById(R.id.taxi_info_negs);
        mNegText = (TextView) root.findViewById(R.id.taxi_info_negs_text);
        mNegIcon = (ImageView) root.findViewById(R.id.icon_califs);
        mStatusColl = (TextView) root.findViewById(R.id.trip_status_collapsed);
        mStatusExp = (TextView) root.findViewById(R.id.trip_status_expanded);
        mInfoCollapsed = root.findViewById(R.id.taxi_info_collapsed);
        mInfoExpanded = root.findViewById(R.id.taxi_info_expanded);
        mRecordExpanded = root.findViewById(R.id.taxi_record_expanded);
        mSeparatorExpanded = root.findViewById(R.id.separator_expanded);
        mAddressExpanded = root.findViewById(R.id.trip_address_expanded);
        mCarModel = (TextView) root.findViewById(R.id.taxi_car_model);
        mAddress = (TextView) root.findViewById(R.id.trip_address);
        mAddressRef = (TextView) root.findViewById(R.id.trip_address_ref);

        mActionExpand = root.findViewById(R.id.trip_action_expand);
        mActionExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExpand();
            }
        });

        mActionCollapse = root.findViewById(R.id.trip_action_collapse);
        mActionCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCollapse();
            }
        });

        mChatCount.setVisibility(View.GONE);
        mChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChat();
            }
        });

        root.findViewById(R.id.taxi_negativas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToCalifNegativas();
            }
        });
        root.findViewById(R.id.taxi_comentarios).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list opens only after loadTaxiInfo has stored a result that reports
                // recommendations; before that, or after a failed load, the click does nothing.
                if (info != null && info.isRecomendaciones()) {
                    goToComentariosList();
                }
            }
        });

        root.findViewById(R.id.on_trip_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShare();
            }
        });


        // onCreate normally set the trip already; this covers a view built when it is still null.
        if (mTrip == null) {
            mTrip = Session.instance().getCurrentTrip();
        }
        // With a taxi assigned, its details fill the views and the record is requested; without
        // one, the texts are cleared so no earlier values remain.
        if (mTrip.getTaxi() != null) {
            loadTaxiInfo();
            Taxi taxi = mTrip.getTaxi();
            if (taxi.getVehiculo() != null) {
                mCarDescColl.setText(taxi.getVehiculo().getNumeroLicencia());
                mCarDescExp.setText(taxi.getVehiculo().getNumeroLicencia());
                mCarPatColl.setText(taxi.getVehiculo().getDominio());
                mCarPatExp.setText(taxi.getVehiculo().getDominio());
                mCarModel.setText(taxi.getVehiculo().getModelo());
            }
            if (taxi.getConductor() != null) {
                mDriverName.setText(String.format(Locale.getDefault(), "%s %s", taxi.getConductor().getNombre(), taxi.getConductor().getApellido()));
                if (taxi.getConductor().getImagen() != null && !taxi.getConductor().getImagen().trim().isEmpty()) {
                    String imagenUrl;
                    // The URL constructor is used only as a test: an absolute URL is used as is,
                    // and a string it rejects is treated as a relative path.
                    try {
                        new URL(taxi.getConductor().getImagen());
                        imagenUrl = taxi.getConductor().getImagen();
                    } catch (MalformedURLException e) {
                        // Relative image path: resolve it against the server base
                        imagenUrl = "https://api.cabservice.example:28080/app/" + taxi.getConductor().getImagen();
                    }
                    // The placeholder shows while Picasso loads the image into the view.
                    Picasso.get()
                            .load(imagenUrl)
                            .placeholder(R.drawable.no_user_image)
                            .into(mDriverImage);
                }
            }
        } else {
            mDriverName.setText("");
            mCarDescColl.setText("");
            mCarDescExp.setText("");
            mCarPatColl.setText("");
            mCarPatExp.setText("");
        }
        mDistance.setText("");
        mTime.setText("");
        mTimeColl.setText("");

        // The panel always starts collapsed, whatever state it was in before.
        onCollapse();

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
        stopPolling = false;
        // The first poll waits a full interval after start; later polls are posted from each
        // response.
        handler.postDelayed(new PollRunnable(), POLL_INTERVAL);

        Intent intent = getActivity().getIntent();
        if (intent != null) {
            // An activity launched with the "chat" extra opens the chat panel right away, once:
            // the extra is removed so a later start does not toggle the chat again.
            boolean chat = intent.getBooleanExtra("chat", false);
            if (chat) {
                intent.removeExtra("chat");
                toggleChat();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The pending runnable is removed, so a start within one interval runs only its own chain.
        // A poll still in flight reschedules once, and that runnable returns at its stopPolling
        // check.
        stopPolling = true;
        handler.removeCallbacksAndMessages(null);
        // onStart connects the location client again.
        mGoogleApiClient.disconnect();
    }

    private void loadTaxiInfo() {
        // Cleared first so the comments click stays ignored until this request returns a result.
        info = null;
        Ion.with(this)
                .load(getServerUri("/taxi/info/"+mTrip.getTaxi().getId()).toString())
                .as(TaxiInfo.class)
                .setCallback(new FutureCallback<TaxiInfo>() {
                    @Override
                    public void onCompleted(Exception e, TaxiInfo result) {
                        // On a failed request the record views keep their text and info stays
                        // null.
                        if (e != null) {
                            return;
                        }

                        info = result;
                        mTripCount.setText(String.format(Locale.getDefault(), "%d", result.getCantidadViajes()));
                        mFavCount.setText(String.format(Locale.getDefault(), "%d", result.getCantidadFavoritos()));
                        calcularReputacion(result);
                        // Zero bad ratings hides the count and its icon and shows a separate text;
                        // exactly one uses a singular string, and more uses the plural one.
                        if (info.getMalasCalificaciones() == 0) {
                            mNegs.setVisibility(View.GONE);
                            mNegIcon.setVisibility(View.GONE);
                            mNegText.setText(getString(R.string.malas_calificaciones_cero));
                        } else {
                            mNegs.setText(String.format(Locale.getDefault(), "%d", info.getMalasCalificaciones()));
                            mNegs.setVisibility(View.VISIBLE);
                            mNegIcon.setVisibility(View.VISIBLE);
                            if (info.getMalasCalificaciones() == 1) {
                                mNegText.setText(getString(R.string.malas_calificaciones_uno));
                            } else {
                                mNegText.setText(getString(R.string.malas_calificaciones));
                            }
                        }
                    }
                });
    }

    /**
     * Maps the reputation score to one of six icons and a percentage, or shows a no-ratings text
     * when the taxi has no ratings.
     */
    private void calcularReputacion(TaxiInfo info) {
        if (info.getCantidadCalificaciones() == 0) {
            mCalifIcon.setImageResource(R.drawable.no_calif);
            mCalif.setText(R.string.no_calif_suficientes);
        } else {
            // Rounds the magnitude so positive and negative scores round symmetrically. For 2.4:
            // round gives 2, step 361 lowers it to 1, and adding 3 gives index 4. For -2.6: round
            // gives 3, the sign makes it -3, and adding 3 gives 0. For 0.3 or -0.3 the result is
            // 0, lowered to -1, giving 2. The index stays within 0..5 only when the rounded
            // magnitude is at most 3.
            int index = (int) Math.round(Math.abs(info.getReputacion()));
            if (info.getReputacion() < 0) {
                index = -index;
            }
            // Zero and positive values drop by one, so 0 and negative values never share an index
            // with positive ones. Scores 1, 2 and 3 give indexes 3, 4 and 5; 0, -1, -2 and -3 give
            // 2, 2, 1 and 0.
            if (index >= 0) --index;
            index += 3;
            mCalifIcon.setImageResource(iconos[index]);
            // Maps the score from -3..3 onto 0..100. A score of 0 gives 50%, 1.5 gives 75%, and -3
            // gives 0%.
            int percent = (int) Math.round(100*((info.getReputacion() + 3d) / 6d));
            mCalif.setText(String.format(Locale.getDefault(), "%d%%", percent));
        }
    }

    /**
     * Opens the negative ratings screen for the driver; nothing happens when the trip has no taxi
     * or the taxi has no driver.
     */
    private void goToCalifNegativas() {
        if (mTrip.getTaxi() != null) {
            if (mTrip.getTaxi().getConductor() != null) {
                Intent intent = new Intent(getActivity(), CalifNegativasActivity.class);
                intent.putExtra(CalifNegativasActivity.EXTRA_ID_CONDUCTOR, mTrip.getTaxi().getConductor().getId());
                startActivity(intent);
            }
        }
    }

    private void goToComentariosList() {
        if (mTrip.getTaxi() != null) {
            if (mTrip.getTaxi().getConductor() != null) {
                Intent intent = new Intent(getActivity(), ComentarioFavoritoList.class);
                intent.putExtra(ComentarioFavoritoList.EXTRA_ID_CONDUCTOR, mTrip.getTaxi().getConductor().getId());
                startActivity(intent);
            }
        }
    }

    /**
     * Confirming this dialog reaches onPositiveButtonClicked with CANCEL_TRIP_CODE, which calls
     * cancel.
     */
    private void confirmCancel() {
        SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                .setTitle(R.string.cancel_trip)
                .setMessage(R.string.confirm_cancel_trip)
                .setPositiveButtonText(android.R.string.yes)
                .setNegativeButtonText(android.R.string.no)
                .setTargetFragment(this, CANCEL_TRIP_CODE)
                .show();
    }

    /**
     * Cancelling happens in CancelTripActivity, which receives the trip id; this fragment keeps
     * polling and sees the new state from the server.
     */
    private void cancel() {
        Intent intent = new Intent(getActivity(), CancelTripActivity.class);
        intent.putExtra("tripId", mTrip.getId());
        startActivity(intent);
    }

    /**
     * Moves the taxi marker to the polled position and asks for a driving route from it. The
     * result comes back through onDirectionLoaded.
     */
    private void updateDistanceTime() {
        Taxi taxi = mTrip.getTaxi();
        // With no known taxi position, or no map yet, neither the marker nor the route is updated.
        if (taxi.getLatitude() == null || taxi.getLongitude() == null || mGoogleMap == null) {
            return;
        }
        LatLng currentPos = new LatLng(taxi.getLatitude(), taxi.getLongitude());
        currentPoint = currentPos;
        // The marker is created once and moved on later polls, so only one taxi marker stays on
        // the map.
        if (mMarker == null) {
            mMarker = mGoogleMap.addMarker(new MarkerOptions().position(currentPos)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.taximap)));
        } else {
            mMarker.setPosition(currentPos);
        }
        LatLng target;
        // With the passenger aboard the route leads to the trip's end; in every other state it
        // leads to the pickup point.
        if (mTrip.getEstado() == EstadoTrip.TAXI_CON_PASAJERO)
            target = new LatLng(mTrip.getEndLatitude(),mTrip.getEndLongitude());
        else
            target = new LatLng(mTrip.getStartLatitude(),mTrip.getStartLongitude());
        GDirectionData gdData = new GDirectionData.Builder(currentPos, target)
                .setMode(Mode.MODE_DRIVING)
                .build();
        GDirectionsApiUtils.getDirection(this, gdData);
    }

    /**
     * Callback for the route requested in updateDistanceTime. It draws the first route returned,
     * sums its legs into the distance and time texts, and points the taxi marker along the route's
     * first segment.
     */
    @Override
    public void onDirectionLoaded(List<GDirection> list) {
        LatLngBounds.Builder bds = LatLngBounds.builder();
        // The taxi position is always in the bounds, so with an empty or null list the camera
        // still centres on the taxi.
        bds.include(new LatLng(mTrip.getTaxi().getLatitude(), mTrip.getTaxi().getLongitude()));
        if (list != null && !list.isEmpty()) {
            GDirection gdResult = list.get(0);
            //On supprime les anciennes routes
            if (mCurrentRoute != null) {
                for (Polyline polyline : mCurrentRoute) {
                    polyline.remove();
                }
            }
            mCurrentRoute = new ArrayList<>();
            PolylineOptions polylineOptions = new PolylineOptions().width(15f).zIndex(5f)
                    .color(ContextCompat.getColor(getActivity(), R.color.primary));
            double totalDist = 0;
            double totalTime = 0;
            nextPoint = null;
            for (GDLegs gdLegs : gdResult.getLegsList()) {
                totalDist += gdLegs.getmDistance();
                totalTime += gdLegs.getmDuration();
                for (GDPath gdPath : gdLegs.getPathsList()) {
                    // Only the first path with at least two points sets nextPoint, so the marker
                    // faces toward the first step of the route.
                    if (nextPoint == null && gdPath.getPath().size() > 1) {
                        nextPoint = gdPath.getPath().get(1).getLatLng();
                        updateMarkerRotation();
                    }
                    for (GDPoint gdPoint : gdPath.getPath()) {
                        polylineOptions.add(gdPoint.getLatLng());
                        bds.include(gdPoint.getLatLng());
                    }
                    Polyline polyline = mGoogleMap.addPolyline(polylineOptions);
                    mCurrentRoute.add(polyline);
                }
            }
            String distance;
            // Under 1000 the distance is shown whole in metres. From 1000 on it is rounded to
            // tenths of a km: 2345 gives round(23.45) = 23, then 2.3km. A 999.7 total prints as
            // 999m.
            if (totalDist < 1000)
                distance = ((int)totalDist) + "m";
            else
                distance = Math.round((totalDist/100)) / 10d + "km";
            // Whole minutes, truncated: 754 seconds gives 12mins and 59 seconds gives 0mins.
            int totalMins = (int) (totalTime / 60d);
            String time = totalMins + "mins";
            mDistance.setText(distance);
            mTime.setText(time);
            mTimeColl.setText(time);
        }
        // Fits the route and taxi into view with an 80-pixel padding over a 400 ms animation.
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bds.build(), 80), 400, null);
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Until this runs, updateDistanceTime returns early and no markers are placed, so the map
     * fills in at the first poll after it is ready.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
    }

    private void goHome() {
        //Limpio todas las activity que hubiera abiertas en la pila
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        // NEW_TASK with CLEAR_TASK starts home as the only activity in a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Opens the rating screen for this trip and finishes the host activity, so Back does not
     * return here.
     */
    private void calificar() {
        Intent intent = new Intent(getActivity(), TripActivity.class);
        intent.putExtra(TripActivity.EXTRA_TRIP_ID, mTrip.getId());
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    protected String getScreenName() {
        return "On Trip";
    }

    /**
     * TRIP_CANCELADO_CODE leads to rating, TRIP_ERROR_CODE leads home, and CANCEL_TRIP_CODE starts
     * cancellation.
     */
    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (requestCode == TRIP_CANCELADO_CODE) {
            calificar();
        } else if (requestCode == TRIP_ERROR_CODE) {
            goHome();
        } else if (requestCode == CANCEL_TRIP_CODE) {
            cancel();
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    /**
     * One poll cycle: fetch the trip, update the screen from it, then either schedule the next
     * cycle or end the chain.
     */
    private class PollRunnable implements Runnable {

        @Override
        public void run() {
            if (stopPolling) {
                return;
            }
            doGetObjectNoBlock("/trip/" + mTrip.getId(), Trip.class, new FutureCallback<Trip>() {
                @Override
                public void onCompleted(Exception e, Trip result) {
                    // A failed or empty response shows an error dialog whose confirmation goes
                    // home, and no further poll is scheduled.
                    if (e != null || result == null) {
                        showError(getString(R.string.trip_error), TRIP_ERROR_CODE, OnTripFragment.this);
                        return;
                    }
                    mTrip = result;
                    // Stores the fresh trip in the session so onCreate and onCreateView start from
                    // it.
                    Session.instance().setCurrentTrip(result);

                    if (mTrip.getMensajesNoLeidos() > 0) {
                        // Counts above 99 are capped in the badge: 150 unread shows 99+.
                        mChatCount.setText(mTrip.getMensajesNoLeidos() > 99 ? "99+" : Integer.toString(mTrip.getMensajesNoLeidos()));
                        mChatCount.setVisibility(View.VISIBLE);
                        // Open chats are told to refresh through EventBus only when the chat
                        // fragment exists and is visible.
                        if (chatFragment != null && !chatFragment.isHidden()) {
                            EventBus.getDefault().post(new ChatUpdatedEvent());
                        }
                    } else {
                        mChatCount.setVisibility(View.GONE);
                    }

                    if (mTrip.getTaxi() != null) {
                        updateDistanceTime();
                    }
                    // A cancelled trip shows a dialog that cannot be dismissed, and confirming it
                    // leads to rating. Neither this branch nor the finished branch schedules
                    // another poll, so polling ends there.
                    if (result.getEstado() == EstadoTrip.CANCELADO) {
                        SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                                .setTitle(R.string.trip_cancelado)
                                .setMessage(R.string.trip_cancelado_msg)
                                .setPositiveButtonText(android.R.string.ok)
                                .setCancelable(false)
                                .setCancelableOnTouchOutside(false)
                                .setTargetFragment(OnTripFragment.this, TRIP_CANCELADO_CODE)
                                .show();
                    } else if (result.getEstado() == EstadoTrip.TERMINADO) {
                        calificar();
                    } else {
                        // While the taxi is confirmed or at the pickup, cancelling is allowed and
                        // the address and second marker show the pickup point. With the passenger
                        // aboard they switch to the trip's end and the cancel action is hidden.
                        if (mTrip.getEstado() == EstadoTrip.TAXI_CONFIRMADO || mTrip.getEstado() == EstadoTrip.TAXI_EN_ORIGEN) {
                            mCancel.setVisibility(View.VISIBLE);
                            mStatusColl.setText(R.string.trip_confirmado);
                            mStatusExp.setText(R.string.trip_confirmado);
                            mAddress.setText(String.format(Locale.getDefault(), "%s %s", mTrip.getStartStreet(), mTrip.getStartNumber()));
                            mAddressRef.setText(mTrip.getStartDescription());
                            // The second marker can only be added once the map is ready. Later
                            // polls reuse it and change its icon and position as the state
                            // changes.
                            if (mDestMarker == null) {
                                if (mGoogleMap != null) {
                                    mDestMarker = mGoogleMap.addMarker(new MarkerOptions().position(new LatLng(mTrip.getStartLatitude(), mTrip.getStartLongitude()))
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.trip_start_map)));
                                }
                            } else {
                                mDestMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.trip_start_map));
                                mDestMarker.setPosition(new LatLng(mTrip.getStartLatitude(), mTrip.getStartLongitude()));
                            }
                        } else if (mTrip.getEstado() == EstadoTrip.TAXI_CON_PASAJERO) {
                            mCancel.setVisibility(View.GONE);
                            mStatusColl.setText(R.string.trip_con_pasajero);
                            mStatusExp.setText(R.string.trip_con_pasajero);
                            mAddress.setText(String.format(Locale.getDefault(), "%s %s", mTrip.getEndStreet(), mTrip.getEndNumber()));
                            mAddressRef.setText(mTrip.getEndDescription());
                            if (mDestMarker == null) {
                                if (mGoogleMap != null) {
                                    mDestMarker = mGoogleMap.addMarker(new MarkerOptions().position(new LatLng(mTrip.getEndLatitude(), mTrip.getEndLongitude()))
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.trip_end_map)));
                                }
                            } else {
                                mDestMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.trip_end_map));
                                mDestMarker.setPosition(new LatLng(mTrip.getEndLatitude(), mTrip.getEndLongitude()));
                            }
                        }
                        // The next poll is scheduled only after this response is handled, in
                        // place of any that a start posted while this one was in flight, so one
                        // chain runs and requests never overlap.
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new PollRunnable(), POLL_INTERVAL);
                    }

                }
            });
        }
    }

    /**
     * The first call adds the chat fragment under the tag onCreateView looks up; later calls
     * toggle the existing fragment instead.
     */
    private void toggleChat() {
        if (chatFragment == null) {
            chatFragment = new ChatFragment();
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.chat_container, chatFragment, "chat")
                    .commit();
        } else {
            chatFragment.toggleEvent();
        }
    }

    /**
     * Sets the taxi marker's heading to the initial great-circle bearing from currentPoint to
     * nextPoint. It does nothing unless both points and the marker exist.
     */
    private void updateMarkerRotation() {
        if (currentPoint == null || nextPoint == null) return;
        if (mMarker == null) return;
        double lat1 = currentPoint.latitude;
        double lng1 = currentPoint.longitude;
        double lat2 = nextPoint.latitude;
        double lng2 = nextPoint.longitude;
        double dLon = degreeToRadians(lng2 - lng1);
        double y = Math.sin(dLon) * Math.cos(degreeToRadians(lat2));
        double x = Math.cos(degreeToRadians(lat1))*Math.sin(degreeToRadians(lat2)) - Math.sin(degreeToRadians(lat1))*Math.cos(degreeToRadians(lat2))*Math.cos(dLon);
        // atan2 gives -180..180 degrees, and adding 360 before the modulo maps it to 0..360. For a
        // next point due east on the equator, x is 0 and y is positive, so the bearing is 90.
        double brng = Math.atan2(y, x);
        brng = radiansToDegree(brng);
        double bearing = (brng + 360) % 360;
        mMarker.setRotation((float) bearing);
    }

    private static double degreeToRadians(double degree) {
        return (degree * Math.PI / 180.0);
    }

    private static double radiansToDegree(double radians) {
        return (radians * 180.0 / Math.PI);
    }

    /**
     * Shows the expanded set of views and hides the collapsed ones. onCollapse does the exact
     * opposite on the same eight views, so one of the two always matches what is shown.
     */
    private void onExpand() {
        mInfoCollapsed.setVisibility(View.GONE);
        mActionExpand.setVisibility(View.GONE);
        mInfoExpanded.setVisibility(View.VISIBLE);
        mRecordExpanded.setVisibility(View.VISIBLE);
        mSeparatorExpanded.setVisibility(View.VISIBLE);
        mStatusExp.setVisibility(View.VISIBLE);
        mAddressExpanded.setVisibility(View.VISIBLE);
        mActionCollapse.setVisibility(View.VISIBLE);
    }

    private void onCollapse() {
        mInfoCollapsed.setVisibility(View.VISIBLE);
        mActionExpand.setVisibility(View.VISIBLE);
        mInfoExpanded.setVisibility(View.GONE);
        mRecordExpanded.setVisibility(View.GONE);
        mSeparatorExpanded.setVisibility(View.GONE);
        mStatusExp.setVisibility(View.GONE);
        mAddressExpanded.setVisibility(View.GONE);
        mActionCollapse.setVisibility(View.GONE);
    }

    /**
     * Asks the server for share text for this trip and passes it to a plain-text send intent.
     */
    private void onShare() {
        Ion.with(this)
                .load(getServerUri("/trip/share/" + mTrip.getId()).toString())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            showError(e.getLocalizedMessage());
                            return;
                        }
                        // A response with any status other than 200 shows its body as the error
                        // message instead of sharing it.
                        if (result.getHeaders().code() != 200) {
                            showError(result.getResult());
                            return;
                        }
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, result.getResult());
                        startActivity(sendIntent);
                    }
                });
    }
}
