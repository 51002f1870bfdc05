/*
 * Lists negative ratings in a RecyclerView. Each row shows the reason's name and, only when one is
 * present, its description.
 */
package ar.com.zalmeza.tangotaxips;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ar.com.zalmeza.tangotaxips.model.Calificacion;

import java.util.List;

public class CalifNegativasAdapter extends RecyclerView.Adapter<CalifNegativasAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so later changes to the list need the usual notify calls to
     * appear.
     */
    private final List<Calificacion> mValues;


    public CalifNegativasAdapter(List<Calificacion> items) {
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_calif_neg_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        // getMotivo must be non-null for every item, since its name is read without a check.
        holder.mMotivo.setText(mValues.get(position).getMotivo().getNombre());
        String descripcion = mValues.get(position).getDescripcionMotivoCalificacion();
        holder.mDescripcion.setText(descripcion);
        // Visibility is set in both branches because holders are reused; otherwise a recycled row
        // would keep the visibility from its previous item.
        if (TextUtils.isEmpty(descripcion)) {
            holder.mDescripcion.setVisibility(View.GONE);
        } else {
            holder.mDescripcion.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up the two text views once per inflated row so binding skips repeated lookups; mItem
     * holds the rating last bound.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mMotivo;
        public final TextView mDescripcion;
        public Calificacion mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mMotivo = (TextView) view.findViewById(R.id.calif_motivo);
            mDescripcion = (TextView) view.findViewById(R.id.calif_descripcion);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mDescripcion.getText() + "'";
        }
    }
}
