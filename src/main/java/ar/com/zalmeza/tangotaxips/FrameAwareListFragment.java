/*
 * Lets a list fragment react to frames announced by a local broadcast. A subclass calls
 * waitForFrames to register for the frame-added action and implements onNewFrame for a single
 * frame. On each broadcast, the receiver pulls every buffered frame from the shared FrameBuffer
 * and onFramesReceived hands on the newest non-empty group. mWaitingForFrame decides whether a
 * broadcast is handled at all, and mContinuous whether the receiver stays registered afterwards.
 * The receiver only exists after onAttach, so waitForFrames must come later.
 */
package ar.com.zalmeza.tangotaxips;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ar.com.zalmeza.tangotaxips.api.FrameBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FrameAwareListFragment extends ListFragment {

    private BroadcastReceiver frameReceiver;
    private boolean          mWaitingForFrame;
    private boolean          mContinuous;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        frameReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Broadcasts arriving after waiting has stopped just unregister the receiver;
                // failures there are printed and ignored.
                if (!mWaitingForFrame) {
                    try {
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(frameReceiver);
                    }
                    catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
                // In one-shot mode the flag is cleared and the receiver removed before the frames
                // are handled, so no further broadcast reaches it.
                if (!mContinuous) {
                    mWaitingForFrame = false;
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(frameReceiver);
                }

                onFramesReceived(FrameBuffer.instance().getFrames());
            }

        };
    }

    protected void waitForFrames(final boolean continuous) {
        mContinuous = true;
        mWaitingForFrame = true;
        final IntentFilter filter = new IntentFilter();
        filter.addAction("ar.com.zalmeza.tangotaxips.action.FRAME_ADDED");
        // Registration goes through the attached activity's local broadcast manager, which
        // requires the fragment to be attached.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(frameReceiver, filter);
    }

    protected void waitForFrames() {
        waitForFrames(false);
    }

    protected void stopWaitingForFrames() {
        // With both flags reset, a broadcast already queued takes the early return.
        mContinuous = false;
        mWaitingForFrame = false;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(frameReceiver);
    }

    @Override
    public void onDetach() {
        // Stops listening on detach, so the receiver does not outlive the fragment.
        stopWaitingForFrames();
        super.onDetach();
    }

    protected void onFramesReceived(final JSONArray frames) {
        // An empty buffer outside continuous mode registers again to wait for the next broadcast.
        if (frames.length() == 0 && !mContinuous) {
            waitForFrames();
            return;
        }
        // The outer array holds groups of frames and is read from the last group back. The first
        // element of the first non-empty group is passed to onNewFrame, then the method returns.
        // For [[], [x], [y, z]], index 2 yields y.
        for (int i = frames.length() - 1; i >= 0; i--) {
            Log.i("tangotaxips", "frames received!");
            System.out.println(frames.toString());
            try {
                final JSONArray curframes = (JSONArray) frames.get(i);
                if (curframes.length() > 0) {
                    try {
                        onNewFrame((JSONObject) curframes.get(0));
                    }
                    catch (final JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                if (!mContinuous) {
                    waitForFrames();
                }
            }
            catch (final JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected abstract void onNewFrame(JSONObject payload);
}
