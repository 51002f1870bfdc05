/*
 * Collects a taxi trip's pickup and destination, lets the user pick either point again on a map,
 * quotes a fare and submits the trip. The newInstance arguments fill the fields in onCreate,
 * onCreateView shows them in editable views, and onActivityResult writes map picks back to both.
 * The estimate button starts two asynchronous lookups at once: the driving route, which arrives
 * through onDirectionLoaded, and the locality id, through fetchLocalidad. Each of them ends by
 * calling calcularTarifa, which goes ahead only once both are known. The request button posts the
 * edited fields to /trip, fetches the created trip, stores it in the session and opens
 * TaxiSelectionActivity.
 */
package ar.com.zalmeza.tangotaxips;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ar.com.zalmeza.tangotaxips.model.CalcularTarifaDto;
import ar.com.zalmeza.tangotaxips.model.Localidad;
import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.Trip;
import ar.com.zalmeza.tangotaxips.model.TripRequestDto;

import com.android2ee.formation.librairies.google.map.utils.direction.DCACallBack;
import com.android2ee.formation.librairies.google.map.utils.direction.GDirectionsApiUtils;
import com.android2ee.formation.librairies.google.map.utils.direction.model.GDLegs;
import com.android2ee.formation.librairies.google.map.utils.direction.model.GDirection;
import com.android2ee.formation.librairies.google.map.utils.direction.util.GDirectionData;
import com.android2ee.formation.librairies.google.map.utils.direction.util.Mode;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.model.LatLng;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import java.util.List;

/**
 * Implements DCACallBack so GDirectionsApiUtils can deliver routes here, and ISimpleDialogListener
 * so the fragment itself can be passed as the listener of showError dialogs.
 */
public class TripRequestFragment extends BaseFragment implements DCACallBack, ISimpleDialogListener {

    // fragment initialization parameters
    private static final String ARG_STREET = "street";
    private static final String ARG_NUMBER = "number";
    private static final String ARG_LAT = "lat";
    private static final String ARG_LNG = "lng";
    private static final String ARG_REF = "ref";
    private static final String ARG_DEST_STREET = "destStreet";
    private static final String ARG_DEST_NUMBER = "destNumber";
    private static final String ARG_DEST_LAT = "destLat";
    private static final String ARG_DEST_LNG = "destLng";
    private static final String ARG_DEST_REF = "destRef";
    private static final String ARG_SRC_LOCALITY = "srcLocality";
    private static final String ARG_SRC_ADMIN_AREA = "srcAdminArea";
    private static final String ARG_DEST_LOCALITY = "destLocality";
    private static final String ARG_DEST_ADMIN_AREA = "destAdminArea";
    /**
     * The user's own position, kept apart from the pickup point and sent with the trip request.
     */
    private static final String ARG_USER_LAT = "userLat";
    private static final String ARG_USER_LNG = "userLng";

    /**
     * Request codes that tell onActivityResult whether a LocationSelectActivity result replaces
     * the destination or the pickup point.
     */
    private static final int REQUEST_LOCATION_DEST = 10;
    private static final int REQUEST_LOCATION_SRC = 11;

    /**
     * Pickup address and coordinates. When the trip is requested, the text values are overwritten
     * from the views; the coordinates change only through a map pick.
     */
    private String mStreet;
    private String mNumber;
    private double mLat;
    private double mLng;
    private String mReference;

    /**
     * Destination counterpart of the pickup fields. A latitude or longitude of exactly 0.0 makes
     * the estimate button treat the destination as missing.
     */
    private String mDestinoStreet;
    private String mDestinoNumber;
    private double mDestinoLat;
    private double mDestinoLng;
    private String mDestinoReference;

    /**
     * Editable address views. Their text, not the fields, is what gets sent with the trip.
     */
    private TextView mCalle;
    private TextView mAltura;
    private TextView mReferencia;

    private TextView mCalleDestino;
    private TextView mAlturaDestino;
    private TextView mDestinoReferencia;

    private View mPedir;
    private View mPresupuestar;

    /**
     * Estimate panel holding the cost, the "distance | duration" summary and the disclaimer; it
     * stays hidden until calcularTarifa animates it in.
     */
    private TextView mTotalCosto;
    private TextView mTotalResumen;
    private TextView mCostoDisclaimer;
    private View mEstimacion;
    /**
     * Locality and administrative area of the pickup; fetchLocalidad builds its lookup and cache
     * keys from them.
     */
    private String mSrcLocality;
    private String mSrcAdminArea;
    private String mDestLocality;
    private String mDestAdminArea;

    /**
     * First route returned by the directions request; null until one arrives.
     */
    private GDirection direction;
    /**
     * The last fare received, plus the formatted distance and duration strings built by
     * calcularTarifa.
     */
    private double totalViaje;
    private String totalDistancia;
    private String totalDuracion;

    /**
     * Server id of the pickup locality. A value of 0 means not yet known and makes calcularTarifa
     * return early.
     */
    private long mIdLocalidad;
    private double mUserLat;
    private double mUserLng;
    /**
     * Request code handed to showError when trip creation returns no Location header or the
     * created trip cannot be fetched; the dialog callbacks below do nothing with it.
     */
    private static final int ERROR_CODE = 300;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TripRequestFragment.
     */
    public static TripRequestFragment newInstance(String street, String number, double lat, double lng, String ref, String srcLocality, String srcAdminArea, String destinoStreet, String destinoNumber, double destLat, double destLng, String destRef, String destLocality, String destAdminArea, double userLat, double userLng) {
        // Every value goes into the arguments Bundle so the framework can rebuild the fragment
        // with the same data; onCreate reads them back under the same keys.
        TripRequestFragment fragment = new TripRequestFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STREET, street);
        args.putString(ARG_NUMBER, number);
        args.putDouble(ARG_LAT, lat);
        args.putDouble(ARG_LNG, lng);
        args.putString(ARG_REF, ref);
        args.putString(ARG_DEST_STREET, destinoStreet);
        args.putString(ARG_DEST_NUMBER, destinoNumber);
        args.putDouble(ARG_DEST_LAT, destLat);
        args.putDouble(ARG_DEST_LNG, destLng);
        args.putString(ARG_DEST_REF, destRef);
        args.putString(ARG_SRC_LOCALITY, srcLocality);
        args.putString(ARG_SRC_ADMIN_AREA, srcAdminArea);
        args.putString(ARG_DEST_LOCALITY, destLocality);
        args.putString(ARG_DEST_ADMIN_AREA, destAdminArea);
        args.putDouble(ARG_USER_LAT, userLat);
        args.putDouble(ARG_USER_LNG, userLng);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * setRetainInstance(true) keeps this instance and its fields across configuration changes such
     * as rotation, so map picks and a loaded route survive while the views are recreated.
     */
    public TripRequestFragment() {
        // Required empty public constructor
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default, which is null strings and 0.0
        // coordinates; the estimate button reads those coordinates as no destination.
        if (getArguments() != null) {
            mStreet = getArguments().getString(ARG_STREET);
            mNumber = getArguments().getString(ARG_NUMBER);
            mLat = getArguments().getDouble(ARG_LAT);
            mLng = getArguments().getDouble(ARG_LNG);
            mReference = getArguments().getString(ARG_REF);
            mSrcLocality = getArguments().getString(ARG_SRC_LOCALITY);
            mSrcAdminArea = getArguments().getString(ARG_SRC_ADMIN_AREA);
            mDestLocality = getArguments().getString(ARG_DEST_LOCALITY);
            mDestAdminArea = getArguments().getString(ARG_DEST_ADMIN_AREA);
            mDestinoStreet = getArguments().getString(ARG_DEST_STREET);
            mDestinoNumber = getArguments().getString(ARG_DEST_NUMBER);
            mDestinoLat = getArguments().getDouble(ARG_DEST_LAT);
            mDestinoLng = getArguments().getDouble(ARG_DEST_LNG);
            mDestinoReference = getArguments().getString(ARG_DEST_REF);
            mUserLat = getArguments().getDouble(ARG_USER_LAT);
            mUserLng = getArguments().getDouble(ARG_USER_LNG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_trip_request, container, false);
        mCalle = (TextView) view.findViewById(R.id.calle);
        mAltura = (TextView) view.findViewById(R.id.altura);
        mReferencia = (TextView) view.findViewById(R.id.referencia);
        mDestinoReferencia = (TextView) view.findViewById(R.id.referenciaDestino);
        mCalleDestino = (TextView) view.findViewById(R.id.calleDestino);
        mAlturaDestino = (TextView) view.findViewById(R.id.alturaDestino);
        mPedir = view.findViewById(R.id.pedir);
        mPresupuestar = view.findViewById(R.id.presupuestar);
        mTotalCosto = (TextView) view.findViewById(R.id.totalCosto);
        mTotalResumen = (TextView) view.findViewById(R.id.totalResumen);
        mCostoDisclaimer = (TextView) view.findViewById(R.id.costoDisclaimer);
        mEstimacion = view.findViewById(R.id.estimacion);

        // The views are filled from the fields, so a recreated view shows the latest map picks;
        // the estimate texts start empty.
        mCalle.setText(mStreet);
        mAltura.setText(mNumber);
        mCalleDestino.setText(mDestinoStreet);
        mAlturaDestino.setText(mDestinoNumber);
        mReferencia.setText(mReference);
        mDestinoReferencia.setText(mDestinoReference);
        mTotalCosto.setText("");
        mTotalResumen.setText("");
        mCostoDisclaimer.setText("");

        // Focusing a number field selects its text, so typing replaces the number instead of
        // appending to it.
        mAltura.setSelectAllOnFocus(true);
        mAlturaDestino.setSelectAllOnFocus(true);

        // The estimate panel stays gone until calcularTarifa fades the estimate button out and
        // bounces this panel in.
        mEstimacion.setVisibility(View.GONE);

        // Each map button picks its point in LocationSelectActivity; onActivityResult takes it.
        View.OnClickListener mapaListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both map buttons. Only the origin button's id selects the
                // pickup, and any other view counts as the destination; the current coordinates of
                // that point are handed to the picker.
                boolean origen = v.getId() == R.id.trip_request_origen_mapa;
                Intent intent = new Intent(getActivity(), LocationSelectActivity.class);
                intent.putExtra(LocationSelectActivity.EXTRA_LATITUDE, origen ? mLat : mDestinoLat);
                intent.putExtra(LocationSelectActivity.EXTRA_LONGITUDE, origen ? mLng : mDestinoLng);
                startActivityForResult(intent, origen ? REQUEST_LOCATION_SRC : REQUEST_LOCATION_DEST);
            }
        };
        view.findViewById(R.id.trip_request_origen_mapa).setOnClickListener(mapaListener);
        view.findViewById(R.id.trip_request_destino_mapa).setOnClickListener(mapaListener);

        mPedir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user may have edited the views, so their text replaces the stored addresses
                // before sending, and a null text becomes an empty string. Coordinates are not
                // read back: they stay those from the arguments or from the last map pick.
                mStreet = mCalle.getText() != null ? mCalle.getText().toString() : "";
                mNumber = mAltura.getText() != null ? mAltura.getText().toString() : "";
                mDestinoStreet = mCalleDestino.getText() != null ? mCalleDestino.getText().toString() : "";
                mDestinoNumber = mAlturaDestino.getText() != null ? mAlturaDestino.getText().toString() : "";
                mReference = mReferencia.getText() != null ? mReferencia.getText().toString() : "";
                mDestinoReference = mDestinoReferencia.getText() != null ? mDestinoReferencia.getText().toString() : "";


                TripRequestDto dto = new TripRequestDto();
                dto.setStartStreet(mStreet);
                dto.setStartNumber(mNumber);
                dto.setStartLatitude(mLat);
                dto.setStartLongitude(mLng);
                dto.setStartDescription(mReference);
                dto.setEndStreet(mDestinoStreet);
                dto.setEndNumber(mDestinoNumber);
                dto.setEndLatitude(mDestinoLat);
                dto.setEndLongitude(mDestinoLng);
                dto.setEndDescription(mDestinoReference);
                dto.setPasajeroId(Session.instance().getUserId());
                dto.setUserLatitude(mUserLat);
                dto.setUserLongitude(mUserLng);

                // blockUI before the POST and unblockUI at the start of the callback bracket the
                // request; unblockUI and the analytics event run whatever the outcome.
                blockUI();
                Ion.with(TripRequestFragment.this)
                        .load("POST", getServerUri("/trip").toString())
                        .setJsonPojoBody(dto)
                        .asString()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {

                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                unblockUI();

                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Trip")
                                        .setAction("Iniciar")
                                        .setValue(1)
                                        .build());

                                // Success is judged by whether a Location header is present, not
                                // by the HTTP status code. When e is non-null, the callback does
                                // nothing further after unblocking.
                                if (e == null) {
                                    // the created trip is referenced by the Location header
                                    String location = result.getHeaders().getHeaders().get("Location");

                                    if (location == null) {
                                        showError(getString(R.string.trip_error), ERROR_CODE, TripRequestFragment.this);
                                    } else {
                                        // Fetches the created trip from the Location URI and
                                        // stores it in the session before TaxiSelectionActivity
                                        // opens, so that screen can read it; a failed fetch shows
                                        // the error instead.
                                        doGetObject(Uri.parse(location), Trip.class, new FutureCallback<Trip>() {
                                            @Override
                                            public void onCompleted(Exception e, Trip result) {
                                                if (e != null) {
                                                    showError(getString(R.string.trip_error), ERROR_CODE, TripRequestFragment.this);
                                                    return;
                                                }
                                                Session.instance().setCurrentTrip(result);
                                                Intent intent = new Intent(getActivity(), TaxiSelectionActivity.class);
                                                startActivity(intent);
                                            }
                                        });
                                    }
                                }
                            }
                        });
            }
        });

        mPresupuestar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both destination coordinates must be non-zero. A 0.0 in either one, the default
                // when no destination was given, shows a dialog asking for a destination instead.
                if(mDestinoLat != 0.0 && mDestinoLng != 0.0) {
                    // The locality lookup and the directions request run concurrently. Whichever
                    // completes calls calcularTarifa, which does nothing until both results are
                    // in; a cached locality can call it right away, before any route exists.
                    fetchLocalidad();
                    LatLng src = new LatLng(mLat, mLng);
                    LatLng dest = new LatLng(mDestinoLat, mDestinoLng);
                    // Requests a driving route from pickup to destination; the result comes back
                    // through onDirectionLoaded.
                    GDirectionData config = new GDirectionData.Builder(src, dest).setMode(Mode.MODE_DRIVING).build();
                    GDirectionsApiUtils.getDirection(TripRequestFragment.this, config);
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.ingresar_destino_title)
                            .setMessage(R.string.ingresar_destino_message)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick changes nothing. Coordinates missing from the result default to 0.0,
        // which makes the estimate button treat that point as unset.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == REQUEST_LOCATION_DEST) {
            double latitude = data.getDoubleExtra(LocationSelectActivity.EXTRA_LATITUDE, 0.0);
            double longitude = data.getDoubleExtra(LocationSelectActivity.EXTRA_LONGITUDE, 0.0);
            String street = data.getStringExtra(LocationSelectActivity.EXTRA_STREET);
            String number = data.getStringExtra(LocationSelectActivity.EXTRA_NUMBER);

            mDestinoLat = latitude;
            mDestinoLng = longitude;
            mDestinoStreet = street;
            mDestinoNumber = number;

            // Only the street and number views are updated; the reference text stays as the user
            // typed it.
            mCalleDestino.setText(mDestinoStreet);
            mAlturaDestino.setText(mDestinoNumber);
        } else if (requestCode == REQUEST_LOCATION_SRC) {
            double latitude = data.getDoubleExtra(LocationSelectActivity.EXTRA_LATITUDE, 0.0);
            double longitude = data.getDoubleExtra(LocationSelectActivity.EXTRA_LONGITUDE, 0.0);
            String street = data.getStringExtra(LocationSelectActivity.EXTRA_STREET);
            String number = data.getStringExtra(LocationSelectActivity.EXTRA_NUMBER);

            mLat = latitude;
            mLng = longitude;
            mStreet = street;
            mNumber = number;

            mCalle.setText(mStreet);
            mAltura.setText(mNumber);
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {

    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    @Override
    public void onDirectionLoaded(List<GDirection> gDirections) {
        // Only the first route is used. A null or empty list leaves direction as it was, and
        // calcularTarifa then returns early if it is still null.
        if (gDirections != null && !gDirections.isEmpty()) {
            direction = gDirections.get(0);
        }
        calcularTarifa();
    }

    @Override
    protected String getScreenName() {
        return "Trip Request";
    }

    /**
     * La presente funcion se encarga de buscar el identificador de la localidad a partir del nombre
     * de la locacion y la provincia.
     * Inicialmente se buscara por el nombre de la ciudad seguido por la provincia, si el backend no
     * dispone de la misma, se hara un segundo intento con el nombre de la provincia
     */
    private void fetchLocalidad() {
        // Ids are cached in the default SharedPreferences under a locality-plus-area key or an
        // area-only key, so later estimates for the same place skip the server. For example,
        // locality X in area Y gives the keys "tangotaxi.LOCALITY.X-Y" and "tangotaxi.LOCALITY.Y".
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String keyLocalidad = "tangotaxi.LOCALITY." + mSrcLocality + "-" + mSrcAdminArea;
        final String keyProvincia = "tangotaxi.LOCALITY." + mSrcAdminArea;

        // A cached locality-plus-area id is used at once; otherwise the server is asked using the
        // same combined name.
        if (sp.contains(keyLocalidad)) {
            mIdLocalidad = sp.getLong(keyLocalidad, 0);
            calcularTarifa();
        } else {
            fetchLocalidad(mSrcLocality + "-" + mSrcAdminArea, new FutureCallback<Response<Localidad>>() {
                @Override
                public void onCompleted(Exception e, Response<Localidad> result) {
                    // A request exception shows its message and stops here, without trying the
                    // area fallback.
                    if (e != null) {
                        showError(e.getLocalizedMessage());
                        return;
                    }

                    // Any status other than 200 counts as not found and falls back to the area
                    // alone, first from the cache and then from the server.
                    if (result.getHeaders().code() == 200) {
                        mIdLocalidad = result.getResult().getId();
                        // commit writes synchronously, so the id is stored before calcularTarifa
                        // runs.
                        sp.edit().putLong(keyLocalidad, mIdLocalidad).commit();
                        calcularTarifa();
                    } else {
                        if (sp.contains(keyProvincia)) {
                            mIdLocalidad = sp.getLong(keyProvincia, 0);
                            calcularTarifa();
                        } else {
                            // search by state
                            fetchLocalidad(mSrcAdminArea, new FutureCallback<Response<Localidad>>() {
                                @Override
                                public void onCompleted(Exception e, Response<Localidad> result) {
                                    if (e != null) {
                                        showError(e.getLocalizedMessage());
                                        return;
                                    }

                                    // If the area is not found either, an error is shown and
                                    // mIdLocalidad keeps its previous value.
                                    if (result.getHeaders().code() == 200) {
                                        mIdLocalidad = result.getResult().getId();
                                        sp.edit().putLong(keyProvincia, mIdLocalidad).commit();
                                        calcularTarifa();
                                    } else {
                                        showError(getString(R.string.localidad_not_found));
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the query as the "nombre" parameter of /localidades/findByNombre; appendQueryParameter
     * percent-encodes it, including spaces. The callback receives the full response, so callers
     * can check the status code.
     */
    private void fetchLocalidad(String query, FutureCallback<Response<Localidad>> callback) {
        Uri uri = getServerUri("/localidades/findByNombre").buildUpon()
                .appendQueryParameter("nombre", query)
                .build();

        doGetObjectResponse(uri, Localidad.class, callback);
    }

    /**
     * Called both from the locality lookup and from onDirectionLoaded. Each call that passes the
     * check below sends a fare request, rewrites the summary and plays the reveal animation again.
     */
    private void calcularTarifa() {
        // both the route and the locality are needed to compute the fare
        if (direction == null || mIdLocalidad == 0) return;

        // Distance and duration are summed over every leg of the route; the formatting below
        // treats them as meters and seconds.
        double distancia = 0;
        double duracion = 0;
        for (GDLegs legs : direction.getLegsList()) {
            distancia += legs.getmDistance();
            duracion += legs.getmDuration();
        }

        // The fare request uses the distance truncated to whole meters. For example, locality 7
        // and 12345.6 m give /tarifas/calcular/7/12345. The cost text is filled in when that reply
        // arrives, after the summary below is already on screen.
        doGetObjectResponse("/tarifas/calcular/" + mIdLocalidad + "/" + (int) distancia, CalcularTarifaDto.class, new FutureCallback<Response<CalcularTarifaDto>>() {
            @Override
            public void onCompleted(Exception e, Response<CalcularTarifaDto> result) {

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Trip")
                        .setAction("Calcular Tarifa")
                        .setValue(1)
                        .build());

                // If the request fails, the cost text keeps its previous value, which is empty at
                // first; the analytics event above is sent either way.
                if (e == null) {
                    totalViaje = result.getResult().getTarifa();
                    mTotalCosto.setText("$ " + (int)totalViaje);
                }
            }
        });

        // Below 1000 m the distance is shown in whole meters, e.g. "850 m". From 1000 m up it is
        // shown in km with one decimal: 12345 m gives round(123.45) = 123, divided by 10 that is
        // "12.3 km". Duration is truncated to whole minutes: 1500 s gives "25 mins".
        if (distancia < 1000) totalDistancia = (int) distancia + " m";
        else totalDistancia = (double) Math.round(distancia / 100) / 10 + " km";
        totalDuracion = (int) (duracion / 60) + " mins";
        mTotalResumen.setText(totalDistancia + " | " + totalDuracion);

        mCostoDisclaimer.setText(R.string.costo_disclaimer);

        // Add the Animator (listener)
        YoYo.with(Techniques.FadeOut)
                .duration(700)
                .withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The estimate button is hidden only after its 700 ms fade ends. The panel
                        // becomes visible as its 300 ms bounce starts, so the two are never shown
                        // together.
                        mPresupuestar.setVisibility(View.GONE);
                        YoYo.with(Techniques.Bounce)
                                .duration(300)
                                .withListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        mEstimacion.setVisibility(View.VISIBLE);
                                    }
                                })
                                .playOn(mEstimacion);
                    }
                })
                .playOn(mPresupuestar);
    }
}
