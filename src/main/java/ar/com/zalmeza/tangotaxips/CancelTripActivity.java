/*
 * Sends the cancel request as soon as the activity is created and shows a wait dialog until the
 * server answers. On success it clears the session's current trip and restarts the task at
 * HomeActivity. On a failure it shows the error in a toast and closes, leaving the session
 * unchanged.
 */
package ar.com.zalmeza.tangotaxips;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import ar.com.zalmeza.tangotaxips.model.Session;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Cancels the passenger's current trip (the caller has already asked for confirmation) and goes
 * home. The server finds the trip by the passenger, so the "tripId" extra is not needed for it.
 */
public class CancelTripActivity extends BlockableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The body carries only the passenger id taken from the session.
        Map<String, Long> map = new HashMap<>();
        map.put("idPasajero", Session.instance().getUserId());
        waitDialog();
        Ion.with(this)
                .load("POST", "https://api.service.example:28080/app/rest/trip/cancelarTripDesdePasajero")
                .setJsonPojoBody(map)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        stopWaiting();
                        // Any status other than 200 counts as a failure. The toast then shows the
                        // server's response body, or the exception message when the request itself
                        // failed.
                        if (e != null || result.getHeaders().code() != 200) {
                            Toast.makeText(CancelTripActivity.this, e != null ? e.getLocalizedMessage() : result.getResult(),
                                    Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        // Cleared before HomeActivity opens, so it finds no current trip.
                        Session.instance().setCurrentTrip(null);
                        Intent intent = new Intent(CancelTripActivity.this, HomeActivity.class);
                        // NEW_TASK with CLEAR_TASK drops every activity in the task, this one
                        // included. That is why the success path does not call finish, and why
                        // back cannot return to the cancelled trip.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                });
    }
}
