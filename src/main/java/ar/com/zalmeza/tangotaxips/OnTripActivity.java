/*
 * Supplies BaseActivity with an OnTripFragment and the empty activity layout to host it.
 */
package ar.com.zalmeza.tangotaxips;

import android.support.v4.app.Fragment;

public class OnTripActivity extends BaseActivity {

    @Override
    protected Fragment getFragment() {
        return OnTripFragment.newInstance();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_empty;
    }
}
