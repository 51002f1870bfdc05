/*
 * Lists trips in a RecyclerView. clear and add change an in-memory list and tell the RecyclerView
 * what moved; onCreateViewHolder inflates an item_trip row and onBindViewHolder hands the trip at
 * that position to the holder's setTrip. Because rows are recycled, setTrip resets every view it
 * may change before filling the driver, car, date, address and rating status. Tapping a row opens
 * TripActivity with that trip's id.
 */
package ar.com.zalmeza.tangotaxips;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.zalmeza.tangotaxips.model.Conductor;
import ar.com.zalmeza.tangotaxips.model.Taxi;
import ar.com.zalmeza.tangotaxips.model.TipoMotivoCancelacion;
import ar.com.zalmeza.tangotaxips.model.Trip;
import ar.com.zalmeza.tangotaxips.model.Vehiculo;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TripAdapter extends RecyclerView.Adapter<TripAdapter.TripViewHolder> {

    /**
     * The rating faces run from angry to very happy and are indexed by the rating's
     * calcularIndice; with six entries, any index outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] ICONOS = {
            R.drawable.emoticon_angry, R.drawable.emoticon_sad, R.drawable.emoticon_neg,
            R.drawable.emoticon_neutral, R.drawable.emoticon_happy, R.drawable.emoticon_vhappy
    };


    /**
     * Owned by the adapter; add appends the given trips into it, and clear empties it.
     */
    final private List<Trip> data = new ArrayList<>();


    public void clear() {
        data.clear();
        // A full data-set change is reported because every position disappears at once.
        notifyDataSetChanged();
    }

    /**
     * Appends after the current end and reports only the new range; for example, with 3 trips
     * shown, adding 2 notifies an insert at position 3 with count 2, and an empty list notifies a
     * count of 0.
     */
    public void add(List<Trip> trips) {
        int basePosition = data.size();
        data.addAll(trips);
        notifyItemRangeInserted(basePosition, trips.size());
    }


    @NonNull
    @Override
    public TripViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The parent is passed so the row's layout params resolve against it, while attachToRoot
        // stays false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_trip, parent, false);
        return new TripViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull TripViewHolder holder, int position) {
        holder.setTrip(data.get(position));
    }

    @Override
    public int getItemCount() {
        return null != data ? data.size() : 0;
    }


    public class TripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.item_driver_img)
        ImageView mDriverImg;

        @BindView(R.id.item_driver_name)
        TextView mDriverName;

        @BindView(R.id.item_car_nro)
        TextView mCarNro;

        @BindView(R.id.item_car_pat)
        TextView mCarPat;

        @BindView(R.id.item_fecha)
        TextView mFecha;

        @BindView(R.id.item_address)
        TextView mAddress;

        @BindView(R.id.item_nocalif)
        View mNoCalif;

        @BindView(R.id.item_nocalif_new)
        View mNoCalifNew;

        @BindView(R.id.item_calif_icon)
        ImageView mCalifIcon;

        private Trip trip;

        public TripViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // The holder is its own click listener, and onClick reads the trip field at click
            // time, so a recycled row opens whatever trip it was last bound to.
            itemView.setOnClickListener(this);
        }

        public void setTrip(Trip trip) {

            this.trip = trip;

            // The driver and car fields start from the placeholder picture and empty texts, so a
            // trip with no taxi, conductor or vehicle shows nothing of the row's earlier trip.
            Picasso.get().cancelRequest(mDriverImg);
            mDriverImg.setImageResource(R.drawable.no_user_image);
            mDriverName.setText("");
            mCarNro.setText("");
            mCarPat.setText("");
            if (null != trip.getTaxi()) {
                Taxi taxi = trip.getTaxi();
                if (null != taxi.getConductor()) {
                    Conductor conductor = taxi.getConductor();
                    String imagenUrl;
                    // Relative image paths are resolved against the API base URL
                    try {
                        // The URL constructor throws MalformedURLException when the string has no
                        // protocol, which is how an absolute address is told apart from a relative
                        // path.
                        new URL(conductor.getImagen());
                        imagenUrl = conductor.getImagen();
                    } catch (MalformedURLException ex) {
                        imagenUrl = "https://api.ridehub.example:28080/app/" + conductor.getImagen();
                    }
                    // Picasso shows the placeholder until the image loads, and the earlier
                    // cancelRequest keeps a late load for this row's previous trip from
                    // overwriting it.
                    Picasso.get()
                            .load(imagenUrl)
                            .placeholder(R.drawable.no_user_image)
                            .into(mDriverImg);
                    mDriverName.setText(String.format(
                            Locale.getDefault(), "%s %s", conductor.getNombre(), conductor.getApellido()));
                }
                if (null != taxi.getVehiculo()) {
                    Vehiculo vehiculo = taxi.getVehiculo();
                    mCarNro.setText(vehiculo.getNumeroLicencia());
                    mCarPat.setText(vehiculo.getDominio());
                }
            }

            // The start is shown with weekday name, day/month/year and time, and the finish with
            // time only, both in the device's default locale.
            SimpleDateFormat fecha = new SimpleDateFormat("EEEE dd/MM/yyyy HH:mm", Locale.getDefault());
            SimpleDateFormat hora = new SimpleDateFormat("HH:mm", Locale.getDefault());

            mFecha.setText(String.format(Locale.getDefault(),
                    "%s - %s",
                    fecha.format(trip.getTripStart()),
                    hora.format(trip.getTripFinish())
                    ));

            // The %n line separator puts the end address on a second line below the start address.
            mAddress.setText(String.format(Locale.getDefault(), "%s %s%n%s %s",
                    trip.getStartStreet(), trip.getStartNumber(),
                    trip.getEndStreet(), trip.getEndNumber()
            ));

            // Three outcomes: a rated trip shows its face icon; an unrated trip cancelled by the
            // passenger shows no rating marks; any other unrated trip shows the no_calif icon plus
            // either the highlighted new marker or the plain marker.
            if (null == trip.getCalificacionTrip()) {
                // The chained null checks mean a trip with no cancellation, or a cancellation with
                // no reason, falls into the unrated branch below.
                if (null != trip.getCancelacionTrip()
                        && null != trip.getCancelacionTrip().getMotivoCancelacion()
                        && trip.getCancelacionTrip().getMotivoCancelacion().getTipo() == TipoMotivoCancelacion.PASAJERO)
                {
                    itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
                    mNoCalif.setVisibility(View.GONE);
                    mNoCalifNew.setVisibility(View.GONE);
                    mCalifIcon.setVisibility(View.GONE);
                } else {
                    // Only trips flagged with isDestacarNuevo get the trip_nuevo background; the
                    // else branch resets it to white because the row may be reused.
                    if (trip.isDestacarNuevo()) {
                        itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.trip_nuevo));
                        mNoCalif.setVisibility(View.GONE);
                        mNoCalifNew.setVisibility(View.VISIBLE);
                    } else {
                        itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
                        mNoCalif.setVisibility(View.VISIBLE);
                        mNoCalifNew.setVisibility(View.GONE);
                    }
                    mCalifIcon.setImageResource(R.drawable.no_calif);
                    mCalifIcon.setVisibility(View.VISIBLE);
                }
            } else {
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
                mNoCalif.setVisibility(View.GONE);
                mNoCalifNew.setVisibility(View.GONE);
                mCalifIcon.setImageResource(ICONOS[trip.getCalificacionTrip().calcularIndice()]);
                mCalifIcon.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onClick(View v) {

            // Only the trip id is passed, under TripActivity.EXTRA_TRIP_ID, so TripActivity starts
            // from the id rather than from this Trip object.
            Intent intent = new Intent(v.getContext(), TripActivity.class);
            intent.putExtra(TripActivity.EXTRA_TRIP_ID, trip.getId());
            v.getContext().startActivity(intent);

        }
    }

}
