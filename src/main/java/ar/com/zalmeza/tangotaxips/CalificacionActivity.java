/*
 * Shows a CalificacionFragment as content; getFragment creates a new one through newInstance on
 * each call.
 */
package ar.com.zalmeza.tangotaxips;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * An activity that inserts a Fragment.
 */
public class CalificacionActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment getFragment() {
        return CalificacionFragment.newInstance();
    }
}
