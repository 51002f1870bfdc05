/*
 * POSTs a trip, given as a map turned into a JSON object, to the dispatch server on an AsyncTask
 * background thread, and reports on the UI thread through TripPostListener. doInBackground returns
 * the parsed reply, a built object for an empty or non-2xx reply, or null when I/O or JSON parsing
 * fails. onPostExecute maps null to onTripFailed and anything else to onTripSuccess, so an HTTP
 * error status still reaches onTripSuccess as an object with an errorCode key.
 */
package ar.com.zalmeza.tangotaxips.api;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TripPostServerTask extends AsyncTask<Map<String, Object>, Void, JSONObject> implements
        Constants {

    /**
     * May be null, in which case the result is discarded.
     */
    private TripPostListener listener;

    public TripPostServerTask(TripPostListener listener) {
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(Map<String, Object>... params) {
        JSONObject jsonResponse = null;
        try {
            URL url = new URL("https://api.rides.example:28080/dispatch/rest/trip");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Only the first map is sent. Encoding to UTF-8 bytes first lets Content-Length count
            // bytes rather than characters.
            byte[] json = (new JSONObject(params[0])).toString().getBytes("utf-8");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setRequestProperty("Content-Length", Integer.toString(json.length));
            OutputStream out = connection.getOutputStream();
            BufferedOutputStream bout = new BufferedOutputStream(out);
            bout.write(json);
            bout.flush();

            // Reading the response code completes the request after the body has been flushed.
            if (connection.getResponseCode() / 100 == 2) {
                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String data = "";
                String line = reader.readLine();

                while (line != null) {
                    data += line + "\n";
                    line = reader.readLine();
                }

                in.close();

                // Parse json result
                if (data.isEmpty()) {
                    // Successful response without a body
                    jsonResponse = new JSONObject("{ok: true}");
                } else {
                    // A 2xx body must parse as a single JSON object; an array or plain text throws
                    // JSONException and the task returns null.
                    jsonResponse = new JSONObject(data);
                }
            } else {
                // For example, a 500 gives an object whose errorCode is the string "500"; org.json
                // accepts the unquoted key.
                jsonResponse = new JSONObject("{errorCode: '" + connection.getResponseCode() + "'}");
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Still null if either exception was caught.
        return jsonResponse;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        if (listener != null) {
            if (jsonObject != null) {
                listener.onTripSuccess(jsonObject);
            } else {
                listener.onTripFailed();
            }
        }
    }

    public static interface TripPostListener {
        public void onTripSuccess(JSONObject jsonResponse);

        public void onTripFailed();
    }
}
