/*
 * Lets the passenger pick a waiting time of 15, 30, 45 or 60 minutes for the current trip and
 * registers it on the server. The choice lives in a ToggleGroup that starts at 15. On accept the
 * fragment builds a path from that value, the current trip id, a nearby-taxis string taken from
 * the host activity's intent and the notification checkbox, then blocks the UI while the request
 * runs. On success it posts a StartTimerEvent carrying the returned ViajeEnEspera, and after the
 * request completes, whether it succeeded or failed, it finishes the host activity.
 */
package ar.com.zalmeza.tangotaxips;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import ar.com.zalmeza.tangotaxips.events.StartTimerEvent;
import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.ViajeEnEspera;
import ar.com.zalmeza.tangotaxips.views.CircleToggleButton;
import ar.com.zalmeza.tangotaxips.views.ToggleGroup;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.greenrobot.eventbus.EventBus;

public class EsperaTaxiFragment extends HelpFragment implements ToggleGroup.OnChangeListener<Integer> {

    private ToggleGroup<Integer> group;

    private CheckBox mRecibirNotificacion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_espera_taxi, container, false);

        Button aceptar = (Button) view.findViewById(R.id.tiempo_espera_aceptar);
        mRecibirNotificacion = (CheckBox) view.findViewById(R.id.tiempo_espera_recibir_notificacion);

        group = new ToggleGroup<Integer>();
        group.setOnChangeListener(this);
        CircleToggleButton v15 = (CircleToggleButton) view.findViewById(R.id.vee_15);
        CircleToggleButton v30 = (CircleToggleButton) view.findViewById(R.id.vee_30);
        CircleToggleButton v45 = (CircleToggleButton) view.findViewById(R.id.vee_45);
        CircleToggleButton v60 = (CircleToggleButton) view.findViewById(R.id.vee_60);
        // Each button is bound to its minute value, so the group's value is the minutes of the
        // selected button.
        group.add(v15, 15);
        group.add(v30, 30);
        group.add(v45, 45);
        group.add(v60, 60);

        // Preselects 15 minutes, so accepting without touching the group still sends a value.
        group.setValue(15);

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer nuevoTiempoEspera = group.getValue();
                // A null value means no button is selected; the user is told and nothing is sent.
                if (nuevoTiempoEspera == null) {
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.espera_taxi_tiempo_null)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    // The extra's key is a string resource, so the launching activity must use the
                    // same resource when filling the intent.
                    String listaConductores = getActivity().getIntent().getStringExtra(getString(R.string.espera_taxi_lista_taxis_cercanos));
                    String path = "/trip/registrarEspera";
                    // The segments are positional. For 30 minutes, trip 42 and notifications on,
                    // the path reads /trip/registrarEspera/0/30/42/<list>/true, with the list
                    // appended exactly as given.
                    path += "/0";
                    path += "/" + nuevoTiempoEspera;
                    path += "/" + Session.instance().getCurrentTrip().getId();
                    path += "/" + listaConductores;
                    path += "/" + mRecibirNotificacion.isChecked();
                    blockUI(R.string.espera_taxi_aviso_pasajero);
                    Ion.with(EsperaTaxiFragment.this)
                            .load(getServerUri(path).toString())
                            .as(new TypeToken<ViajeEnEspera>() {
                            })
                            .setCallback(new FutureCallback<ViajeEnEspera>() {
                                @Override
                                public void onCompleted(Exception e, ViajeEnEspera result) {
                                    // The UI is unblocked before either branch, so a failed
                                    // request does not leave the screen locked.
                                    unblockUI();
                                    if (e != null) {
                                        Toast.makeText(getContext(), "Error.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        EventBus.getDefault().post(new StartTimerEvent(result));
                                    }
                                    // The activity closes after success and after error alike, so
                                    // in both cases the user returns to the previous screen.
                                    getActivity().finish();
                                }
                            });
                }
            }
        });

        return view;
    }

    @Override
    protected int getLayoutId() {
        // This is the same layout that onCreateView inflates.
        return R.layout.fragment_espera_taxi;
    }

    @Override
    public void onValueChanged(Integer value) {

    }

    @Override
    protected String getScreenName() {
        return "Espera Taxi";
    }
}
