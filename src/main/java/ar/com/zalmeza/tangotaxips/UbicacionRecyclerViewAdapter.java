/*
 * Binds a list of past places to one-line rows and reports taps to a listener. The adapter keeps a
 * reference to the caller's list rather than a copy, so a change to that list only shows once the
 * adapter is notified.
 */
package ar.com.zalmeza.tangotaxips;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ar.com.zalmeza.tangotaxips.model.Ubicacion;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that shows each {@link Ubicacion} by its description, or by its
 * address when it has none, and hands a tapped one to the
 * {@link UbicacionPickerFragment.OnListFragmentInteractionListener}.
 */
public class UbicacionRecyclerViewAdapter extends RecyclerView.Adapter<UbicacionRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list itself; getItemCount and binding read it directly.
     */
    private final List<Ubicacion> mValues;
    /**
     * May be null, in which case taps are ignored.
     */
    private final UbicacionPickerFragment.OnListFragmentInteractionListener mListener;

    public UbicacionRecyclerViewAdapter(List<Ubicacion> items, UbicacionPickerFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Ubicacion ubicacion = mValues.get(position);
        // Stored on the holder so that the click handler reports whichever place is bound at click
        // time, even after the row is recycled.
        holder.mItem = ubicacion;
        // A description made only of spaces counts as none. For example, "  " falls back to the
        // address, while " Casa " shows as "Casa".
        if (ubicacion.getDescripcion() != null && !ubicacion.getDescripcion().trim().isEmpty()) {
            holder.mTexto.setText(ubicacion.getDescripcion().trim());
        } else {
            holder.mTexto.setText(ubicacion.getDireccion());
        }
        // Each bind sets a new listener, replacing the one from the row's previous item.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTexto;
        /**
         * Not final, because it is rebound to a different place each time the holder is recycled.
         */
        public Ubicacion mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTexto = view.findViewById(android.R.id.text1);
        }
    }
}
