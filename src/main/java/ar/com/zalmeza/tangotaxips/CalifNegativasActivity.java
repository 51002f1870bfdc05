/*
 * Shows CalifNegativasFragment for the driver id in the idConductor extra, which is 0 when the
 * extra is missing.
 */
package ar.com.zalmeza.tangotaxips;

import android.support.v4.app.Fragment;

public class CalifNegativasActivity extends BaseActivity {

    public static final String EXTRA_ID_CONDUCTOR = "idConductor";

    @Override
    protected Fragment getFragment() {
        return CalifNegativasFragment.newInstance(getIntent().getLongExtra(EXTRA_ID_CONDUCTOR, 0));
    }
}
