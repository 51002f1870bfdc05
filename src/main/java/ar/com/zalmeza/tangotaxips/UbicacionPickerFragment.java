/*
 * Fetches the passenger's recent locations from the server and shows them in a RecyclerView,
 * forwarding a tapped one to the host activity. onAttach requires the host to implement
 * OnListFragmentInteractionListener. That listener is handed to UbicacionRecyclerViewAdapter once
 * the list arrives, and the adapter reports the chosen Ubicacion through it.
 */
package ar.com.zalmeza.tangotaxips;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.Ubicacion;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.List;

/**
 * Lists the passenger's last used locations.
 */
public class UbicacionPickerFragment extends BaseFragment {

    /**
     * Host callback; set in onAttach and cleared in onDetach.
     */
    private OnListFragmentInteractionListener mListener;
    private RecyclerView mView;

    public UbicacionPickerFragment() {
    }

    @SuppressWarnings("unused")
    public static UbicacionPickerFragment newInstance() {
        UbicacionPickerFragment fragment = new UbicacionPickerFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ubicacion_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            mView = (RecyclerView) view;
            Context context = view.getContext();
            mView.setLayoutManager(new LinearLayoutManager(context));
            mView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
            load();
        }
        return view;
    }

    private void load() {
        // The TypeToken keeps the generic List<Ubicacion> type, so Ion's Gson parsing can build
        // the list. The passenger id from Session selects whose locations are fetched.
        Ion.with(this)
                .load(getServerUri("/pasajeros/ultimasUbicaciones/" + Session.instance().getUserId()).toString())
                .as(new TypeToken<List<Ubicacion>>() {})
                .setCallback(new FutureCallback<List<Ubicacion>>() {
                    @Override
                    public void onCompleted(Exception e, List<Ubicacion> result) {
                        if(e!=null) {
                            showError(e.getLocalizedMessage());
                            return;
                        }

                        // A null body leaves the RecyclerView without an adapter, so the list
                        // stays empty.
                        if(result == null) return;

                        // The adapter receives whatever mListener holds when the reply arrives; if
                        // the fragment has detached by then, that is null.
                        mView.setAdapter(new UbicacionRecyclerViewAdapter(result, mListener));
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener fails here, at attach time, rather than later on a tap.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    protected String getScreenName() {
        return "Ultimas Ubicaciones";
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Ubicacion item);
    }
}
