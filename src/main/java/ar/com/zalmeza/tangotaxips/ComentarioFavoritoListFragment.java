package ar.com.zalmeza.tangotaxips;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ar.com.zalmeza.tangotaxips.model.Favorito;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.List;

/**
* A fragment representing a list of Items.
* <p/>
* Activities containing this fragment MUST implement the {@link ComentarioFavoritoListener}
* interface.
*/
public class ComentarioFavoritoListFragment extends BaseFragment
{

  /**
   * Bundle key for the driver id, used to build the request URL.
   */
  public static final String ARG_ID_CONDUCTOR = "idConductor";
  private Long idConductor = null;
  private RecyclerView recyclerView;
  private ComentarioFavoritoListener mListener;

  /**
  * Mandatory empty constructor for the fragment manager to instantiate the
  * fragment (e.g. upon screen orientation changes).
  */
  public ComentarioFavoritoListFragment()
  {
  }

  @SuppressWarnings("unused")
  public static ComentarioFavoritoListFragment newInstance(Long idConductor)
  {
    ComentarioFavoritoListFragment fragment = new ComentarioFavoritoListFragment();
    Bundle args = new Bundle();
    // putLong unboxes the id, so a null idConductor throws here.
    args.putLong(ARG_ID_CONDUCTOR, idConductor);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (getArguments() != null)
    {
      // Set only when arguments exist. Without them idConductor stays null and the URL ends in
      // "null".
      idConductor = getArguments().getLong(ARG_ID_CONDUCTOR);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_comentariofavorito_list, container, false);

    // Set the adapter
    if (view instanceof RecyclerView)
    {
      Context context = view.getContext();
      this.recyclerView = (RecyclerView) view;
      this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
      // Starts with an empty list so the view has an adapter before the data arrives. This only
      // happens if the layout root is itself a RecyclerView. Otherwise recyclerView stays null.
      this.recyclerView.setAdapter(new ComentarioFavoritoRecyclerViewAdapter(new ArrayList<Favorito>(), mListener));
    }
    return view;
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // Call a method from the base fragment class
    blockUI();


    // Loads again on every onStart, so coming back to the screen refreshes the list.
    Ion.with(this)
            .load(getServerUri("/favoritos/conComentario/" + idConductor).toString())
            .as(new TypeToken<List<Favorito>>()
            {
            })
            .setCallback(new FutureCallback<List<Favorito>>()
            {
              @Override
              public void onCompleted(Exception e, List<Favorito> results)
              {
                // Call a method from the base fragment class
                unblockUI();
                if (e == null)
                {
                  // Replaces the adapter instead of changing the list, because the adapter's list
                  // is final.
                  recyclerView.setAdapter(new ComentarioFavoritoRecyclerViewAdapter(results, mListener));
                }
                else
                {
                  // Call a method from the base fragment class
                  showError(e.getLocalizedMessage());
                }
              }
            });

  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    // The hosting activity must implement the listener. Any other host fails at once when
    // attached.
    if (context instanceof ComentarioFavoritoListener)
    {
      mListener = (ComentarioFavoritoListener) context;
    }
    else
    {
      throw new RuntimeException(context.toString()
              + " must implement OnListFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    // Cleared on detach. Adapters built before this keep the old reference, and their click check
    // for null does not see the change.
    mListener = null;
  }

  @Override
  protected String getScreenName()
  {
    return "Recomendaciones";
  }

  /**
  * This interface must be implemented by activities that contain this
  * fragment to allow an interaction in this fragment to be communicated
  * to the activity and potentially other fragments contained in that
  * activity.
  */
  public interface ComentarioFavoritoListener
  {
    void onListFragmentInteraction(Favorito item);
  }
}
