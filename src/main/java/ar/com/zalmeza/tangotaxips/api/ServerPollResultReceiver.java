/*
 * Turns the service's ResultReceiver results into ServerPollListener calls, run through the
 * Handler passed in, or on the sending thread if that handler is null. Only RESULT_STATUS_OK and
 * RESULT_FORCE_POLL_OK reach the listener; RESULT_CANCEL and any other code are dropped.
 */
package ar.com.zalmeza.tangotaxips.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class ServerPollResultReceiver extends ResultReceiver {

    /**
     * May be null; each callback checks it first.
     */
    private ServerPollListener mListener;

    public ServerPollResultReceiver(Handler handler, ServerPollListener listener) {
        super(handler);
        mListener = listener;
    }

    public interface ServerPollListener {
        public void onForcePollFinished();
        public void onStatusFinished(boolean status);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (resultCode == ServerPollIntentService.RESULT_STATUS_OK) {
            // Notify UI
            boolean tripInQueue = resultData.getBoolean(ServerPollIntentService.RESULT_STATUS);
            if (mListener != null) {
                mListener.onStatusFinished(tripInQueue);
            }
        } else if (resultCode == ServerPollIntentService.RESULT_FORCE_POLL_OK) {
            // Notify UI
            if (mListener != null) {
                mListener.onForcePollFinished();
            }
        }
    }
}
