/*
 * Shows the user's favourites inside the navigation drawer and opens the favourite editor for a
 * tapped item.
 */
package ar.com.zalmeza.tangotaxips;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ar.com.zalmeza.tangotaxips.model.Favorito;

public class FavoritoListActivity extends DrawerActivity implements FavoritoListFragment.FavoritoListListener {

    @Override
    protected Fragment getFragment() {
        return FavoritoListFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onListFragmentInteraction(Favorito item) {
        // Mostrar editor de favorito
        Intent intent = new Intent(this, FavoritoActivity.class);
        // Passing only the favourite id makes FavoritoActivity start its fragment in edit mode.
        // The activity is not started for a result, so the result it sets is not received here.
        intent.putExtra(FavoritoActivity.EXTRA_FAVORITO_ID, item.getId());
        startActivity(intent);
    }
}
