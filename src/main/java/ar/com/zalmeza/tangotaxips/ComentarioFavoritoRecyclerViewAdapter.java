/*
 * Lists favourites with their comment and date, each row clickable. The list and listener given to
 * the constructor are kept as given, and a tap on a row passes that row's item to the listener,
 * which the list fragment takes from its host activity.
 */
package ar.com.zalmeza.tangotaxips;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ar.com.zalmeza.tangotaxips.model.Favorito;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
* {@link RecyclerView.Adapter} that can display a {@link Favorito} and makes a call to the
* specified {@link ar.com.zalmeza.tangotaxips.ComentarioFavoritoListFragment.ComentarioFavoritoListener}.
*/
public class ComentarioFavoritoRecyclerViewAdapter extends RecyclerView.Adapter<ComentarioFavoritoRecyclerViewAdapter.ViewHolder>
{

  private final List<Favorito> mValues;
  private final ComentarioFavoritoListFragment.ComentarioFavoritoListener mListener;
  /**
   * Formatter kept per adapter: day, month, two-digit year, hours and minutes.
   */
  private final SimpleDateFormat dt1 = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());

  public ComentarioFavoritoRecyclerViewAdapter(List<Favorito> items, ComentarioFavoritoListFragment.ComentarioFavoritoListener listener)
  {
    mValues = items;
    mListener = listener;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.fragment_comentariofavorito_item, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, int position)
  {
    // Stores the bound item on the holder so the click listener reports the item now in the row,
    // not one from an earlier bind of a recycled view.
    holder.mItem = mValues.get(position);

    String result = dt1.format(mValues.get(position).getFecha());


    holder.mFecha.setText(result);
    holder.mComentario.setText(mValues.get(position).getComentario());
    holder.mView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // With a null listener, taps do nothing.
        if (null != mListener)
        {
          // Notify the active callbacks interface (the activity, if the
          // fragment is attached to one) that an item has been selected.
          mListener.onListFragmentInteraction(holder.mItem);
        }
      }
    });
  }

  @Override
  public int getItemCount()
  {
    return mValues.size();
  }

  public class ViewHolder extends RecyclerView.ViewHolder
  {
    public final View mView;
    public final TextView mComentario;
    public final TextView mFecha;
    public Favorito mItem;

    public ViewHolder(View view)
    {
      super(view);
      mView = view;
      mFecha = (TextView) view.findViewById(R.id.comFav_fecha);
      mComentario = (TextView) view.findViewById(R.id.comfav_comentario);
    }

    @Override
    public String toString()
    {
      // Reads mItem, so it works only after the holder has been bound.
      return super.toString() + " '" + mItem.getId() + "'";
    }
  }
}
