/*
 * Shows the signed-in passenger's favorites in a vertical list. onCreateView sets up the list with
 * a linear layout and dividers, and onStart fetches the favorites from the server each time the
 * fragment starts. The host is kept as the listener in onAttach and dropped in onDetach, and that
 * listener is handed to the adapter so taps on a row reach the host. The UI is blocked while the
 * request runs and unblocked in its callback, whether the request succeeds or fails.
 */
package ar.com.zalmeza.tangotaxips;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ar.com.zalmeza.tangotaxips.model.Favorito;
import ar.com.zalmeza.tangotaxips.model.Session;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link FavoritoListListener}
 * interface.
 */
public class FavoritoListFragment extends BaseFragment {

    private static final String ARG_COLUMN_COUNT = "column-count";

    /**
     * Host activity, set in onAttach and cleared in onDetach, so it is null once the fragment is
     * detached.
     */
    private       FavoritoListListener mListener;
    private       RecyclerView         recyclerView;
    private       int                  mColumnCount = 1;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FavoritoListFragment() {
    }

    public static FavoritoListFragment newInstance() {
        return new FavoritoListFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_favorito_list, container, false);

        // The list is only set up when the root of the inflated layout is itself the RecyclerView.
        if (view instanceof RecyclerView) {
            final Context context = view.getContext();
            recyclerView = (RecyclerView) view;

            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(recyclerView.getContext()));
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Blocked before the request starts; the callback below unblocks on both the error and the
        // success path, so every completion releases the UI.
        blockUI();
        // Ion.with(this) ties the request to the fragment. The path ends with the current session
        // user id, and Gson parses the JSON body into a list of Favorito through the TypeToken.
        Ion.with(this)
           .load(getServerUri("/favoritos/listByPasajeroID/" + Session.instance().getUserId()).toString())
           .as(new TypeToken<List<Favorito>>() {
           })
           .setCallback(new FutureCallback<List<Favorito>>() {
               @Override
               public void onCompleted(final Exception e, final List<Favorito> result) {
                   unblockUI();
                   if (e != null) {
                       showError(e.getLocalizedMessage());
                   }
                   else {
                       // A null result with no exception leaves the list as it was.
                       if (result != null) {
                           // Every successful load sets a fresh adapter, which replaces any
                           // earlier one.
                           recyclerView.setAdapter(new FavoritoRecyclerViewAdapter(result, mListener));
                       }
                   }
               }
           });
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host does not implement
        // FavoritoListListener.
        if (context instanceof FavoritoListListener) {
            mListener = (FavoritoListListener) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    protected String getScreenName() {
        return "Lista Favoritos";
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface FavoritoListListener {
        void onListFragmentInteraction(Favorito item);
    }
}
