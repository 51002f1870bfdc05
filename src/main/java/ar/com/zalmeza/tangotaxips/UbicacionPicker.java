/*
 * Hosts the recent-locations list and returns the tapped location to the caller: it goes into the
 * result Intent under the "ubicacion" extra, the result is set to RESULT_OK, and the activity
 * finishes.
 */
package ar.com.zalmeza.tangotaxips;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ar.com.zalmeza.tangotaxips.model.Ubicacion;

public class UbicacionPicker extends BaseActivity implements UbicacionPickerFragment.OnListFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment getFragment() {
        return UbicacionPickerFragment.newInstance();
    }

    @Override
    public void onListFragmentInteraction(Ubicacion item) {
        Intent result = new Intent();
        result.putExtra("ubicacion", item);
        setResult(RESULT_OK, result);
        finish();
    }
}
