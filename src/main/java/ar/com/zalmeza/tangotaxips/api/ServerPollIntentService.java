/*
 * Runs trip-dispatch server requests on the IntentService worker thread, one queued intent at a
 * time, choosing the work by the intent's action. The static helpers build those intents and start
 * the service, and callers that want an answer pass a ResultReceiver that onHandleIntent answers
 * with one of the RESULT_ codes. Repeating polls are chained through AlarmManager: each
 * POLL_SERVER run without EXTRA_RUN_ONCE schedules the next one 7 seconds later, and STOP_POLLING
 * cancels that alarm. Polled data does not go to a receiver; it goes to FrameBuffer, followed by a
 * local ACTION_FRAME_ADDED broadcast.
 */
package ar.com.zalmeza.tangotaxips.api;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServerPollIntentService extends IntentService implements Constants {

    /**
     * Actions that onHandleIntent compares against; ACTION_FRAME_ADDED is not handled there and is
     * only used as the local broadcast sent after a poll stores data.
     */
    public static final String ACTION_POLL_SERVER = "ar.com.zalmeza.tangotaxips.action.POLL_SERVER";
    public static final String ACTION_FORCE_POLL = "ar.com.zalmeza.tangotaxips.action.FORCE_POLL";
    public static final String ACTION_STOP_POLLING = "ar.com.zalmeza.tangotaxips.action.STOP_POLLING";
    public static final String ACTION_GET_STATUS = "ar.com.zalmeza.tangotaxips.action.GET_STATUS";
    public static final String ACTION_GET_QUEUE = "ar.com.zalmeza.tangotaxips.action.GET_QUEUE";
    public static final String ACTION_FIND_TAXI = "ar.com.zalmeza.tangotaxips.action.FIND_TAXI";
    public static final String ACTION_FRAME_ADDED = "ar.com.zalmeza.tangotaxips.action.FRAME_ADDED";
    /**
     * Intent extra keys; EXTRA_RUN_ONCE set to true stops a poll from scheduling its successor.
     */
    public static final String EXTRA_USER_ID = "ar.com.zalmeza.tangotaxips.extra.USER_ID";
    public static final String EXTRA_RUN_ONCE = "ar.com.zalmeza.tangotaxips.extra.RUN_ONCE";
    public static final String EXTRA_RECEIVER = "ar.com.zalmeza.tangotaxips.extra.RECEIVER";
    public static final String EXTRA_LAT = "ar.com.zalmeza.tangotaxips.extra.LAT";
    public static final String EXTRA_LNG = "ar.com.zalmeza.tangotaxips.extra.LNG";
    public static final String EXTRA_DISTANCE = "ar.com.zalmeza.tangotaxips.extra.DISTANCE";
    public static final String EXTRA_LIMIT = "ar.com.zalmeza.tangotaxips.extra.LIMIT";

    /**
     * Result codes passed to ResultReceiver.send; RESULT_CANCEL reports a failed request or an
     * unexpected status.
     */
    public static final int RESULT_QUEUE_OK = 10;
    public static final int RESULT_CANCEL = 11;

    public static final int RESULT_STATUS_OK = 20;
    public static final int RESULT_FORCE_POLL_OK = 30;
    public static final int RESULT_FIND_TAXI_OK = 40;

    /**
     * RESULT_STATUS holds a boolean for the status query and RESULT_DATA holds the raw find-taxi
     * response text.
     */
    public static final String RESULT_QUEUE = "ar.com.zalmeza.tangotaxips.api.RESULT_QUEUE";
    public static final String RESULT_STATUS = "ar.com.zalmeza.tangotaxips.api.RESULT_STATUS";
    public static final String RESULT_DATA =
            "ar.com.zalmeza.tangotaxips.api.RESULT_SERVER_POLL";

    public ServerPollIntentService() {
        // The name only labels the worker thread that IntentService creates.
        super("ServerPollIntentService");
    }

    /**
     * Starts polling the server for the given user's trip data. If
     * the service is already performing a task this action will be queued.
     */
    public static void startPolling(Context context, Long userId) {
        // No EXTRA_RUN_ONCE is set, so the first poll keeps rescheduling itself until stopPolling
        // cancels the alarm.
        Intent intent = new Intent(context, ServerPollIntentService.class);
        intent.setAction(ACTION_POLL_SERVER);
        intent.putExtra(EXTRA_USER_ID, userId);
        context.startService(intent);
    }

    /**
     * Asks for one immediate poll. The receiver gets RESULT_FORCE_POLL_OK once it ends, and the
     * alarm chain is neither started nor stopped.
     */
    public static void forcePoll(Context context, Long userId, ResultReceiver receiver) {
        Intent intent = new Intent(context, ServerPollIntentService.class);
        intent.setAction(ACTION_FORCE_POLL);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        context.startService(intent);
    }

    /**
     * The receiver gets RESULT_STATUS_OK with a boolean under RESULT_STATUS, or RESULT_CANCEL.
     */
    public static void getStatus(Context context, Long userId, ResultReceiver receiver) {
        Intent intent = new Intent(context, ServerPollIntentService.class);
        intent.setAction(ACTION_GET_STATUS);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        context.startService(intent);
    }

    /**
     * Carries no user id, because cancelling only needs an intent that matches the scheduled one
     * by component and action.
     */
    public static void stopPolling(Context context) {
        Intent intent = new Intent(context, ServerPollIntentService.class);
        intent.setAction(ACTION_STOP_POLLING);
        context.startService(intent);
    }

    /**
     * The service builds the request path with lng before lat; limit falls back to 10 only when
     * the extra is absent.
     */
    public static void findTaxi(Context context, double lat, double lng, double distance,
                                int limit, ResultReceiver receiver) {
        Intent intent = new Intent(context, ServerPollIntentService.class);
        intent.setAction(ACTION_FIND_TAXI);
        intent.putExtra(EXTRA_LAT, lat);
        intent.putExtra(EXTRA_LNG, lng);
        intent.putExtra(EXTRA_DISTANCE, distance);
        intent.putExtra(EXTRA_LIMIT, limit);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Actions are compared with equals on getAction(), so the intent must carry one, and an
        // action matching no branch does nothing.
        if (intent != null) {
            if (intent.getAction().equals(ACTION_POLL_SERVER)) {
                // Just poll server
                long userId = intent.getLongExtra(EXTRA_USER_ID, 0L);
                try {
                    // A missing user id reads as 0 and is still requested.
                    HttpURLConnection connection = (HttpURLConnection) (new URL(
                            "https://api.rides.example:28080/dispatch/rest/trip/user/" + userId)).openConnection();
                    connection.setRequestMethod("GET");
                    String data = "";
                    // Any 2xx code counts as success, so a 204 with no body stores an empty
                    // string.
                    if (connection.getResponseCode() / 100 == 2) {
                        InputStream in = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String line = reader.readLine();

                        while (line != null) {
                            // readLine strips line endings, so each line gets a newline back and
                            // non-empty data always ends with one.
                            data += line + "\n";
                            line = reader.readLine();
                        }

                        in.close();

                        // Add to frame buffer
                        FrameBuffer.instance().addFrame(data);
                        
                        // Send broadcast
                        Intent broadcast = new Intent();
                        // The broadcast carries no payload, so listeners must read the new frame
                        // from FrameBuffer; LocalBroadcastManager keeps it inside this app's
                        // process.
                        broadcast.setAction(ACTION_FRAME_ADDED);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                    } else {
                        // A non-2xx reply is only logged: nothing is stored and nothing is
                        // broadcast.
                        Log.e("tangotaxips", "{errorCode: '" + connection.getResponseCode() + "'}");
                    }
                } catch (IOException e) {
                    // The I/O failure is swallowed, so the rescheduling below still runs and a
                    // failing server is retried every 7 seconds.
                    e.printStackTrace();
                }

                // Connection done. Should we run again in 7 seconds?
                if (!intent.getBooleanExtra(EXTRA_RUN_ONCE, false)) {
                    // Run again in 7 seconds
                    Intent pollIntent = new Intent(this, ServerPollIntentService.class);
                    // This intent has to match the one STOP_POLLING builds (same component and
                    // action, request code 0), or the cancel would miss it.
                    pollIntent.setAction(ACTION_POLL_SERVER);
                    pollIntent.putExtra(EXTRA_USER_ID, userId);

                    // FLAG_UPDATE_CURRENT reuses the one matching PendingIntent and swaps in these
                    // extras, and set() replaces any alarm already held for it, so at most one
                    // poll is pending and it carries the latest user id.
                    PendingIntent pendingIntent = PendingIntent.getService(this, 0, pollIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    // Wall-clock time 7000 ms ahead, matching the RTC_WAKEUP clock, which can wake
                    // the device.
                    long triggertime = System.currentTimeMillis() + (7 * 1000);

                    AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
                    alarm.set(AlarmManager.RTC_WAKEUP, triggertime, pendingIntent);
                }
            } else if (intent.getAction().equals(ACTION_FORCE_POLL)) {
                // Run a single poll right now
                long userId = intent.getLongExtra(EXTRA_USER_ID, 0L);
                // The forced poll is a RUN_ONCE copy run inline on this worker thread, so it adds
                // no alarm.
                Intent pollIntent = new Intent(this, ServerPollIntentService.class);
                pollIntent.setAction(ACTION_POLL_SERVER);
                pollIntent.putExtra(EXTRA_USER_ID, userId);
                pollIntent.putExtra(EXTRA_RUN_ONCE, true);
                // The recursive call returns only after the HTTP exchange ends, so the
                // notification below always comes after the poll.
                onHandleIntent(pollIntent);

                // Notify
                ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
                // Sent even when the poll failed, so the receiver only learns that it finished.
                if (receiver != null) {
                    receiver.send(RESULT_FORCE_POLL_OK, Bundle.EMPTY);
                }
            } else if (intent.getAction().equals(ACTION_STOP_POLLING)) {
                // Cancel the alarm the poll sets: the same PendingIntent (extras aside)
                Intent pollIntent = new Intent(this, ServerPollIntentService.class);
                pollIntent.setAction(ACTION_POLL_SERVER);
                // Intent matching ignores extras, so the user id the poll stored does not matter.
                // If no alarm exists, this creates a PendingIntent and cancel removes nothing.
                PendingIntent pendingIntent = PendingIntent.getService(this, 0, pollIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(pendingIntent);
            } else if (intent.getAction().equals(ACTION_GET_STATUS)) {
                Long userId = intent.getLongExtra(EXTRA_USER_ID, 0L);
                ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);

                try {
                    HttpURLConnection connection = (HttpURLConnection) (new URL(
                            "https://api.rides.example:28080/dispatch/rest/trip/user/status/" + userId)).openConnection();
                    connection.setRequestMethod("GET");

                    Bundle data = new Bundle();

                    // 204 maps to false and 200 to true. Any other code, such as 404 or 201,
                    // leaves the key unset.
                    if (connection.getResponseCode() == 204) {
                        // 204, no trips for this user in queue
                        data.putBoolean(RESULT_STATUS, false);

                    } else if (connection.getResponseCode() == 200) {
                        // 200, there is a trip in queue for this user
                        data.putBoolean(RESULT_STATUS, true);
                    }

                    // Notify
                    if (receiver != null) {
                        // A bundle without RESULT_STATUS, as in the 404 case, is reported as
                        // RESULT_CANCEL.
                        receiver.send(data.containsKey(RESULT_STATUS) ? RESULT_STATUS_OK : RESULT_CANCEL, data);

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (receiver != null) {
                        // Connection or read failures also answer with RESULT_CANCEL and an empty
                        // bundle.
                        receiver.send(RESULT_CANCEL, Bundle.EMPTY);
                    }
                }

            } else if (intent.getAction().equals(ACTION_GET_QUEUE)) {

            } else if (intent.getAction().equals(ACTION_FIND_TAXI)) {
                // Missing coordinates and distance default to 0.0.
                double lat = intent.getDoubleExtra(EXTRA_LAT, 0.0);
                double lng = intent.getDoubleExtra(EXTRA_LNG, 0.0);
                double distance = intent.getDoubleExtra(EXTRA_DISTANCE, 0.0);
                int limit = intent.getIntExtra(EXTRA_LIMIT, 10);
                ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
                // Path order is lng then lat, in Java's default double format: lat -34.6, lng
                // -58.4, distance 2.0 and limit 10 give /trip/taxi/-58.4/-34.6/2.0/10.
                String url = "/trip/taxi/" + lng + "/" + lat + "/" + distance + "/" + limit;
                try {
                    String data = queryServer(url);
                    Bundle results = new Bundle();
                    // Both a real body and queryServer's error text on a non-2xx reply arrive with
                    // RESULT_FIND_TAXI_OK, so the receiver must inspect the data.
                    results.putString(RESULT_DATA, data);
                    receiver.send(RESULT_FIND_TAXI_OK, results);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only I/O exceptions lead to RESULT_CANCEL here.
                    receiver.send(RESULT_CANCEL, Bundle.EMPTY);
                }
            }
        }
    }

    /**
     * GETs the REST base path plus the query and returns the body with a newline after each line.
     * A non-2xx status is returned as text instead of thrown, so only I/O errors reach the caller
     * as exceptions.
     */
    private String queryServer(String query) throws IOException {
        String data = "";
        HttpURLConnection connection = (HttpURLConnection) (new URL(
                "https://api.rides.example:28080/dispatch/rest" + query)).openConnection();
        connection.setRequestMethod("GET");
        if (connection.getResponseCode() / 100 == 2) {
            InputStream in = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line = reader.readLine();

            while (line != null) {
                data += line + "\n";
                line = reader.readLine();
            }

            in.close();
        } else {
            // For example, a 404 gives [{errorCode: '404'}].
            data = "[{errorCode: '" + connection.getResponseCode() + "'}]";
            Log.e("tangotaxips", data);
        }

        return data;
    }
}
