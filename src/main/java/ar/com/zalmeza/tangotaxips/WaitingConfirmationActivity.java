/*
 * Polls the session's current trip while the activity is in the foreground, with one request at a
 * time: each answer either leaves the screen or schedules the next poll. onResume starts the chain
 * after one interval. onPause and onDestroy end it by setting stopPolling and removing pending
 * posts. Each fetched trip replaces the session's current trip before its state is checked.
 */
package ar.com.zalmeza.tangotaxips;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.Trip;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * Waits for the driver's answer to the requested trip by polling it as OnTripFragment does.
 * Confirmed trips open the trip screen, a declined one (back in ELIGIENDO_TAXI) returns
 * TaxiSelectionFragment.VIAJE_RECHAZADO_RESULT, and a cancelled one goes home.
 */
public class WaitingConfirmationActivity extends BlockableActivity {

    /**
     * Bound to the looper of the thread that builds the activity, so polls are scheduled and run
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * Checked both before a request and when its answer arrives, because removing posted runnables
     * cannot stop a request already in flight.
     */
    private boolean stopPolling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting_confirmation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopPolling = false;
        // The first poll waits one interval instead of running at once. Each resume starts a new
        // chain.
        handler.postDelayed(new PollRunnable(), OnTripFragment.POLL_INTERVAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopPolling = true;
        // Passing null removes every pending runnable and message of this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPolling = true;
        handler.removeCallbacksAndMessages(null);
    }

    private void goTo(Class<?> clazz) {
        Intent intent = new Intent(this, clazz);
        // Clears the whole task, this activity included, so the callers of goTo do not finish it
        // separately.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private class PollRunnable implements Runnable {

        @Override
        public void run() {
            if (stopPolling) {
                return;
            }
            Ion.with(WaitingConfirmationActivity.this)
                    .load("https://api.service.example:28080/app/rest/trip/" + Session.instance().getCurrentTrip().getId())
                    .as(Trip.class)
                    .setCallback(new FutureCallback<Trip>() {
                        @Override
                        public void onCompleted(Exception e, Trip result) {
                            if (stopPolling) {
                                return;
                            }
                            if (e == null && result != null) {
                                Session.instance().setCurrentTrip(result);
                                switch (result.getEstado()) {
                                    case TAXI_CONFIRMADO:
                                    case TAXI_EN_ORIGEN:
                                    case TAXI_CON_PASAJERO:
                                        goTo(OnTripActivity.class);
                                        return;
                                    case ELIGIENDO_TAXI:
                                        // The result only reaches an activity that started this
                                        // one for a result.
                                        setResult(TaxiSelectionFragment.VIAJE_RECHAZADO_RESULT);
                                        finish();
                                        return;
                                    case CANCELADO:
                                        goTo(HomeActivity.class);
                                        return;
                                }
                            }
                            // Reached on an error, a null result or any state not handled above.
                            // The next poll is scheduled only after this answer, so requests never
                            // overlap.
                            handler.postDelayed(new PollRunnable(), OnTripFragment.POLL_INTERVAL);
                        }
                    });
        }
    }
}
