/*
 * Hosts FavoritoFragment either to add a driver as a favourite or to edit an existing favourite,
 * chosen from the intent extras. It reports the fragment's outcome to its caller as RESULT_OK or
 * RESULT_CANCELED and then closes.
 */
package ar.com.zalmeza.tangotaxips;

import android.support.v4.app.Fragment;

public class FavoritoActivity extends BaseActivity implements FavoritoFragment.FavoritoListener {

    public static final String EXTRA_CONDUCTOR_ID = "Favorito.conductorId";

    public static final String EXTRA_FAVORITO_ID = "Favorito.pasajeroId";

    @Override
    protected Fragment getFragment() {
        // 0 stands for an absent extra. A driver id takes precedence over a favourite id, and with
        // neither no fragment is returned.
        long conductorId = getIntent().getLongExtra(EXTRA_CONDUCTOR_ID, 0);
        if (conductorId != 0) {
            return FavoritoFragment.newInstance(conductorId);
        }
        long pasajeroId = getIntent().getLongExtra(EXTRA_FAVORITO_ID, 0);
        if (pasajeroId != 0) {
            return FavoritoFragment.newEditInstance(pasajeroId);
        }
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_base_nested_scroll;
    }

    @Override
    public void onFavoritoFinished() {
        // The result lets a caller that started this activity for a result tell a saved change
        // from a cancel.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onFavoritoCanceled() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
