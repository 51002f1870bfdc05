/*
 * Binds each Favorito to a row showing the driver's full name, the date it was added and the
 * driver's picture, and forwards row taps to the listener. The fragment builds it with the fetched
 * list and its listener. RecyclerView then calls onCreateViewHolder to inflate rows and
 * onBindViewHolder to fill them as they scroll into view. Rows are recycled, so each bind writes
 * every field, using empty text or the placeholder image when data is missing.
 */
package ar.com.zalmeza.tangotaxips;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.zalmeza.tangotaxips.model.Favorito;

import com.koushikdutta.ion.Ion;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Favorito} and makes a call to the
 * specified {@link FavoritoListFragment.FavoritoListListener}.
 */
public class FavoritoRecyclerViewAdapter extends RecyclerView.Adapter<FavoritoRecyclerViewAdapter.ViewHolder> {

    /**
     * Two-digit day, month and year followed by 24-hour time, in the device locale; the adapter
     * keeps one instance and uses it only while binding.
     */
    private final SimpleDateFormat dt1 = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());
    /**
     * Held as passed in; getItemCount reads its size on each call.
     */
    private final List<Favorito>                   mValues;
    /**
     * May be null; the click handler checks it before use.
     */
    private final FavoritoListFragment.FavoritoListListener mListener;

    public FavoritoRecyclerViewAdapter(final List<Favorito> items, final FavoritoListFragment.FavoritoListListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.fragment_favorito_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Favorito fav = mValues.get(position);
        holder.mItem = fav;
        if (fav.getConductor() != null) {
            // Name and surname joined by a single space.
            holder.mNombreConductor.setText(fav.getConductor().getNombre() + " " + fav.getConductor().getApellido());
        }
        else {
            holder.mNombreConductor.setText("");
        }
        if (fav.getFecha() != null) {
            // The formatted date fills the argument of the agregado string resource.
            holder.mFecha.setText(holder.mFecha.getContext().getString(R.string.agregado, dt1.format(fav.getFecha())));
        }
        else {
            holder.mFecha.setText("");
        }

        // When there is no driver the image goes back to the placeholder, so a recycled row does
        // not show an earlier driver's picture.
        if (fav.getConductor() != null) {
            String imgUrl = null;
            try {
                // Absolute URLs are used as-is; relative paths are resolved against the server
                new URL(fav.getConductor().getImagen());
                imgUrl = fav.getConductor().getImagen();
            }
            catch (final MalformedURLException e) {
                // A value with no scheme, such as fotos/12.jpg, makes the URL constructor throw,
                // so it is appended to the fixed base path instead.
                imgUrl = "https://api.rides.example:28080/rides/" + fav.getConductor().getImagen();
            }

            // Ion loads the image into the ImageView asynchronously.
            Ion.with(holder.mImgConductor).load(imgUrl);
        }
        else {
            holder.mImgConductor.setImageResource(R.drawable.no_user_image);
        }


        // Each bind sets a new listener. It reads holder.mItem at click time, so it reports the
        // item most recently bound to that row.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Caches the row's child views, looked up once when the row is inflated, together with the
     * item currently bound to it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View          mView;
        public final ImageView     mImgConductor;
        public final TextView      mNombreConductor;
        public final TextView      mFecha;
        public       Favorito mItem;

        public ViewHolder(final View view) {
            super(view);
            mView = view;
            mImgConductor = view.findViewById(R.id.fav_list_img_conductor);
            mNombreConductor = view.findViewById(R.id.fav_list_nombre_conductor);
            mFecha = view.findViewById(R.id.fav_list_fecha);
        }

        @Override
        public String toString() {
            // Needs an item bound, because mItem is null until the first bind.
            return super.toString() + " '" + mItem.getId() + "'";
        }
    }
}
