/*
 * Completion callback for Ion string requests made by a fragment: it releases the fragment's
 * blocked UI, then passes a status-200 body to the listener or shows anything else as an error.
 */
package ar.com.zalmeza.tangotaxips.api;

import ar.com.zalmeza.tangotaxips.BaseFragment;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

public class StandardResponseCallback implements FutureCallback<Response<String>> {

    private BaseFragment fragment;
    private Listener listener;

    public StandardResponseCallback(BaseFragment fragment, Listener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public void onCompleted(Exception e, Response<String> response) {
        // Runs before any branch, so the UI is released on success, on an error status and on an
        // exception alike.
        fragment.unblockUI();

        // Only status 200 counts as success; any other code, including 201 or 204, shows the
        // response body as the error text.
        if (e != null) {
            fragment.showError(e.getLocalizedMessage());
        } else if (response.getHeaders().code() == 200) {
            // All is good, send message to listener
            listener.done(response.getResult());
        } else {
            // Some error happened, show it
            fragment.showError(response.getResult());
        }
    }

    public static interface Listener {
        public void done(String result);
    }
}
