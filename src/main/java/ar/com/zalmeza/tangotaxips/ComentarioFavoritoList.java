/*
 * Hosts ComentarioFavoritoListFragment for the driver id in its extra, or 0 when the extra is
 * missing, and implements that fragment's listener interface.
 */
package ar.com.zalmeza.tangotaxips;

import android.support.v4.app.Fragment;

import ar.com.zalmeza.tangotaxips.model.Favorito;

public class ComentarioFavoritoList extends BaseActivity implements ComentarioFavoritoListFragment.ComentarioFavoritoListener {

    public static final String EXTRA_ID_CONDUCTOR = "ComentarioFavoritoList.idConductor";

    @Override
    protected Fragment getFragment() {
        return ComentarioFavoritoListFragment.newInstance(getIntent().getLongExtra(EXTRA_ID_CONDUCTOR, 0));
    }

    /**
     * A tap on a favourite does nothing here.
     */
    @Override
    public void onListFragmentInteraction(Favorito item) {
    }
}
