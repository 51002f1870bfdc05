/*
 * Shows the logged-in passenger's trip history as a paged list, together with a reputation dial
 * and a suspension or warning banner. onCreate connects the RecyclerView to the adapter and to
 * NoPaginate. Both NoPaginate's load-more callback and swipe-to-refresh call loadTrips, and each
 * page's offset is the adapter's item count, so the adapter holds the paging state. onStart
 * fetches the passenger; loadBloqueoInfo runs only from that fetch's callback, because
 * showBloqueoInfo reads the passenger field. The activity also serves as NoPaginate's error row,
 * which shows the last exception message stored by loadTrips.
 */
package ar.com.zalmeza.tangotaxips;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ar.com.zalmeza.tangotaxips.model.BloqueoInfo;
import ar.com.zalmeza.tangotaxips.model.Pasajero;
import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.Trip;

import at.grabner.circleprogress.CircleProgressView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.alexbykov.nopaginate.callback.OnLoadMoreListener;
import ru.alexbykov.nopaginate.callback.OnRepeatListener;
import ru.alexbykov.nopaginate.item.ErrorItem;
import ru.alexbykov.nopaginate.paginate.NoPaginate;

public class TripListActivity extends DrawerActivity implements ErrorItem {

    /**
     * Sent as the max query parameter; a page returned with fewer items than this ends pagination.
     */
    private static final int PAGE_SIZE = 15;
    @BindView(R.id.trip_list)
    RecyclerView mList;

    @BindView(R.id.refresh)
    SwipeRefreshLayout mRefresh;

    /**
     * Assigned only in loadUser's callback and null until then; showPasajero and showBloqueoInfo
     * dereference it, so they must run after a successful load.
     */
    private Pasajero pasajero;

    @BindView(R.id.user_reputacion)
    CircleProgressView mReputacion;

    @BindView(R.id.user_block_layout)
    View mUserBlockLayout;

    @BindView(R.id.user_block_date)
    TextView mUserBlockDate;

    @BindView(R.id.user_name)
    TextView mUserName;

    private TripAdapter adapter;
    private NoPaginate pagination;
    /**
     * Set from a request exception in loadTrips and read by the error row; it is reset at the
     * start of every load, so a non-200 failure falls back to the generic string.
     */
    private String networkError;

    @Override
    protected Fragment getFragment() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_trip_list;
    }

    @Override
    protected boolean usesFragment() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding must happen before any bound view is touched below.
        ButterKnife.bind(this);
        final long userId = Session.instance().getUserId();
        // A zero id means there is no session user; finishing before pagination is built is why
        // onDestroy null-checks it.
        if (userId == 0L) {
            finish();
            return;
        }
        adapter = new TripAdapter();
        mList.setNestedScrollingEnabled(false);
        mList.setAdapter(adapter);
        // loadTrips is called only from this listener and from the refresh listener, so the first
        // page depends on this listener firing.
        pagination = NoPaginate.with(mList)
                .setCustomErrorItem(this)
                .setOnLoadMoreListener(new OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        loadTrips();
                    }
                })
                .build();

        mReputacion.setTextTypeface(ResourcesCompat.getFont(this, R.font.gotham_medium));
        mReputacion.setUnitTextTypeface(ResourcesCompat.getFont(this, R.font.gotham_medium));
        // Both start hidden; showPasajero reveals the dial and showBloqueoInfo reveals the banner
        // once their data arrives.
        mReputacion.setVisibility(View.GONE);
        mUserBlockLayout.setVisibility(View.GONE);

        mRefresh.setColorSchemeResources(R.color.primary);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first makes the next start offset 0, and resetting the no-more flag
                // undoes the setNoMoreItems(true) left by a previous short page.
                adapter.clear();
                pagination.setNoMoreItems(false);
                loadTrips();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen refetches the passenger and the block
        // state.
        loadUser();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Not created when the activity finished early without a logged-in user
        if (pagination != null) {
            pagination.unbind();
        }
    }

    private void loadUser() {
        Ion.with(this)
                .load("https://api.transport.example:28080/app/rest/pasajeros/" + Session.instance().getUserId())
                .as(Pasajero.class).withResponse()
                .setCallback(new FutureCallback<Response<Pasajero>>() {
                    @Override
                    public void onCompleted(Exception e, Response<Pasajero> result) {
                        // A transport failure is shown to the user, while a non-200 status is only
                        // logged and leaves the dial hidden.
                        if (e != null) {
                            showError(e.getLocalizedMessage());
                            return;
                        }
                        if (result.getHeaders().code() != 200) {
                            Log.d("tangotaxips", "Error al cargar usuario");
                            return;
                        }
                        pasajero = result.getResult();
                        showPasajero();
                        // A missing or past re-enable date means no active suspension, so the
                        // cancellation state is fetched to check for a warning; a future date
                        // (e.g. tomorrow) goes straight to showBloqueoInfo(null), which takes its
                        // suspension branch.
                        if (pasajero.getFechaHabilitado() == null || pasajero.getFechaHabilitado().before(new Date())) {
                            loadBloqueoInfo();
                        } else {
                            showBloqueoInfo(null);
                        }
                    }
                });
    }

    private void loadBloqueoInfo() {
        Ion.with(this)
                .load("https://api.transport.example:28080/app/rest/trip/estadoCancelacion")
                .as(BloqueoInfo.class).withResponse()
                .setCallback(new FutureCallback<Response<BloqueoInfo>>() {
                    @Override
                    public void onCompleted(Exception e, Response<BloqueoInfo> result) {
                        if (e != null) {
                            showError(e.getLocalizedMessage());
                            return;
                        }
                        BloqueoInfo bloqueoInfo = result.getResult();
                        // A non-200 status or an empty body is logged only, and no banner is
                        // shown.
                        if (result.getHeaders().code() != 200 || bloqueoInfo == null) {
                            Log.d("tangotaxips", "No result cargando info bloqueo");
                            return;
                        }
                        showBloqueoInfo(bloqueoInfo);
                    }
                });
    }

    private void loadTrips() {
        // The offset is the adapter's current item count; for example, after two full pages start
        // is 30 and max is 15.
        final int start = adapter.getItemCount();
        // appendPath encodes the user id as its own segment, and start and max become query
        // parameters.
        final Uri uri = Uri.parse("https://api.transport.example:28080/app/rest").buildUpon()
                .appendEncodedPath("trip/historial")
                .appendPath(Long.toString(Session.instance().getUserId()))
                .appendQueryParameter("start", Integer.toString(start))
                .appendQueryParameter("max", Integer.toString(PAGE_SIZE))
                .build();

        pagination.showLoading(true);
        // Cleared so that a non-exception failure in this request doesn't show an older
        // exception's text.
        networkError = null;
        Ion.with(this).load(uri.toString()).as(new TypeToken<List<Trip>>() {})
                .withResponse()
                .setCallback(new FutureCallback<Response<List<Trip>>>() {
                    @Override
                    public void onCompleted(Exception e, Response<List<Trip>> result) {
                        if (e != null) {
                            networkError = e.getLocalizedMessage();
                            pagination.showError(true);
                            mRefresh.setRefreshing(false);
                            return;
                        }
                        if (result.getHeaders().code() != 200) {
                            Log.d("tangotaxips", "Error cargando historial");
                            pagination.showError(true);
                            mRefresh.setRefreshing(false);
                            return;
                        }
                        // Only a first page, from the initial load or a refresh, triggers
                        // DrawerActivity.checkStatus.
                        if (start == 0) {
                            DrawerActivity.checkStatus(TripListActivity.this);
                        }
                        List<Trip> items = result.getResult();
                        // A short page means the server has nothing further: 15 items keeps paging
                        // open, while 7 items closes it.
                        if (items.isEmpty() || items.size() < PAGE_SIZE) {
                            pagination.setNoMoreItems(true);
                        }
                        // Adding these items raises the item count that becomes the next request's
                        // start.
                        adapter.add(items);
                        pagination.showLoading(false);
                        mRefresh.setRefreshing(false);
                    }
                });
    }

    private void showPasajero() {
        mReputacion.setVisibility(View.VISIBLE);
        mUserName.setText(pasajero.getUsuario().getUsuario());
        // The dial shows 100 minus the reputation, rounded; a reputation of 12.4 gives
        // Math.round(87.6) = 88.
        mReputacion.setValue(Math.round(100.0 - pasajero.getReputacion()));
    }

    private void showBloqueoInfo(final BloqueoInfo bloqueoInfo) {
        // The active-suspension branch wins over any warning; its text is the reason, or "Cuenta
        // suspendida" when the reason is null, followed by the end date formatted as dd/MM/yyyy
        // HH:mm.
        if (pasajero.getFechaHabilitado() != null && !pasajero.getFechaHabilitado().before(new Date())) {
            mUserBlockLayout.setVisibility(View.VISIBLE);
            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            mUserBlockDate.setText(String.format(Locale.getDefault(),
                    "%s hasta el %s",
                    pasajero.getRazonDeshabilitacion() != null ? pasajero.getRazonDeshabilitacion() : "Cuenta suspendida",
                    dateFormat.format(pasajero.getFechaHabilitado())));
        } else if (bloqueoInfo != null && bloqueoInfo.isAdvertencia()) {
            // In the warning case the banner text comes directly from the server's BloqueoInfo.
            mUserBlockDate.setText(bloqueoInfo.getAdvertenciaText());
            mUserBlockLayout.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.user_reputacion)
    public void onReputacionClick() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.reputacion)
                .setMessage(R.string.reputacion_explicacion)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @OnClick(R.id.user_block_layout)
    public void onBloqueoInfo() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.bloqueo_info_title)
                .setMessage(R.string.bloqueo_info_desc)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * NoPaginate calls this to build its error row; the empty anonymous subclass is needed because
     * RecyclerView.ViewHolder is abstract.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this).inflate(R.layout.pagination_error, parent, false);
        return new RecyclerView.ViewHolder(v) {
        };
    }

    /**
     * The text prefers the stored exception message, and the retry button forwards to NoPaginate's
     * repeat listener, which is null-checked first.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, final OnRepeatListener onRepeatListener) {
        ((TextView) holder.itemView.findViewById(R.id.error_text)).setText(
                networkError != null ? networkError : getString(R.string.error_loading_trip));
        ((Button) holder.itemView.findViewById(R.id.error_repeat)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRepeatListener != null) {
                    onRepeatListener.onClickRepeat();
                }
            }
        });
    }
}
