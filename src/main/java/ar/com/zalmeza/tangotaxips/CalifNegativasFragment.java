/*
 * Loads from the server the negative ratings for the idConductor argument and shows them in a
 * divided vertical list. The wait dialog is up during the request, and an error dialog is shown on
 * failure.
 */
package ar.com.zalmeza.tangotaxips;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ar.com.zalmeza.tangotaxips.model.Calificacion;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.List;

public class CalifNegativasFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private long idConductor;

    private static final String ARG_ID_CONDUCTOR = "idConductor";
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CalifNegativasFragment() {
    }

    /**
     * Stores the id in the arguments bundle so it survives recreation by the fragment manager;
     * onCreate reads it back.
     */
    public static CalifNegativasFragment newInstance(long idConductor) {
        CalifNegativasFragment fragment = new CalifNegativasFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ID_CONDUCTOR, idConductor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes creation through newInstance, since getArguments is null otherwise.
        idConductor = getArguments().getLong(ARG_ID_CONDUCTOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calif_negativas, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            // The request only starts when the layout root is itself the RecyclerView; otherwise
            // the view is returned empty.
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(recyclerView.getContext()));
            loadCalificaciones();
        }
        return view;
    }

    /**
     * Calls Ion directly because the reply is a generic List, described with a TypeToken, which
     * the Class-based helpers cannot express. blockUI and unblockUI are paired around it as in
     * those helpers.
     */
    private void loadCalificaciones() {
        blockUI();
        Ion.with(this)
                .load(getServerUri("/conductores/calificacionesMalas/" + idConductor).toString())
                .as(new TypeToken<List<Calificacion>>() {})
                .setCallback(new FutureCallback<List<Calificacion>>() {
                    @Override
                    public void onCompleted(Exception e, List<Calificacion> result) {
                        unblockUI();
                        if (e == null) {
                            // Each successful load sets a new adapter, replacing any earlier list.
                            recyclerView.setAdapter(new CalifNegativasAdapter(result));
                        } else {
                            showError(e.getLocalizedMessage());
                        }
                    }
                });
    }

    @Override
    protected String getScreenName() {
        return "Calificaciones Negativas";
    }
}
