/*
 * Shows one rating per row: its date, its trimmed reason text and an emoticon. The rating number
 * is rounded and shifted into an index over six icons ordered from angry to very happy, and the
 * list passed to the constructor is used as given.
 */
package ar.com.zalmeza.tangotaxips;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.zalmeza.tangotaxips.model.Calificacion;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Calificacion} and makes a call to the
 * specified parent.
 */
public class ComentarioRecyclerViewAdapter extends RecyclerView.Adapter<ComentarioRecyclerViewAdapter.ViewHolder> {

    private final List<Calificacion> mValues;

    /**
     * Icons from worst to best; calcularReputacionIndice picks the index.
     */
    final private int[] ICONOS={R.drawable.emoticon_angry, R.drawable.emoticon_sad, R.drawable.emoticon_neg, R.drawable.emoticon_neutral, R.drawable.emoticon_happy, R.drawable.emoticon_vhappy};

    public ComentarioRecyclerViewAdapter(List<Calificacion> items) {
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_comentario_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        String result;

        Date fecha = mValues.get(position).getFecha();

        // With no date, the date field is cleared, so a recycled view does not show an earlier
        // item's date.
        if ( fecha != null ) {
            // A new formatter on each bind, using the default locale.
            SimpleDateFormat dt1 = new SimpleDateFormat("dd/MM/yy HH:mm");
            result = dt1.format(fecha);
            holder.mFecha.setText(result);
        }
        else {
            holder.mFecha.setText("");
        }

        // The reason text is trimmed before display.
        holder.mComentario.setText(mValues.get(position).getDescripcionMotivoCalificacion().trim());

        holder.mCalificacion.setImageResource(ICONOS[calcularReputacionIndice(mValues.get(position).getCalificacion())]);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Rounds the magnitude and then restores the sign, so halves round away from zero both ways:
     * -1.5 becomes -2 and 1.5 becomes 2. Zero and positives then drop by one, and 3 is added: 3
     * gives index 5, 1 gives 3, 0 gives 2, -1 gives 2, -3 gives 0. So 0 and -1 share an icon, and
     * ratings from -3 to 3 fall on the six icons.
     */
    private int calcularReputacionIndice(double calif){
        int result = (int)Math.round(Math.abs(calif)); // redondear la calificacion
        if ( calif < 0 )
            result = -result;
        if (result >= 0)
            result--;
        result = result+3;
        return result;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mCalificacion;
        public final TextView  mFecha;
        public final TextView  mComentario;
        public Calificacion mItem;

        public ViewHolder(View view) {
            super(view);
            mView            = view;
            mCalificacion    = (ImageView) view.findViewById(R.id.comen_calificacion);
            mFecha           = (TextView)  view.findViewById(R.id.comen_fecha);
            mComentario      = (TextView)  view.findViewById(R.id.comen_comentario);
        }

        @Override
        public String toString() {
            // Reads mItem, so it needs a bound item.
            return super.toString() + " '" + mItem.getDescripcionMotivoCalificacion() + "'";
        }
    }

}
