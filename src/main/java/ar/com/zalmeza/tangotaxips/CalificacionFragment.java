/*
 * Lets the passenger pick one of six faces and POSTs that score for the session's current trip.
 * When StandardResponseCallback reports success, it opens FavoritoCalificacionActivity for that
 * trip's driver. onCreateView builds califGroup, and the save button reads it, so a save can only
 * happen once the view exists.
 */
package ar.com.zalmeza.tangotaxips;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ar.com.zalmeza.tangotaxips.api.StandardResponseCallback;
import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.Trip;
import ar.com.zalmeza.tangotaxips.views.ToggleImageGroup;

import com.koushikdutta.ion.Ion;

import java.util.HashMap;
import java.util.Map;

/**
 * Rates the session's current trip with the six faces (-3..-1 and 1..3, as TripActivity) and then
 * offers to keep the trip's driver as a favourite.
 */
public class CalificacionFragment extends BaseFragment {

    /**
     * Maps each face image to its score. It is rebuilt on every onCreateView, so after the view is
     * recreated the selection is back at 3.
     */
    private ToggleImageGroup<Integer> califGroup;

    public static CalificacionFragment newInstance() {
        return new CalificacionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calificacion, container, false);
        califGroup = new ToggleImageGroup<>();
        califGroup.add((ImageView) view.findViewById(R.id.calif_0), -3);
        califGroup.add((ImageView) view.findViewById(R.id.calif_1), -2);
        califGroup.add((ImageView) view.findViewById(R.id.calif_2), -1);
        califGroup.add((ImageView) view.findViewById(R.id.calif_3), 1);
        califGroup.add((ImageView) view.findViewById(R.id.calif_4), 2);
        califGroup.add((ImageView) view.findViewById(R.id.calif_5), 3);
        // Preselects the best face, so a save with no tap sends 3.
        califGroup.setValue(3);
        view.findViewById(R.id.trip_calificacion_guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardarCalificacion();
            }
        });
        return view;
    }

    private void guardarCalificacion() {
        // The trip is read at save time. A null current trip throws here, and the callback later
        // also needs this trip's taxi and its driver to be non-null.
        final Trip trip = Session.instance().getCurrentTrip();
        Map<String, Object> params = new HashMap<>();
        params.put("idTrip", trip.getId());
        params.put("calificacion", califGroup.getValue());
        // Every rating sent from this screen carries a fare of 0.0.
        params.put("tarifa", 0.0);

        blockUI(R.string.calif_saving);
        Ion.with(this)
                .load("POST", getServerUri("/trip/calificarTripPasajero").toString())
                .setJsonPojoBody(params)
                .asString()
                .withResponse()
                .setCallback(new StandardResponseCallback(this, new StandardResponseCallback.Listener() {
                    @Override
                    public void done(String result) {
                        // Runs only when StandardResponseCallback calls done. trip is the one
                        // captured at save time, so a later change to the session's trip does not
                        // change which driver is offered.
                        Intent intent = new Intent(getActivity(), FavoritoCalificacionActivity.class);
                        intent.putExtra(FavoritoCalificacionActivity.EXTRA_CONDUCTOR_ID, trip.getTaxi().getConductor().getId());
                        startActivity(intent);
                    }
                }));
    }

    @Override
    protected String getScreenName() {
        return "Calificacion";
    }
}
