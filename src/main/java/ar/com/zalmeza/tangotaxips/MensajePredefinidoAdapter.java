/*
 * Shows a list of predefined message texts in a RecyclerView and reports a tapped item to the
 * listener given at construction. The list starts out null, counting as zero rows, until setData
 * supplies one.
 */
package ar.com.zalmeza.tangotaxips;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ar.com.zalmeza.tangotaxips.model.MensajePredefinido;

import java.util.List;

public class MensajePredefinidoAdapter extends RecyclerView.Adapter<MensajePredefinidoAdapter.ViewHolder> {

    private List<MensajePredefinido> data;
    private MensajePredefinidoListener listener;

    public MensajePredefinidoAdapter(MensajePredefinidoListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mensaje_predefinido, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Guards against binding before setData; with null data getItemCount already reports zero
        // rows.
        if (data == null) {
            return;
        }

        MensajePredefinido mensaje = data.get(position);
        holder.texto.setText(mensaje.getTexto());
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    /**
     * Swaps the list reference only and does not notify the RecyclerView, so rows change after a
     * notify call or a later rebind.
     */
    public void setData(List<MensajePredefinido> data) {
        this.data = data;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView texto;

        public ViewHolder(View itemView) {
            super(itemView);
            texto = (TextView) itemView.findViewById(R.id.predefinido_item);
            texto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAdapterPosition gives the row's position at tap time, so the reported
                        // message matches the row shown even after items have moved.
                        listener.onSelected(data.get(getAdapterPosition()));
                    }
                }
            });
        }
    }

    public interface MensajePredefinidoListener {
        void onSelected(MensajePredefinido message);
    }
}
