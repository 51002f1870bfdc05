package ar.com.zalmeza.tangotaxips;

import android.support.v4.app.Fragment;

import ar.com.zalmeza.tangotaxips.model.Session;

/**
 * Shows the taxi of the session's current trip, which TaxiSelectionFragment sets before opening
 * this screen. TaxiInfoFragment reads the esUnInteresado, idTaxiInteresado and idViajeEnEspera
 * extras from this activity's intent.
 */
public class TaxiInfoActivity extends BaseActivity {

    @Override
    protected Fragment getFragment() {
        // The session's current trip and its taxi must both be set, or this throws.
        return TaxiInfoFragment.newInstance(Session.instance().getCurrentTrip().getTaxi().getId());
    }
}
