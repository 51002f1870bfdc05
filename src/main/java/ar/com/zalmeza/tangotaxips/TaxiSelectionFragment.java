/*
 * Shows the taxis near the current trip's start point and lets the rider pick one or start waiting
 * for interested taxis. onStart looks up the trip's waiting request, and startTimer or loadData
 * sends one or two list requests. Each answer is stored in taxisPorTipo and counts down a
 * CountDownLatch. A background thread waits on that latch and then posts mostrarTaxis to the main
 * thread, which builds a list of header strings and TaxiCercanoDto rows. loadLatch marks which
 * load is current, so stale answers are ignored. viajeEnEspera decides whether the interested-taxi
 * request is added and which wait controls appear. Bus events received between onStart and onStop
 * reload the list.
 */
package ar.com.zalmeza.tangotaxips;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import ar.com.zalmeza.tangotaxips.events.NuevoTaxiInteresadoEvent;
import ar.com.zalmeza.tangotaxips.events.StartTimerEvent;
import ar.com.zalmeza.tangotaxips.events.TaxiInteresadoExpiradoEvent;
import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.Taxi;
import ar.com.zalmeza.tangotaxips.model.TaxiCercanoDto;
import ar.com.zalmeza.tangotaxips.model.TaxisCercanosYFueraRangoDto;
import ar.com.zalmeza.tangotaxips.model.TipoTaxi;
import ar.com.zalmeza.tangotaxips.model.Trip;
import ar.com.zalmeza.tangotaxips.model.ViajeEnEspera;

import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles list item clicks through onItemClick; the three dialog button callbacks of
 * ISimpleDialogListener do nothing here.
 */
public class TaxiSelectionFragment extends BaseFragment implements AdapterView.OnItemClickListener, ISimpleDialogListener {

    public static final int ACEPTAR_VIAJE_REQUEST_CODE = 801;
    /**
     * Keys of the extras that onItemClick puts on the intent opening TaxiInfoActivity.
     */
    public static final String ID_VIAJE_EN_ESPERA = "idViajeEnEspera";
    public static final String ID_TAXI_INTERESADO = "idTaxiInteresado";
    public static final String ES_UN_INTERESADO = "esUnInteresado";
    public static final int TAXISTA_INTERESADO_REQUEST_CODE = 802;
    /**
     * Request code passed to startActivityForResult in onItemClick.
     */
    public static final int VIAJE_REQUEST = 800;

    /**
     * Result code that onActivityResult treats as a rejected trip; it sets viajeRechazado, so the
     * next CERCANO answer shows the wait button.
     */
    public static final int VIAJE_RECHAZADO_RESULT = 400;

    private static final String ARG_LATITUDE = "latitude";
    private static final String ARG_LONGITUDE = "longitude";
    private static final double DISTANCE_BUFFER = 2000;

    /**
     * Appended after offset 0 as the last path segment of every list request, for example
     * ".../0/10".
     */
    private static final int LIST_LIMIT = 10;

    private TextView mLoadingView;
    private LinearLayout mListContainer;
    private RecyclerView mList;
    private TextView mEmpty;
    private TaxiAdapter adapter;
    private RadioButton mTodos;
    private RadioButton mFavoritos;
    private Button mEsperarTaxis;
    private LinearLayout mEsperarTaxisTimer;
    private TextView mTiempoEnEsperaTimerText;
    /**
     * Raw list that mixes header Strings and TaxiCercanoDto rows; a new one is created on each
     * loadData and filled by mostrarTaxis.
     */
    private List items;
    /**
     * Bound to the looper of the thread that constructs the fragment; latch countdowns and
     * mostrarTaxis are posted through it.
     */
    private Handler handler = new Handler();
    /**
     * Latch of the newest load, sized to its request count; callbacks compare their own latch with
     * it to tell stale answers apart.
     */
    private CountDownLatch loadLatch;
    /**
     * Answers of the current load, keyed by the TipoTaxi each response reports; a missing key
     * means that type got no successful answer.
     */
    private Map<TipoTaxi, TaxisCercanosYFueraRangoDto> taxisPorTipo;
    private boolean errorEnBusquedaTaxis;
    private Taxi selectedTaxi;
    private ViajeEnEspera viajeEnEspera;
    /**
     * The Timer thread posts each countdown update and the end-of-wait handling through this
     * handler.
     */
    public Handler handlerTiempoEnEspera = new Handler();
    private Timer timerTiempoEnEspera;
    /**
     * Written on the Timer thread and read in the posted runnable; null means the wait's end time
     * has passed.
     */
    private String tiempoRestante;
    /**
     * True after the last TaxiInfoActivity result was VIAJE_RECHAZADO_RESULT; any other result
     * clears it.
     */
    private boolean viajeRechazado;


    public TaxiSelectionFragment() {
    }

    public static TaxiSelectionFragment newInstance() {
        return new TaxiSelectionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_taxi_selection, container, false);
        mLoadingView = ((TextView) root.findViewById(R.id.loading));
        mListContainer = ((LinearLayout) root.findViewById(R.id.listcontainer));
        mList = (RecyclerView) root.findViewById(R.id.taxi_list);
        mEmpty = (TextView) root.findViewById(R.id.taxi_empty);
        mTodos = (RadioButton) root.findViewById(R.id.taxi_selection_todos);
        mFavoritos = (RadioButton) root.findViewById(R.id.taxi_selection_favoritos);
        mEsperarTaxis = (Button) root.findViewById(R.id.taxi_esperar_taxis);
        mEsperarTaxisTimer = (LinearLayout) root.findViewById(R.id.taxi_esperar_taxis_timer_layout);
        // The countdown layout starts hidden; mostrarTaxis shows it only while a waiting trip is
        // known.
        mEsperarTaxisTimer.setVisibility(View.GONE);
        mTiempoEnEsperaTimerText = (TextView) root.findViewById(R.id.taxi_esperar_taxis_timer);
        // Uses the container's context, so the fragment must be inflated into a parent view.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(container.getContext(), LinearLayoutManager.VERTICAL, false);
        mList.setLayoutManager(layoutManager);
        // Both radio buttons reload the list for the newly checked filter and then swap the text
        // colours.
        mTodos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
                cambiarColorTexto();
            }
        });
        mFavoritos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
                cambiarColorTexto();
            }
        });
        // Passes the adapter's taxi list to the waiting screen, or an empty string when no list
        // has been shown yet.
        mEsperarTaxis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), EsperaTaxiActivity.class);
                intent.putExtra(getString(R.string.espera_taxi_lista_taxis_cercanos), adapter == null ? "" : adapter.getListaTaxis());
                startActivity(intent);
            }
        });
        return root;
    }

    /**
     * Returns null when there is no current trip, and loadData then does nothing. The favourites
     * filter gives one URL. Otherwise the URL of nearby and out-of-range taxis comes first,
     * followed by the interested-taxi URL while a trip is waiting. For example,
     * "/taxi/taxiscercanosConInfoYFueraRango/{lat}/{lng}/0/10".
     */
    private List<String> getListaWebServices() {
        Trip currentTrip = Session.instance().getCurrentTrip();
        if (currentTrip == null) {
            return null;
        }
        List<String> listaWebServices = new ArrayList<>();
        if (mFavoritos.isChecked()) {
            String webService = "/taxi/taxisFavoritosCercanosConInfoDto/" + Session.instance().getUserId();
            webService += "/" + currentTrip.getStartLatitude() + "/" + currentTrip.getStartLongitude();
            webService = webService + "/0/" + LIST_LIMIT;
            listaWebServices.add(webService);
        } else {
            String cercanos = "/taxi/taxiscercanosConInfoYFueraRango/" + currentTrip.getStartLatitude() + "/" + currentTrip.getStartLongitude();
            listaWebServices.add(cercanos + "/0/" + LIST_LIMIT);
            // The waiting trip is the one last looked up by onStart or at the wait's end, or
            // handed over by startTimer; the callbacks and mostrarTaxis read the same field.
            if (viajeEnEspera != null) {
                String webService = "/taxi/taxisInteresados/" + Session.instance().getUserId();
                webService += "/" + currentTrip.getStartLatitude() + "/" + currentTrip.getStartLongitude();
                webService = webService + "/0/" + LIST_LIMIT;
                listaWebServices.add(webService);
            }
        }
        return listaWebServices;
    }

    /**
     * Hands the waiting trip to the callback once the server answers, on the main thread; the
     * result is null when there is no waiting trip or the request fails. Any other exception is
     * only logged, and the callback is not called.
     */
    private void buscarViajeEnEspera(Trip trip, FutureCallback<ViajeEnEspera> callback) {
        try {
            String url = getServerUri("/trip/buscarViajeEnEspera/" + trip.getId()).toString();
            Ion.with(this).load(url)
                    .as(ViajeEnEspera.class).setCallback(callback);

        } catch (Exception e) {
            Log.e("tangotaxips", e.getLocalizedMessage());
        }
    }

    /**
     * The checked option gets the text_icons colour and the other gets primary, so the selected
     * filter stands out.
     */
    private void cambiarColorTexto() {
        if (mFavoritos.isChecked()) {
            mFavoritos.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_icons));
            mTodos.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
        } else {
            mFavoritos.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
            mTodos.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_icons));

        }
    }

    /**
     * Does nothing before onCreateView has found the views. While loading, the list container is
     * hidden and the loading text is shown.
     */
    private void setLoading(boolean isLoading) {
        if (mLoadingView == null || mListContainer == null) {
            return;
        }
        mListContainer.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        mLoadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    protected String getScreenName() {
        return "Lista Taxi";
    }

    @Override
    public void onStart() {
        super.onStart();
        Trip currentTrip = Session.instance().getCurrentTrip();
        // The waiting-trip lookup answers later and sets the field, also when there is no longer a
        // waiting trip; startTimer then also loads data, so loadData runs here only when it did not.
        buscarViajeEnEspera(currentTrip, new FutureCallback<ViajeEnEspera>() {
            @Override
            public void onCompleted(Exception e, ViajeEnEspera viajeEnEspera) {
                // Null when the server finds no waiting trip or the request fails; the field is
                // cleared in that case too.
                TaxiSelectionFragment.this.viajeEnEspera = viajeEnEspera;
                // startTimer returns at once for a null waiting trip, so the event is safe to
                // build with either result.
                StartTimerEvent startTimerEvent = new StartTimerEvent(viajeEnEspera);
                startTimer(startTimerEvent);
                if (TaxiSelectionFragment.this.viajeEnEspera == null) {
                    loadData();
                }
            }
        });
        // Events are received from this point until onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // onStart starts the countdown again when the wait still runs.
        if (timerTiempoEnEspera != null) {
            timerTiempoEnEspera.cancel();
        }
    }

    /**
     * Sends one list request. The answer records its taxis, updates the wait button and counts
     * down the latch of the load that sent it.
     */
    private void loadData(String webService) {
        // The latch of the load that sends this request; a later load replaces the field.
        final CountDownLatch latch = loadLatch;
        Ion.with(this)
                .load(getServerUri(webService).toString())
                .as(new TypeToken<TaxisCercanosYFueraRangoDto>() {
                })
                .setCallback(new FutureCallback<TaxisCercanosYFueraRangoDto>() {
                    @Override
                    public void onCompleted(Exception e, TaxisCercanosYFueraRangoDto taxisCercanosYFueraRangoDto) {
                        // A later load has replaced this one: the answer only releases its own wait.
                        if (latch != loadLatch) {
                            latch.countDown();
                            return;
                        }
                        // A successful answer is stored under its own type. The wait button
                        // appears when the nearby list has fewer than 3 taxis or the last trip was
                        // rejected. For example, CERCANO with 2 taxis shows it, while CERCANO with
                        // 5 and no rejection takes the else branch.
                        if (e == null) {
                            taxisPorTipo.put(taxisCercanosYFueraRangoDto.getTipoTaxi(), taxisCercanosYFueraRangoDto);
                            if (taxisCercanosYFueraRangoDto.getTipoTaxi() == TipoTaxi.CERCANO && taxisCercanosYFueraRangoDto.getTaxisCercanos().size() < 3
                                    || taxisCercanosYFueraRangoDto.getTipoTaxi() == TipoTaxi.CERCANO && viajeRechazado) {
                                mEsperarTaxis.setVisibility(View.VISIBLE);
                            } else {
                                // Non-nearby answers, and nearby answers with enough taxis, hide
                                // the wait button while a trip is waiting, or hide the countdown
                                // when none is.
                                if (viajeEnEspera != null) {
                                    mEsperarTaxis.setVisibility(View.GONE);
                                } else {
                                    mEsperarTaxisTimer.setVisibility(View.GONE);
                                }
                            }


                        } else {
                            // Marks the whole load as failed, so mostrarTaxis leaves the list as
                            // it was and only ends the loading state.
                            errorEnBusquedaTaxis = true;
                            mEsperarTaxis.setVisibility(View.GONE);
                        }
                        // Every current answer counts down once, success or failure, so the
                        // waiting thread proceeds only after all requests have answered.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                latch.countDown();
                            }
                        });
                    }
                });
        // Runs once per request, right after sending it; the list stays hidden until mostrarTaxis
        // calls setLoading(false).
        setLoading(true);
    }

    /**
     * Starts a full reload. Each call replaces loadLatch, items and taxisPorTipo, so answers still
     * pending from an earlier load are ignored.
     */
    private void loadData() {
        List<String> listaWebServices = getListaWebServices();
        if (listaWebServices == null) {
            return;
        }
        items = new ArrayList();
        // One count per request. For example, the "all" filter while waiting sends 2 requests and
        // needs 2 countdowns.
        loadLatch = new CountDownLatch(listaWebServices.size());
        final CountDownLatch latch = loadLatch;
        taxisPorTipo = new HashMap<>();
        // Any failed request of this load marks it; a later success does not clear the mark.
        errorEnBusquedaTaxis = false;
        // The screen block is released in the runnable posted below, on both the current and the
        // replaced path.
        blockUI(R.string.taxi_search);
        for (String webService : listaWebServices) {
            loadData(webService);
        }

        // Waits on a separate thread so the main thread, which delivers the countdowns, is never
        // blocked.
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    latch.await(); //wait till countdown is done
                } catch (InterruptedException e1) {
                    // An interruption is only printed, and the result is still posted, so the
                    // block on the screen is released.
                    e1.printStackTrace();
                }
                // Switches back to the handler's thread before touching views or the shared
                // fields.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A load replaced by a later one only releases its block of the screen.
                        if (latch != loadLatch) {
                            unblockUI();
                            return;
                        }
                        mostrarTaxis();
                    }
                });

            }
        }).start();
    }

    /**
     * Unblocks the screen and, unless a request failed, shows either the empty view or a new
     * adapter built from taxisPorTipo. The wait button or the countdown appears depending on
     * viajeEnEspera.
     */
    private void mostrarTaxis() {
        unblockUI();
        if (!errorEnBusquedaTaxis) {

            // No type has any taxi, so the empty text replaces the list.
            if (!hayTaxis()) {
                mEmpty.setVisibility(View.VISIBLE);
                mList.setVisibility(View.GONE);
                if (viajeEnEspera != null) {
                    mEsperarTaxis.setVisibility(View.GONE);
                    mEsperarTaxisTimer.setVisibility(View.VISIBLE);
                } else {
                    mEsperarTaxis.setVisibility(View.VISIBLE);
                    mEsperarTaxisTimer.setVisibility(View.GONE);
                }
            } else {
                mEmpty.setVisibility(View.GONE);
                mList.setVisibility(View.VISIBLE);
                Trip currentTrip = Session.instance().getCurrentTrip();
                // The trip's start point is handed to the adapter together with the rows and the
                // map of answers.
                LatLng origen = new LatLng(currentTrip.getStartLatitude(), currentTrip.getStartLongitude());
                if (mFavoritos.isChecked()) {
                    items.add("Taxis favoritos");
                    // The favourites filter sends a single request, so only the FAVORITO answer is
                    // read here.
                    items.addAll(taxisPorTipo.get(TipoTaxi.FAVORITO).getTaxisCercanos());


                    if (viajeEnEspera != null) {
                        mEsperarTaxis.setVisibility(View.GONE);
                        mEsperarTaxisTimer.setVisibility(View.VISIBLE);
                    } else {
                        mEsperarTaxis.setVisibility(View.VISIBLE);
                        mEsperarTaxisTimer.setVisibility(View.GONE);
                    }
                } else {
                    // While waiting, the interested section comes first. It holds the
                    // taxis_interesados_empty string when empty, so the header never stands alone.
                    // Example order: ["Taxis interesados", dto, "Taxis cercanos", dto, dto].
                    if (viajeEnEspera != null) {
                        items.add("Taxis interesados");
                        if ((taxisPorTipo.get(TipoTaxi.INTERESADO).getTaxisCercanos().isEmpty())){
                            items.add(getString(R.string.taxis_interesados_empty));
                        }else{
                            items.addAll(taxisPorTipo.get(TipoTaxi.INTERESADO).getTaxisCercanos());

                        }

                        mEsperarTaxis.setVisibility(View.GONE);
                        mEsperarTaxisTimer.setVisibility(View.VISIBLE);
                    } else {
                        mEsperarTaxis.setVisibility(View.VISIBLE);
                        mEsperarTaxisTimer.setVisibility(View.GONE);
                    }
                    items.add("Taxis cercanos");
                    items.addAll(taxisPorTipo.get(TipoTaxi.CERCANO).getTaxisCercanos());
                }

                // A new adapter is created on each display, so the RecyclerView always shows the
                // latest load.
                adapter = new TaxiAdapter(this, items, taxisPorTipo, origen);
                mList.setAdapter(adapter);
            }

        }
        // Runs on the error path too, so the loading text never stays up after a failed load.
        setLoading(false);
    }

    /**
     * True as soon as any type has a non-empty list; absent types are skipped. For example, an
     * empty CERCANO list with one INTERESADO taxi returns true.
     */
    private boolean hayTaxis() {
        for (TipoTaxi tipoTaxi : TipoTaxi.values()) {
            if (taxisPorTipo.get(tipoTaxi) == null) {
                continue;
            }
            if (taxisPorTipo.get(tipoTaxi).getTaxisCercanos().isEmpty()) {
                continue;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Header and placeholder rows are Strings and do nothing when clicked.
        if (adapter.getItem(position) instanceof String)
            return;
        TaxiCercanoDto item = (TaxiCercanoDto) adapter.getItem(position);
        selectedTaxi = item.getTaxi();
        // The chosen taxi is stored on the session's current trip before TaxiInfoActivity opens.
        Session.instance().getCurrentTrip().setTaxi(selectedTaxi);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Trip")
                .setAction("Elegir Taxi")
                .setValue(1)
                .build());

        Intent intent = new Intent(getActivity(), TaxiInfoActivity.class);

        // A taxi counts as interested only if it appears in the INTERESADO list, which relies on
        // TaxiCercanoDto equality. When it does, the interested-taxi id is sent, along with the
        // waiting trip's id while the wait runs.
        boolean esUnInteresado = taxisPorTipo.get(TipoTaxi.INTERESADO) != null &&
                taxisPorTipo.get(TipoTaxi.INTERESADO).getTaxisCercanos().contains(item);
        intent.putExtra(ES_UN_INTERESADO, esUnInteresado);
        if (esUnInteresado) {
            intent.putExtra(ID_TAXI_INTERESADO, item.getIdTaxiInteresado());
            // The wait can end while its interested taxis are still listed.
            if (viajeEnEspera != null) {
                intent.putExtra(ID_VIAJE_EN_ESPERA, viajeEnEspera.id);
            }
        }

        // The answer arrives in onActivityResult, whose result code sets viajeRechazado.
        startActivityForResult(intent, VIAJE_REQUEST);
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {

    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    /**
     * Only the result code matters, whatever the request code. The flag is read when the next
     * CERCANO answer arrives in loadData(String).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == VIAJE_RECHAZADO_RESULT) {
            viajeRechazado = true;
        } else {
            viajeRechazado = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Called from onStart's lookup as well as through the bus. A null waiting trip leaves the
     * timer and data untouched. Each call cancels the previous Timer and creates a new one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void startTimer(StartTimerEvent startTimerEvent) {
        if (startTimerEvent.viajeEnEspera == null) {
            return;
        }
        // The field is set before loadData, so the reload includes the interested-taxi request.
        viajeEnEspera = startTimerEvent.viajeEnEspera;
        loadData();
        if (timerTiempoEnEspera != null) {
            timerTiempoEnEspera.cancel();
        }
        timerTiempoEnEspera = new Timer();
        // The wait ends at the waiting trip's esperaHasta time.
        final Calendar calendarFin = Calendar.getInstance();
        calendarFin.setTime(startTimerEvent.viajeEnEspera.esperaHasta);
        // Fires at once and then every 1000 ms on the Timer's own thread, until cancelled here, in
        // onStop or at the wait's end.
        timerTiempoEnEspera.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long inicio = new Date().getTime();
                long fin = calendarFin.getTime().getTime();
                long timeLeft = fin - inicio;
                if (timeLeft < 0) {
                    tiempoRestante = null;
                } else {
                    // Formats the time as mm:ss. For example, 125000 ms gives 2 minutes and 125 −
                    // 120 = 5 seconds, so "02:05". A wait longer than 99 minutes prints more than
                    // two minute digits.
                    tiempoRestante = String.format(Locale.getDefault(), "%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(timeLeft),
                            TimeUnit.MILLISECONDS.toSeconds(timeLeft) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeLeft))
                    );
                }

                handlerTiempoEnEspera.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tiempoRestante != null) {
                            mTiempoEnEsperaTimerText.setText(tiempoRestante);
                        } else {
                            // la espera termino
                            mEsperarTaxisTimer.setVisibility(View.GONE);
                            Trip currentTrip = Session.instance().getCurrentTrip();
                            // Looks up the waiting trip again. When none is left, the field is
                            // cleared and the wait button returns.
                            buscarViajeEnEspera(currentTrip, new FutureCallback<ViajeEnEspera>() {
                                @Override
                                public void onCompleted(Exception e, ViajeEnEspera result) {
                                    viajeEnEspera = result;
                                    if (viajeEnEspera == null) {
                                        mEsperarTaxis.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            // Stops the ticks after the first one that finds the wait over.
                            timerTiempoEnEspera.cancel();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * A newly interested taxi triggers a full reload, so the interested section shows it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void nuevoTaxiInteresadoEvent(NuevoTaxiInteresadoEvent nuevoTaxiInteresadoEvent) {
        loadData();
    }

    /**
     * An expired interested taxi triggers a full reload, which drops it from the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void taxiInteresadoExpiradoEvent(TaxiInteresadoExpiradoEvent expiradoEvent) {
        loadData();
    }

}
