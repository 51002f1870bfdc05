package ar.com.zalmeza.tangotaxips;

import android.support.v4.app.Fragment;

/**
 * EsperaTaxiFragment reads the nearby taxis list from this activity's intent, under the key
 * R.string.espera_taxi_lista_taxis_cercanos.
 */
public class EsperaTaxiActivity extends BaseActivity {

    @Override
    protected Fragment getFragment() {
        // Takes no arguments. Its data travels on this activity's intent.
        return new EsperaTaxiFragment();
    }
}
