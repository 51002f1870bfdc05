/*
 * Inflates the layout the subclass names, keeps the display awake unless told otherwise, and on a
 * fresh start places the subclass fragment into R.id.container. It also overrides the counted wait
 * dialog so it is shown through that fragment's manager.
 */
package ar.com.zalmeza.tangotaxips;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;

public abstract class AbstractActivity extends BlockableActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        if (shouldKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Skipping when savedInstanceState is non-null avoids adding a second copy, because the
        // fragment manager restores the earlier fragment after recreation.
        if (savedInstanceState == null && usesFragment()) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, getFragment())
                    .commit();
        }
    }

    protected boolean usesFragment() {
        return true;
    }

    protected boolean shouldKeepScreenOn() {
        return true;
    }

    protected abstract Fragment getFragment();

    protected abstract int getLayoutId();

    @Override
    protected void waitDialog(String message) {
        // Only the first nested request shows a dialog, and only when getFragment returns one.
        // Every call still raises waitCount, which stopWaiting later lowers.
        if (waitCount == 0 && getFragment() != null) {
            waitDialog = ProgressDialogFragment.createBuilder(this, getFragment().getFragmentManager())
                    .setMessage(message)
                    .setCancelable(false)
                    .setCancelableOnTouchOutside(false)
                    .showAllowingStateLoss();
        }
        waitCount++;
    }
}
