/*
 * Hosts the home fragment inside the drawer layout and passes location permission and settings
 * results to that fragment's location helper. The chat flag of the launching intent, and of any
 * later intent delivered to the running activity, is only logged.
 */
package ar.com.zalmeza.tangotaxips;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;

public class HomeActivity extends DrawerActivity {


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing chat extra logs false.
            Log.i("tangotaxi", "chat: " + intent.getBooleanExtra("chat", false));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            Log.i("tangotaxi", "chat: " + intent.getBooleanExtra("chat", false));
        }
    }

    @Override
    protected Fragment getFragment() {
        return HomeFragment.newInstance();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Forwards to the fragment in the container, which it expects to be a HomeFragment.
        HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        fragment.getLocationHelper().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 310: location settings check request
        if (requestCode == 310) {
            HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            fragment.getLocationHelper().onActivityResult(requestCode, resultCode, data);
        }
        else {
            // Any other request code goes to the base handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_empty;
    }
}
