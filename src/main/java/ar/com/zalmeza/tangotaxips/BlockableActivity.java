/*
 * Keeps one counted, non-cancelable progress dialog for nested waits and shows simple error
 * dialogs. waitDialog and stopWaiting are meant to be called in matching pairs.
 */
package ar.com.zalmeza.tangotaxips;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;

public class BlockableActivity extends AppCompatActivity {

    protected DialogFragment waitDialog;
    /**
     * Number of outstanding waitDialog calls; the dialog is shown while this is above zero.
     */
    protected int waitCount;

    protected void waitDialog() {
        waitDialog(getString(R.string.loading));
    }

    protected void waitDialog(String message) {
        if (waitCount == 0) {
            waitDialog = ProgressDialogFragment.createBuilder(this, getSupportFragmentManager())
                    .setMessage(message)
                    .setCancelable(false)
                    .setCancelableOnTouchOutside(false)
                    .showAllowingStateLoss();
        }
        waitCount++;
    }

    /**
     * Only the call that brings waitCount from 1 to 0 dismisses the dialog. Extra calls leave the
     * count clamped at 0: for example, waitDialog twice then stopWaiting three times ends at 0
     * with no dialog.
     */
    protected void stopWaiting() {
        if (waitCount == 1) {
            if (waitDialog != null) {
                waitDialog.dismissAllowingStateLoss();
            }
            waitDialog = null;
        }
        waitCount--;
        waitCount = Math.max(waitCount, 0);
    }

    public void showError(String error) {
        showError(error, 0, null);
    }

    /**
     * Same dialog as the fragment version but built on the support fragment manager. A listener
     * must be a Fragment, since it is cast to become the dialog's target.
     */
    public void showError(String error, int requestCode, ISimpleDialogListener listener) {
        SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                .setMessage(error)
                .setTitle(R.string.error_title)
                .setPositiveButtonText(android.R.string.ok)
                .setCancelable(false)
                .setCancelableOnTouchOutside(false);
        if (listener != null) {
            builder.setTargetFragment((Fragment) listener, requestCode);
        }
        builder.show();
    }
}
