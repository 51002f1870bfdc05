/*
 * Hosts a new TaxiSelectionFragment, built with no arguments, in BaseActivity's layout.
 */
package ar.com.zalmeza.tangotaxips;

import android.support.v4.app.Fragment;

public class TaxiSelectionActivity extends BaseActivity {

    @Override
    protected Fragment getFragment() {
        return TaxiSelectionFragment.newInstance();
    }
}
