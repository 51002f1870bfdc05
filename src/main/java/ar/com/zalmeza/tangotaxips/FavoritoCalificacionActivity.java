/*
 * Hosts FavoritoFragment in add mode for a driver id taken from the intent. Whether the user saves
 * or cancels, it returns to HomeActivity in a fresh task instead of reporting a result.
 */
package ar.com.zalmeza.tangotaxips;

import android.content.Intent;
import android.support.v4.app.Fragment;

public class FavoritoCalificacionActivity extends BaseActivity implements FavoritoFragment.FavoritoListener {

    public static final String EXTRA_CONDUCTOR_ID = "Favorito.conductorId";

    @Override
    protected Fragment getFragment() {
        // Without a non-zero driver id no fragment is returned; this activity has no edit mode.
        long conductorId = getIntent().getLongExtra(EXTRA_CONDUCTOR_ID, 0);
        if (conductorId != 0) {
            return FavoritoFragment.newInstance(conductorId);
        }
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_base_nested_scroll;
    }

    @Override
    public void onFavoritoFinished() {
        // Clearing the task removes this activity too, so no explicit finish is needed.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onFavoritoCanceled() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
