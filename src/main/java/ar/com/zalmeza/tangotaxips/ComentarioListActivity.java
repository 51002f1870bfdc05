/*
 * Shows ComentarioListFragment for the driver id under its own class-prefixed extra key, or 0 when
 * the extra is missing.
 */
package ar.com.zalmeza.tangotaxips;

import android.support.v4.app.Fragment;

public class ComentarioListActivity extends BaseActivity {

    public static final String EXTRA_ID_CONDUCTOR = "ComentarioListActivity.idConductor";

    @Override
    protected Fragment getFragment() {
        return ComentarioListFragment.newInstance(getIntent().getLongExtra(EXTRA_ID_CONDUCTOR, 0));
    }
}
