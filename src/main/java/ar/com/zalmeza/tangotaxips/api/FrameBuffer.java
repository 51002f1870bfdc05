package ar.com.zalmeza.tangotaxips.api;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Process-wide buffer of the frames polled from the server. Each frame is the text of a JSON
 * array; they are kept until a reader takes them.
 */
public class FrameBuffer {

    private static FrameBuffer instance;

    /**
     * Guarded by this object's lock, since every access goes through a synchronized method.
     */
    private final List<String> frames = new ArrayList<>();

    public static synchronized FrameBuffer instance() {
        if (instance == null) {
            instance = new FrameBuffer();
        }

        return instance;
    }

    public synchronized void addFrame(String frame) {
        frames.add(frame);
    }

    /**
     * Takes every kept frame, oldest first, each parsed into a JSONArray, and empties the buffer. A
     * frame that is not a JSON array is logged and dropped.
     */
    public synchronized JSONArray getFrames() {
        JSONArray result = new JSONArray();
        for (String frame : frames) {
            try {
                // Each frame becomes one element, so frames "[1]" and "[2,3]" give [[1],[2,3]].
                result.put(new JSONArray(frame));
            } catch (JSONException e) {
                Log.e("tangotaxips", "Frame invalido: " + frame, e);
            }
        }
        // Cleared even when some frames failed to parse, so a bad frame is never retried.
        frames.clear();
        return result;
    }
}
