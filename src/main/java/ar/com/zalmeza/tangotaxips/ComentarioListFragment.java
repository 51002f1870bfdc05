/*
 * Shows the ratings left for one driver, whose id comes from the fragment arguments. The view
 * starts with an empty adapter; each onStart blocks the UI, fetches the driver's ratings and, on
 * HTTP 200, replaces the adapter with one over the returned list. Any other status shows a generic
 * error and a failed request shows the exception's message; the UI is unblocked first in every
 * case.
 */
package ar.com.zalmeza.tangotaxips;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ar.com.zalmeza.tangotaxips.model.Calificacion;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 */
public class ComentarioListFragment extends BaseFragment {

    // the fragment initialization parameters
    public static final String ARG_ID_CONDUCTOR = "idConductor";

    private Long idConductor = null;
    private RecyclerView recyclerView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ComentarioListFragment() {
    }

    @SuppressWarnings("unused")
    public static ComentarioListFragment newInstance(Long idConductor) {
        ComentarioListFragment fragment = new ComentarioListFragment();
        Bundle args = new Bundle();
        // idConductor must not be null, since putLong unboxes it.
        args.putLong(ARG_ID_CONDUCTOR, idConductor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments idConductor stays null.
            idConductor = getArguments().getLong(ARG_ID_CONDUCTOR);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comentrio_list, container, false );

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            // The adapter is set only when the layout's root is itself a RecyclerView; the empty
            // list lets it draw before the load ends.
            recyclerView = (RecyclerView) view;
            recyclerView.setAdapter(new ComentarioRecyclerViewAdapter(new ArrayList<Calificacion>()));
        }
        return view;
    }

    @Override
    protected String getScreenName() {
        // The screen name comes from a string resource.
        return getString(R.string.comentariolist_title);
    }

    @Override
    public void onStart() {
        super.onStart();

        blockUI();

        // Loading again on every start refreshes the list when the user comes back to the screen.
        Ion.with(this)
                .load(getServerUri("/conductores/calificaciones/"+idConductor).toString())
                .as(new TypeToken<List<Calificacion>>(){})
                .withResponse()
                .setCallback(new FutureCallback<Response<List<Calificacion>>>() {

                    @Override
                    public void onCompleted(Exception e, Response<List<Calificacion>> result) {
                        // Unblocked before checking the result, so success and both error paths
                        // release the UI.
                        unblockUI();

                        if (e == null) {

                            if(result.getHeaders().code() == 200)
                                recyclerView.setAdapter(new ComentarioRecyclerViewAdapter(result.getResult()));
                            else
                                showError("Error");

                        } else {
                            showError(e.getLocalizedMessage());
                        }
                    }
                });
    }

}
