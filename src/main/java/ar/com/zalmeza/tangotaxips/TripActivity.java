/*
 * Shows one trip's details fetched from the server by id, and lets the passenger rate the trip and
 * add or remove the driver as a favourite. onCreate reads the id and calls loadTrip, whose
 * callback stores the trip and runs showValues to fill the driver, vehicle, route, cancellation
 * and rating sections. Saving a rating, returning from the favourite screen with RESULT_OK, or
 * removing a favourite each call loadTrip again, so the screen is always redrawn from fresh server
 * data. The shared fields trip and tripId must be set before any click handler runs.
 */
package ar.com.zalmeza.tangotaxips;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.zalmeza.tangotaxips.model.Calificacion;
import ar.com.zalmeza.tangotaxips.model.Conductor;
import ar.com.zalmeza.tangotaxips.model.EstadoTrip;
import ar.com.zalmeza.tangotaxips.model.MotivoCalificacion;
import ar.com.zalmeza.tangotaxips.model.TipoMotivoCancelacion;
import ar.com.zalmeza.tangotaxips.model.Trip;
import ar.com.zalmeza.tangotaxips.model.Vehiculo;
import ar.com.zalmeza.tangotaxips.views.ToggleImageGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.squareup.picasso.Picasso;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers itself as the rating group's listener, so that only the lowest rating value shows the
 * reason spinner.
 */
public class TripActivity extends BlockableActivity implements ToggleImageGroup.OnChangeListener<Integer> {

    /**
     * Intent extra key holding the trip id as a long; onCreate reads it with getLongExtra.
     */
    public static final String EXTRA_TRIP_ID = "tripId";
    /**
     * The views below are bound by ButterKnife.bind in onCreate and must not be touched before
     * that call.
     */
    @BindView(R.id.trip_calif_container) View mCalifOkContainer;
    @BindView(R.id.trip_calificacion) View mCalificacionLayout;
    @BindView(R.id.trip_calif_icon) ImageView mCalifOkIcon;
    @BindView(R.id.calif_coment_icon) View mCalifOkComentIcon;
    @BindView(R.id.trip_driver_img) ImageView mDriverImg;
    @BindView(R.id.trip_driver_nombre) TextView mDriverNombre;
    @BindView(R.id.trip_car_nro) TextView mNumero;
    @BindView(R.id.trip_car_pat) TextView mPatente;
    @BindView(R.id.trip_fecha) TextView mFecha;
    @BindView(R.id.trip_start_addr) TextView mStartAddr;
    @BindView(R.id.trip_start_ref) TextView mStartRef;
    @BindView(R.id.trip_end_addr) TextView mEndAddr;
    @BindView(R.id.trip_end_ref) TextView mEndRef;
    @BindView(R.id.calif_0) ImageView mCalif0;
    @BindView(R.id.calif_1) ImageView mCalif1;
    @BindView(R.id.calif_2) ImageView mCalif2;
    @BindView(R.id.calif_3) ImageView mCalif3;
    @BindView(R.id.calif_4) ImageView mCalif4;
    @BindView(R.id.calif_5) ImageView mCalif5;
    @BindView(R.id.calif_comentario) EditText mCalifComentario;
    @BindView(R.id.calif_motivo) Spinner mCalifMotivo;
    @BindView(R.id.calif_ok_motivo) TextView mCalifOkMotivo;
    @BindView(R.id.calif_ok_comentario) TextView mCalifOkComentario;
    @BindView(R.id.trip_cancelacion) View mTripCancelacionLayout;
    @BindView(R.id.trip_cancelacion_status) TextView mCancelacionStatus;
    @BindView(R.id.trip_cancelacion_motivo) TextView mCancelacionMotivo;
    @BindView(R.id.trip_cancelacion_desc) TextView mCancelacionDesc;
    @BindView(R.id.trip_cancelacion_icon_desc) View mCancelacionIcon;
    @BindView(R.id.trip_add_fav) Button mAddFav;
    /**
     * Set only by the loadTrip callback; it stays null until the first response arrives, and every
     * display and click method reads from it.
     */
    private Trip trip;
    /**
     * Comes from the launching intent and stays fixed for the life of the activity; it is used to
     * build the load URL and the rating body.
     */
    private long tripId;
    /**
     * Six faces ordered from angry to very happy, indexed by Calificacion.calcularIndice in
     * showCalificacionOk, so that index must lie between 0 and 5.
     */
    private int[] iconos = {
            R.drawable.emoticon_angry,
            R.drawable.emoticon_sad,
            R.drawable.emoticon_neg,
            R.drawable.emoticon_neutral,
            R.drawable.emoticon_happy,
            R.drawable.emoticon_vhappy};
    @BindView(R.id.trip_calificacion_ok) View mCalificacionOkLayout;
    @BindView(R.id.trip_calificacion_title) View mCalificacionTitle;
    /**
     * Created only in showCalificacionPendiente, so it stays null when the trip is already rated
     * or was cancelled by the passenger; onGuardarCalificacion reads it.
     */
    ToggleImageGroup<Integer> califGroup;
    private Tracker mTracker;
    /**
     * Request code that lets onActivityResult recognise the result coming back from
     * FavoritoActivity.
     */
    private static final int REQUEST_ADD_FAVORITO = 500;

    @Override
    protected void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip);
        ButterKnife.bind(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A default of 0 means the extra was missing, so 0 is treated as "no trip". The activity
        // closes right away, and the load and tracker setup below are skipped.
        tripId = getIntent().getLongExtra(EXTRA_TRIP_ID, 0L);
        if(tripId == 0L) {
            finish();
            return;
        }
        loadTrip();
        // Obtain the shared Tracker instance.
        TangoTaxiApplication application = (TangoTaxiApplication) getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a screen view on every resume, so returning from the favourite screen counts as
        // another view.
        mTracker.setScreenName("Detalle Viaje");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Fetches the trip as JSON mapped to Trip. The wait dialog opened here is closed first thing
     * in the callback, whatever the outcome.
     */
    private void loadTrip() {
        waitDialog(getString(R.string.trip_loading));
        Ion.with(this)
                .load("https://api.ridehail.example:28080/ridehail/rest/trip/" + tripId)
                .as(Trip.class)
                .setCallback(new FutureCallback<Trip>() {
                    @Override
                    public void onCompleted (Exception e, Trip trip) {
                        stopWaiting();
                        // A failed load, including a reload after saving, closes the whole screen
                        // instead of leaving stale data on view.
                        if (e != null) {
                            Toast.makeText(TripActivity.this, "Error buscando datos del viaje", Toast
                                    .LENGTH_SHORT).show();
                            TripActivity.this.finish();
                            return;
                        }
                        TripActivity.this.trip = trip;
                        showValues();
                    }
                });
    }

    /**
     * Fills every section from the trip field and picks which rating section to show. Called after
     * each successful load, so it must set visibility both ways rather than assume the layout's
     * starting state.
     */
    private void showValues() {
        if (trip.getTaxi() != null) {
            if (trip.getTaxi().getConductor() != null) {
                showConductor(trip.getTaxi().getConductor());
            }
            if (trip.getTaxi().getVehiculo() != null) {
                showVehiculo(trip.getTaxi().getVehiculo());
            }
        }
        // With no taxi or no driver there is no one to add to the favourites.
        mAddFav.setVisibility(trip.getTaxi() != null && trip.getTaxi().getConductor() != null ? View.VISIBLE : View.GONE);
        // A non-null favourite means the driver is already a favourite; the button label tells
        // onAddFav which action the same button performs.
        if (trip.getFavorito() != null) {
            mAddFav.setText(R.string.ya_es_favorito);
        } else {
            mAddFav.setText(R.string.conductor_favorito);
        }

        showData();
        showCancelacion();

        // A trip the passenger cancelled cannot be rated, so every rating view is hidden.
        // Otherwise an existing rating is shown read-only, or the rating form is offered.
        if (trip.getCancelacionTrip() != null && trip.getCancelacionTrip().getMotivoCancelacion() != null && trip
                .getCancelacionTrip().getMotivoCancelacion().getTipo() == TipoMotivoCancelacion.PASAJERO) {
            mCalificacionOkLayout.setVisibility(View.GONE);
            mCalificacionLayout.setVisibility(View.GONE);
            mCalificacionTitle.setVisibility(View.GONE);
        } else if (trip.getCalificacionTrip() != null) {
            showCalificacionOk(trip.getCalificacionTrip());
        } else {
            showCalificacionPendiente();
        }
    }

    /**
     * Loads the driver photo with Picasso and shows the placeholder image until it arrives.
     */
    private void showConductor (Conductor conductor) {
        String imagen;
        // Absolute URLs are used as-is; anything else is resolved against the server base
        try {
            // The URL constructor throws MalformedURLException when the text has no protocol. For
            // example, a value such as "img/d.png" falls to the catch and gets the server base
            // prepended.
            new URL(conductor.getImagen());
            imagen = conductor.getImagen();
        } catch (MalformedURLException e) {
            imagen = "https://api.ridehail.example:28080/ridehail/" + conductor.getImagen();
        }
        Picasso.get().load(imagen)
                .placeholder(R.drawable.no_user_image)
                .into(mDriverImg);

        mDriverNombre.setText(String.format(Locale.getDefault(), "%s %s", conductor.getNombre(), conductor
                .getApellido()));
    }

    private void showVehiculo (Vehiculo vehiculo) {
        mNumero.setText(vehiculo.getNumeroLicencia());
        mPatente.setText(vehiculo.getDominio());
    }

    private void showData () {
        // The start is shown with weekday, date and time, but the finish only as HH:mm. Start
        // 14:20 and finish 14:45 give "<weekday> <date> 14:20 - 14:45", which reads correctly only
        // when both fall on the same day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE dd/MM/yyyy HH:mm", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        mFecha.setText(String.format(Locale.getDefault(), "%s - %s", dateFormat.format(trip.getTripStart()),
                timeFormat.format(trip.getTripFinish())));
        mStartAddr.setText(String.format(Locale.getDefault(), "%s %s", trip.getStartStreet(), trip.getStartNumber()));
        mEndAddr.setText(String.format(Locale.getDefault(), "%s %s", trip.getEndStreet(), trip.getEndNumber()));
        // Reference notes are trimmed and hidden when null or empty, so that an empty line does
        // not take up space.
        if (!TextUtils.isEmpty(trip.getStartDescription())) {
            mStartRef.setText(trip.getStartDescription().trim());
            mStartRef.setVisibility(View.VISIBLE);
        } else {
            mStartRef.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(trip.getEndDescription())) {
            mEndRef.setText(trip.getEndDescription().trim());
            mEndRef.setVisibility(View.VISIBLE);
        } else {
            mEndRef.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a rating that was already saved, replacing the form.
     */
    private void showCalificacionOk (Calificacion calificacion) {
        mCalificacionOkLayout.setVisibility(View.VISIBLE);
        mCalificacionLayout.setVisibility(View.GONE);
        mCalifOkIcon.setImageResource(iconos[calificacion.calcularIndice()]);
        if (calificacion.getMotivo() != null) {
            mCalifOkMotivo.setText(calificacion.getMotivo().getNombre());
            mCalifOkMotivo.setVisibility(View.VISIBLE);
        } else {
            mCalifOkMotivo.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(calificacion.getDescripcionMotivoCalificacion())) {
            mCalifOkComentario.setText(calificacion.getDescripcionMotivoCalificacion().trim());
            mCalifOkComentario.setVisibility(View.VISIBLE);
        } else {
            mCalifOkComentario.setVisibility(View.GONE);
        }
        // The comment icon appears when either a reason or a comment is present, and is hidden
        // only when both are missing.
        if (calificacion.getMotivo() == null && TextUtils.isEmpty(calificacion.getDescripcionMotivoCalificacion())) {
            mCalifOkComentIcon.setVisibility(View.GONE);
        } else {
            mCalifOkComentIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the rating form. The six faces map to -3, -2, -1, 1, 2 and 3, with no 0, and the
     * chosen value is what onGuardarCalificacion sends.
     */
    private void showCalificacionPendiente () {
        mCalificacionOkLayout.setVisibility(View.GONE);
        mCalificacionLayout.setVisibility(View.VISIBLE);
        califGroup = new ToggleImageGroup<>();
        califGroup.add(mCalif0, -3);
        califGroup.add(mCalif1, -2);
        califGroup.add(mCalif2, -1);
        califGroup.add(mCalif3, 1);
        califGroup.add(mCalif4, 2);
        califGroup.add(mCalif5, 3);
        // Starts on 3, the happiest face. The listener is attached after this, so the initial
        // value cannot reach onValueChanged, and the spinner is hidden by hand just below.
        califGroup.setValue(3);
        califGroup.setOnChangeListener(this);

        mCalifMotivo.setVisibility(View.GONE);
        // The reasons are fetched only when the form is built, so the spinner may stay empty until
        // that request finishes.
        loadMotivos();
    }

    private void showCancelacion () {
        // Only trips in the CANCELADO state show this section; for any other state it is hidden
        // and no cancellation data is read.
        if (trip.getEstado() == EstadoTrip.CANCELADO) {
            mTripCancelacionLayout.setVisibility(View.VISIBLE);
            mCancelacionStatus.setVisibility(View.VISIBLE);
            // With no cancellation record there is neither reason nor description, so only the
            // generic "cancelled" status stays visible. The early return skips the checks below
            // that would dereference the record.
            if (trip.getCancelacionTrip() == null) {
                mCancelacionStatus.setText(R.string.trip_cancelado_sin_motivo);
                mCancelacionMotivo.setVisibility(View.GONE);
                mCancelacionDesc.setVisibility(View.GONE);
                mCancelacionIcon.setVisibility(View.GONE);
                return;
            }
            if (trip.getCancelacionTrip().getMotivoCancelacion() != null) {
                // The reason type tells whether the passenger or the driver cancelled, and the
                // status text is chosen to match.
                mCancelacionStatus.setText(
                        trip.getCancelacionTrip().getMotivoCancelacion().getTipo() == TipoMotivoCancelacion.PASAJERO
                                ?
                                R.string.trip_cancelado_pasajero : R.string.trip_cancelado_taxista);
                mCancelacionMotivo.setVisibility(View.VISIBLE);
                mCancelacionMotivo.setText(trip.getCancelacionTrip().getMotivoCancelacion().getNombre());
            } else {
                mCancelacionStatus.setText(R.string.trip_cancelado_sin_motivo);
                mCancelacionMotivo.setVisibility(View.GONE);
            }
            if (trip.getCancelacionTrip().getDescripcion() != null) {
                mCancelacionDesc.setVisibility(View.VISIBLE);
                mCancelacionDesc.setText(trip.getCancelacionTrip().getDescripcion());
            } else {
                mCancelacionDesc.setVisibility(View.GONE);
            }
            // The description icon is shown when a reason or a description exists, mirroring the
            // two checks above.
            if (trip.getCancelacionTrip().getMotivoCancelacion() != null || trip.getCancelacionTrip()
                    .getDescripcion() != null) {
                mCancelacionIcon.setVisibility(View.VISIBLE);
            } else {
                mCancelacionIcon.setVisibility(View.GONE);
            }
        } else {
            mTripCancelacionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the form, then posts the rating as a JSON map. A success reloads the trip, so
     * showValues switches to the read-only rating view.
     */
    @OnClick(R.id.trip_calificacion_guardar)
    public void onGuardarCalificacion () {
        Map<String, Object> params = new HashMap<>();

        // The lowest rating, -3, requires a reason from the spinner. If that reason is flagged as
        // needing a description, the trimmed comment must also be non-empty. Either failure shows
        // an error and sends nothing.
        if (califGroup.getValue() == -3) {
            // getSelectedItem returns null when the spinner has no items, for example while the
            // reasons are still loading or the list came back empty.
            if (mCalifMotivo.getSelectedItem() == null) {
                showError(getString(R.string.calif_motivo_null));
                return;
            }
            MotivoCalificacion motivo = (MotivoCalificacion) mCalifMotivo.getSelectedItem();
            if (motivo.isRequiereDescripcion() && TextUtils.isEmpty(mCalifComentario.getText().toString().trim())) {
                showError(getString(R.string.calif_desc_null));
                return;
            }
            params.put("motivoCalificacion", motivo);
        }
        // The comment is sent trimmed and only when it is non-empty. It applies to any rating
        // value, not only -3.
        if (!TextUtils.isEmpty(mCalifComentario.getText().toString().trim())) {
            params.put("descripcionMotivoCalificacion", mCalifComentario.getText().toString().trim());
        }
        params.put("idTrip", tripId);
        params.put("calificacion", califGroup.getValue());
        // The fare is always sent as 0.0 from this screen.
        params.put("tarifa", 0.0);

        waitDialog(getString(R.string.calif_saving));
        Ion.with(this)
                .load("POST", "https://api.ridehail.example:28080/ridehail/rest/trip/calificarTripPasajero")
                .setJsonPojoBody(params)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted (Exception e, Response<String> response) {
                        stopWaiting();
                        if (e != null) {
                            showError(e.getLocalizedMessage());
                            return;
                        }
                        // Only HTTP 200 counts as success. Any other status shows the response
                        // body as the error text.
                        if (response.getHeaders().code() == 200) {
                            // OK
                            loadTrip();
                        } else {
                            showError(response.getResult());
                        }

                    }
                });
    }

    /**
     * One button does two things: it adds the driver when there is no favourite yet, and asks
     * before removing one otherwise.
     */
    @OnClick(R.id.trip_add_fav)
    public void onAddFav () {
        if (trip.getFavorito() == null) {
            Intent intent = new Intent(this, FavoritoActivity.class);
            // Relies on showValues making this button visible only when both the taxi and its
            // driver are present.
            intent.putExtra(FavoritoActivity.EXTRA_CONDUCTOR_ID, trip.getTaxi().getConductor().getId());
            startActivityForResult(intent, REQUEST_ADD_FAVORITO);
        } else {
            new AlertDialog.Builder(this).setMessage(R.string.fav_remove_confirm)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            dialog.dismiss();
                            quitarFavorito();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Reloads only when FavoritoActivity reports RESULT_OK; cancelling leaves the screen as it
        // is. Other request codes go to the superclass.
        if (requestCode == REQUEST_ADD_FAVORITO) {
            if (resultCode == RESULT_OK)
                loadTrip();
        } else {
            super.onActivityResult(requestCode, resultCode, data);

        }
    }

    /**
     * Deletes the trip's favourite by its id and sends an analytics event for either outcome, with
     * value 1 for failure and 2 for success.
     */
    private void quitarFavorito () {
        waitDialog("Quitando favorito");
        Ion.with(this)
                .load("POST", "https://api.ridehail.example:28080/ridehail/rest/favoritos/eliminar/" + trip
                        .getFavorito().getId())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted (Exception e, Response<String> response) {
                        stopWaiting();
                        // The removal endpoint signals success with 204 only. A 200 or any other
                        // code counts as an error, and the response body is shown when there was
                        // no exception.
                        if (e != null || response.getHeaders().code() != 204) {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Favorito")
                                    .setAction("Quitar Favorito Error")
                                    .setValue(1)
                                    .build());

                            Toast.makeText(TripActivity.this, "Error: " + (e != null ? e.getLocalizedMessage() : response.getResult()),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Favorito")
                                    .setAction("Quitar Favorito")
                                    .setValue(2)
                                    .build());
                            // Reloading brings back a trip with no favourite, so the button
                            // returns to its "add" label.
                            loadTrip();
                        }
                    }
                });
    }

    @Override
    public void onValueChanged (Integer value) {
        // The Integer is compared after the null check, so a cleared selection hides the spinner
        // instead of failing on unboxing.
        if (value != null && value == -3) {
            mCalifMotivo.setVisibility(View.VISIBLE);
        } else {
            mCalifMotivo.setVisibility(View.GONE);
        }
    }

    /**
     * Errors only show a message and leave the spinner without an adapter. In that case a -3
     * rating cannot be saved, because no reason can be selected.
     */
    private void loadMotivos () {
        Ion.with(this)
                .load("https://api.ridehail.example:28080/ridehail/rest/motivocalificacion")
                .as(new TypeToken<List<MotivoCalificacion>>(){})
                .setCallback(new FutureCallback<List<MotivoCalificacion>>() {
                    @Override
                    public void onCompleted (Exception e, List<MotivoCalificacion> motivos) {
                        if (e == null) {
                            buildAdapter(motivos);
                        } else {
                            showError(e.getLocalizedMessage());
                        }
                    }
                });

    }

    private void buildAdapter (List<MotivoCalificacion> motivos) {
        // A null body is replaced with an empty list so that the adapter can still be built. The
        // spinner then has no selection, and a -3 rating is refused in onGuardarCalificacion.
        List<MotivoCalificacion> items = (motivos == null ? new ArrayList<MotivoCalificacion>() : motivos);
        // ArrayAdapter shows each reason through its toString, in the custom item layout for the
        // closed spinner.
        ArrayAdapter<MotivoCalificacion> adapter = new ArrayAdapter<>(
                this, R.layout.spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCalifMotivo.setAdapter(adapter);
    }
}
