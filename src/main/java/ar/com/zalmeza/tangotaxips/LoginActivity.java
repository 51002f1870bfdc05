/*
 * Entry screen that restores a saved passenger session or signs one in with a Google account, then
 * routes to the next screen. onResume reuses stored credentials by refetching the passenger and
 * checking for a block, or shows the sign-in button. Sign-in checks Play Services, picks an
 * account, fetches the passenger by email, and creates it with a POST on a 404. Every successful
 * path goes through storeUser into the Session singleton and then continuar, which sends the
 * messaging token and starts the next activity. Network calls run through Ion callbacks, and
 * blockUI/unblockUI keep a counted progress dialog up for as long as any of them is pending.
 */
package ar.com.zalmeza.tangotaxips;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import ar.com.zalmeza.tangotaxips.model.Pasajero;
import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.Usuario;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Request code for the Play Services error dialog, so onActivityResult can tell its result
     * apart from the account picker's.
     */
    private static final int PLAY_SERVICES_ERROR_CODE = 310;
    private static final int ACCOUNT_REQUEST_CODE = 100;

    /**
     * Hidden in onCreate and shown only by onResume when no stored session is found, so the button
     * never appears briefly before an automatic login.
     */
    @BindView(R.id.ingresar) Button mIngresar;

    /**
     * Account name chosen in the picker. fetchUserAccount and its retry dialog build the request
     * path from it.
     */
    private String selectedEmail;
    private DialogFragment waitingDialog;
    /**
     * Number of blockUI calls not yet matched by unblockUI; the dialog is dismissed only when this
     * reaches zero.
     */
    private int waitCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        mIngresar.setVisibility(View.INVISIBLE);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, because the system can clear these flags while the activity is in
        // the background.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored session is reused only when all four keys are present; if any one is missing,
        // the manual sign-in path is shown.
        if (prefs.contains("ar.com.zalmeza.tangotaxi.USER_ID_KEY") &&
                prefs.contains("ar.com.zalmeza.tangotaxi.AUTH_TOKEN_KEY") &&
                prefs.contains("ar.com.zalmeza.tangotaxi.USERNAME_KEY") &&
                prefs.contains("ar.com.zalmeza.tangotaxi.MESSAGING_ID_KEY")) {
            // Token and username go back into Session before the fetch. The user id only builds
            // the request path here; storeUser writes it into Session once the fetch succeeds.
            Session.instance().setAuthToken(prefs.getString("ar.com.zalmeza.tangotaxi.AUTH_TOKEN_KEY", null));
            Session.instance().setUsername(prefs.getString("ar.com.zalmeza.tangotaxi.USERNAME_KEY", null));
            fetchUserByUri("https://api.taxi-app.example:28080/app/rest/pasajeros/"
                            + prefs.getLong("ar.com.zalmeza.tangotaxi.USER_ID_KEY", 0),
                    new Runnable(){
                        @Override
                        public void run() {
                            // After the stored user is refreshed, the block check decides whether
                            // to go on or refetch.
                            checkBloqueo();
                        }
                    }
            );
        } else {
            Button signIn = (Button) findViewById(R.id.ingresar);
            signIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onIngresar();
                }
            });
            signIn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks whether the passenger is blocked before moving on. On a 409 the user is fetched again
     * with no callback, so a successful fetch stores the fresh Session and calls continuar. Any
     * other code, or a network error, continues straight away with the Session already held.
     */
    private void checkBloqueo() {
        blockUI();
        Ion.with(this)
                .load("GET", "https://api.taxi-app.example:28080/app/rest/pasajeros/verificarBloqueosPasajero/")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        if (e == null) {
                            if (response.getHeaders().code() == 409) {
                                fetchUserByUri("https://api.taxi-app.example:28080/app/rest/pasajeros/"
                                        + Session.instance().getUserId(), null);
                                // Counter trace: blockUI above gives 1, the refetch's own blockUI
                                // gives 2, this unblockUI gives 1, and the refetch's callback
                                // brings it to 0, so the dialog stays up until the refetch ends.
                                unblockUI();
                            } else {
                                unblockUI();
                                continuar();
                            }
                        } else {
                            Log.e("tangotaxips", "Error al revisar bloqueo", e);
                            unblockUI();
                            continuar();
                        }
                    }
                });
    }

    /**
     * Runs on every path that gets past login and always ends by finishing this activity, so Back
     * does not return to the login screen.
     */
    private void continuar() {

        // obtenemos el token FCM y lo mandamos al server
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // The token upload runs in this asynchronous listener and does not hold up
                        // the navigation below; its failures are only printed.
                        String token = instanceIdResult.getToken();
                        try {
                            TangoFcmListenerService.sendRegistrationToServer(getApplicationContext(),
                                    token);
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });

        // Reads the flag from the Session that storeUser has just filled, and shows the block
        // screen instead of the app.
        if (Session.instance().isBloqueado()) {
            startActivity(new Intent(this, BloqueoActivity.class));
        } else {
            Intent intent = null;
            if (getIntent() != null) {
                String eventType = getIntent().getStringExtra("eventType");
                if (eventType != null) {
                    try {
                        // The eventType extra must match an EventType constant by name. valueOf
                        // throws on an unknown name, which the catch swallows, so such launches
                        // fall back to HomeActivity like launches without the extra.
                        TangoFcmListenerService.EventType event = TangoFcmListenerService.EventType.valueOf(eventType);
                        switch (event) {
                            case NUEVO_TAXI_INTERESADO:
                                intent = new Intent(this, TaxiSelectionActivity.class);
                                break;
                            default:
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            if (intent == null) {
                intent = new Intent(this, HomeActivity.class);
            }

            if (getIntent() != null) {
                // The chat flag is copied onto whichever screen is started, defaulting to false,
                // so a launch from a notification keeps the request to open the chat.
                intent.putExtra("chat", getIntent().getBooleanExtra("chat", false));
            }

            startActivity(intent);
        }

        finish();

    }

    private void onIngresar() {
        // Play Services are needed for the account picker. When they are missing, the dialog's
        // result comes back under PLAY_SERVICES_ERROR_CODE and sign-in stops here.
        int state = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this);
        if (state != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance()
                    .getErrorDialog(this, state, PLAY_SERVICES_ERROR_CODE)
                    .show();
            return;
        }
        // Offers only accounts of type "com.google"; the picked account's name comes back in
        // onActivityResult as KEY_ACCOUNT_NAME.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                false, null, null, null, null);
        startActivityForResult(intent, ACCOUNT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACCOUNT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                selectedEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                fetchUserAccount();
            } else {
                // Cancelling the picker leads to a dialog whose OK closes the activity, since the
                // app cannot go on without an account.
                showUsuarioNecesario();
            }
        } else if (requestCode == PLAY_SERVICES_ERROR_CODE) {
            // If Play Services remain unavailable after their dialog, the same close-on-OK pattern
            // ends the activity.
            if (resultCode != RESULT_OK) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.play_services_necesario)
                        .setCancelable(false)
                        .setTitle(R.string.error_title)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                LoginActivity.this.finish();
                            }
                        }).show();
            }
        } else {
            // Request codes other than these two go to the superclass, which lets fragments
            // receive their own results.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void fetchUserAccount() {
        blockUI();
        Ion.with(this)
                .load("https://api.taxi-app.example:28080/app/rest/pasajeros/" + selectedEmail)
                .as(Pasajero.class)
                .withResponse()
                .setCallback(new FutureCallback<Response<Pasajero>>() {
                    @Override
                    public void onCompleted(Exception e, Response<Pasajero> response) {
                        // The dialog is released first, and each branch below shows its own dialog
                        // or opens a new blocking step.
                        unblockUI();
                        // A null response means the request itself failed, so the user is offered
                        // a retry rather than being signed in.
                        if (response == null) {
                            showRetryFetchUser(e);
                        } else {
                            // A 404 is checked before the exception, so it starts account creation
                            // even if Ion also reported a parse error for the error body.
                            if (response.getHeaders().code() == 404) {
                                blockUI(R.string.account_creating);
                                Ion.with(LoginActivity.this)
                                        .load("POST", "https://api.taxi-app.example:28080/app/rest/pasajeros/" + selectedEmail)
                                        .asString()
                                        .withResponse()
                                        .setCallback(new FutureCallback<Response<String>>() {
                                            @Override
                                            public void onCompleted(Exception e, Response<String> response) {
                                                unblockUI();
                                                if (e == null) {
                                                    // The created passenger is found through the
                                                    // Location header of the POST reply. Without that
                                                    // header the user is sent to the retry dialog.
                                                    String location = response.getHeaders().getHeaders().get("Location");
                                                    if (location != null) {
                                                        procesarUsuarioCreado(location);
                                                    } else {
                                                        showRetryFetchUser(e);
                                                    }
                                                } else {
                                                    showRetryFetchUser(e);
                                                }
                                            }
                                        });
                            } else if (e == null && response.getHeaders().code() == 200) {
                                Pasajero pasajero = response.getResult();
                                long id = pasajero.getId();
                                String authToken = null;
                                String username = null;
                                // Username, token and messaging id stay null or 0 when the reply
                                // has no nested usuario object, and storeUser saves them that way.
                                long messagingId = 0;
                                if (pasajero.getUsuario() != null) {
                                    Usuario datosUsuario = pasajero.getUsuario();
                                    username = datosUsuario.getUsuario();
                                    authToken = datosUsuario.getAuthToken();
                                    messagingId = datosUsuario.getId();
                                }
                                storeUser(id, authToken, username, messagingId,
                                        pasajero.getFechaHabilitado(), pasajero.getRazonDeshabilitacion());
                                continuar();
                            } else {
                                showRetryFetchUser(e);
                            }
                        }
                    }
                });

    }

    private void showUsuarioNecesario(){
        new AlertDialog.Builder(this)
                .setMessage(R.string.usuario_necesario)
                .setCancelable(false)
                .setTitle(R.string.error_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        LoginActivity.this.finish();
                    }
                }).show();
    }

    /**
     * Shows the generic loading message; see the overload for how nested calls are counted.
     */
    public void blockUI() {
        blockUI(R.string.loading);
    }

    /**
     * The dialog is created only on the first of nested calls, so a later call's message is
     * ignored while a dialog is showing. showAllowingStateLoss lets a callback show it even after
     * the activity has saved its state.
     */
    public void blockUI(int message) {
        if (waitingDialog == null) {
            waitingDialog = ProgressDialogFragment.createBuilder(this, getSupportFragmentManager())
                    .setMessage(message)
                    .setCancelable(false)
                    .setCancelableOnTouchOutside(false)
                    .showAllowingStateLoss();
        }

        waitCount++;
    }

    /**
     * Trace: two blockUI calls give waitCount 2; the first unblockUI leaves 1 and keeps the
     * dialog; the second reaches 0 and dismisses it. An extra call drops to −1, and the clamp
     * below resets it to 0 so the next blockUI starts clean.
     */
    public void unblockUI() {
        waitCount--;
        if (waitCount <= 0 && waitingDialog != null) {
            waitingDialog.dismissAllowingStateLoss();
            waitingDialog = null;
        }
        waitCount = Math.max(0, waitCount);
    }

    /**
     * Plain message with an OK that only closes the dialog, so the user stays on this screen with
     * no retry.
     */
    private void showError(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();

    }

    /**
     * Try again repeats the email lookup, which may POST again on another 404. Cancel leads to the
     * close-the-app dialog. The exception argument is not shown.
     */
    private void showRetryFetchUser(Exception e) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.connection_error)
                .setCancelable(false)
                .setTitle(R.string.error_title)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        fetchUserAccount();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showUsuarioNecesario();
            }
        }).show();

    }

    /**
     * Loads a passenger from an absolute URI and stores it. A null callback means continuar runs
     * next. Any exception or non-200 status shows an error and stops there, with no retry or
     * navigation.
     */
    private void fetchUserByUri(String uri, final Runnable callback) {
        blockUI();
        Ion.with(this)
                .load(uri)
                .as(Pasajero.class)
                .withResponse()
                .setCallback(new FutureCallback<Response<Pasajero>>() {
                    @Override
                    public void onCompleted(Exception e, Response<Pasajero> response) {
                        unblockUI();
                        if (e != null) {
                            showError("Error al validar su usuario.");
                        } else if (response.getHeaders().code() != 200) {
                            showError("Error al validar su usuario.");
                        } else {
                            Pasajero pasajero = response.getResult();
                            long id = pasajero.getId();
                            String authToken = null;
                            String username = null;
                            long messagingId = 0;
                            if (pasajero.getUsuario() != null) {
                                Usuario datosUsuario = pasajero.getUsuario();
                                username = datosUsuario.getUsuario();
                                authToken = datosUsuario.getAuthToken();
                                messagingId = datosUsuario.getId();
                            }
                            storeUser(id, authToken, username,  messagingId,
                                    pasajero.getFechaHabilitado(), pasajero.getRazonDeshabilitacion());
                            if (callback == null) {
                                continuar();
                            } else {
                                callback.run();
                            }
                        }
                    }
                });
    }



    /**
     * Takes the body or header text from account creation. When it is a JSON object with an id,
     * the user is stored from it and continuar runs. A JSON object without an id does nothing
     * further.
     */
    public void procesarUsuarioCreado(String response) {
        try {
            JSONObject data = new JSONObject(response);
            if (data.has("id")) {
                long id = data.getLong("id");
                String authToken = null;
                String username = null;
                long messagingId = 0;
                // Missing nested fields keep their null or 0 defaults, matching what
                // fetchUserAccount stores for a passenger without usuario data.
                if (data.has("usuario")) {
                    JSONObject usuarioData = data.getJSONObject("usuario");
                    if (usuarioData.has("authToken")) {
                        authToken = usuarioData.getString("authToken");
                    }
                    if (usuarioData.has("usuario")) {
                        username = usuarioData.getString("usuario");
                    }
                    if (usuarioData.has("id")) {
                        messagingId = usuarioData.getLong("id");
                    }
                }
                // A new account is stored with no enable date or disable reason.
                storeUser(id, authToken, username, messagingId, null, null);
                continuar();
            }


        } catch (JSONException e) {

            try {
                // Text that is not JSON, such as the URI in a Location header, is treated as the
                // passenger's address and fetched with the default continuation.
                fetchUserByUri(response, null);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Every call overwrites all six Session fields, including null ones, and then saves the
     * Session to the default preferences that onResume checks on the next launch.
     */
    private void storeUser(long usuarioId, String authToken, String usuario, long messagingId,
                           Date fechaHabilitado, String razonDeshabilitacion) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Session.instance().setUserId(usuarioId);
        Session.instance().setAuthToken(authToken);
        Session.instance().setUsername(usuario);
        Session.instance().setMessagingId(messagingId);
        Session.instance().setRazonDeshabilitacion(razonDeshabilitacion);
        Session.instance().setFechaHabilitado(fechaHabilitado);
        Session.instance().save(prefs);
    }

}
