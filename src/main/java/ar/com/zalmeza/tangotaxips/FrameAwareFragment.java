/*
 * Base for fragments that react to frames announced by a local broadcast. Subclasses call
 * waitForFrames to register a receiver for the frame-added action, and implement onNewFrame to
 * handle one frame. When a broadcast arrives, the receiver reads all frames from the shared
 * FrameBuffer and onFramesReceived picks the newest non-empty group. mWaitingForFrame gates
 * delivery, and mContinuous decides whether the receiver stays registered after a delivery.
 * onAttach must run before waitForFrames, because it creates the receiver.
 */
package ar.com.zalmeza.tangotaxips;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ar.com.zalmeza.tangotaxips.api.FrameBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FrameAwareFragment extends Fragment {

    private BroadcastReceiver frameReceiver;
    private boolean          mWaitingForFrame;
    private boolean          mContinuous;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        frameReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                // A broadcast that arrives after waiting has stopped only unregisters the
                // receiver; any exception from that is printed and dropped.
                if (!mWaitingForFrame) {
                    try {
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(frameReceiver);
                    }
                    catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
                // One-shot mode clears the flag and unregisters before handling, so later
                // broadcasts are not delivered.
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
        // Uses the attached activity's local broadcast manager, so the fragment must be attached.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(frameReceiver, filter);
    }

    protected void waitForFrames() {
        waitForFrames(false);
    }

    protected void stopWaitingForFrames() {
        // Resetting both flags sends any broadcast still in flight down the early-return path.
        mContinuous = false;
        mWaitingForFrame = false;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(frameReceiver);
    }

    @Override
    public void onDetach() {
        // Unregistering here keeps the receiver from outliving the fragment.
        stopWaitingForFrames();
        super.onDetach();
    }

    protected void onFramesReceived(final JSONArray frames) {
        // With nothing buffered and not continuous, the receiver re-registers and waits for the
        // next broadcast.
        if (frames.length() == 0 && !mContinuous) {
            waitForFrames();
            return;
        }
        // frames is an array of arrays, walked from the last group back. The first element of the
        // first non-empty group goes to onNewFrame, and the walk stops there. For [[], [a, b],
        // []], index 2 is empty, then index 1 yields a.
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
