/*
 * Reports a screen view to the analytics tracker on each resume and wraps Ion HTTP requests
 * against one fixed server root. Every doGet and doPost variant except doGetObjectNoBlock calls
 * blockUI before sending. Each one then calls unblockUI in the completion callback before passing
 * the exception and result to the caller. This keeps one counted progress dialog up while any such
 * request is pending. The String-path overloads build the Uri with getServerUri and delegate to
 * the Uri overloads, and showError shows a non-cancelable error dialog that can report back to a
 * target fragment.
 */
package ar.com.zalmeza.tangotaxips;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

public abstract class BaseFragment extends Fragment {

    private int countDialog = 0;
    private DialogFragment waitingDialog;

    /**
     * Set in onActivityCreated from the application's default tracker; onResume relies on it
     * already being set.
     */
    protected Tracker mTracker;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            mTracker = ((TangoTaxiApplication) getActivity().getApplication()).getDefaultTracker();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Uses the subclass's getScreenName as the current screen, then sends one screen-view hit,
        // so each return to the fragment counts as a view.
        mTracker.setScreenName(getScreenName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    protected abstract String getScreenName();

    protected <T> void doGetObjectNoBlock(String path, Class<T> clazz, final FutureCallback<T> callback) {
        Uri builder = getServerUri(path);
        doGetObjectNoBlock(builder, clazz, callback);
    }

    /**
     * Unlike doGetObject, this leaves the wait dialog alone so the screen stays usable. The body
     * is parsed into clazz and passed on with any exception unchanged.
     */
    protected <T> void doGetObjectNoBlock(Uri builder, Class<T> clazz, final FutureCallback<T> callback) {
        Ion.with(this)
                .load(builder.toString())
                .as(clazz)
                .setCallback(new FutureCallback<T>() {
                    @Override
                    public void onCompleted(Exception e, T result) {
                        callback.onCompleted(e, result);
                    }
                });
    }

    protected <T> void doGetObject(String path, Class<T> clazz, final FutureCallback<T> callback) {
        Uri builder = getServerUri(path);
        doGetObject(builder, clazz, callback);
    }

    protected <T> void doGetObject(Uri builder, Class<T> clazz, final FutureCallback<T> callback) {
        blockUI();
        Ion.with(this)
                .load(builder.toString())
                .as(clazz)
                .setCallback(new FutureCallback<T>() {
                    @Override
                    public void onCompleted(Exception e, T result) {
                        unblockUI();
                        callback.onCompleted(e, result);
                    }
                });
    }

    protected <T> void doGetObjectResponse(String path, Class<T> clazz, final FutureCallback<Response<T>> callback) {
        Uri builder = getServerUri(path);
        doGetObjectResponse(builder, clazz, callback);
    }

    /**
     * withResponse gives the caller Ion's Response wrapper, which carries the HTTP headers
     * alongside the parsed result instead of the bare object.
     */
    protected <T> void doGetObjectResponse(Uri builder, Class<T> clazz, final FutureCallback<Response<T>> callback) {
        blockUI();
        Ion.with(this)
                .load(builder.toString())
                .as(clazz)
                .withResponse()
                .setCallback(new FutureCallback<Response<T>>() {
                    @Override
                    public void onCompleted(Exception e, Response<T> result) {
                        unblockUI();
                        callback.onCompleted(e, result);
                    }
                });
    }

    protected void doGetJson(String path, final FutureCallback<JsonObject> callback) {
        Uri builder = getServerUri(path);
        doGetJson(builder, callback);
    }

    protected void doGetJson(Uri builder, final FutureCallback<JsonObject> callback) {
        blockUI();
        Ion.with(this)
                .load(builder.toString())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        unblockUI();
                        callback.onCompleted(e, result);
                    }
                });
    }

    protected void doGetJsonResponse(String path, final FutureCallback<Response<JsonObject>> callback) {
        Uri builder = getServerUri(path);
        doGetJsonResponse(builder, callback);
    }

    protected void doGetJsonResponse(Uri builder, final FutureCallback<Response<JsonObject>> callback) {
        blockUI();
        Ion.with(this)
                .load(builder.toString())
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        unblockUI();
                        callback.onCompleted(e, result);
                    }
                });
    }

    protected void doGetString(String path, final FutureCallback<String> callback) {
        Uri builder = getServerUri(path);
        doGetString(builder, callback);
    }

    protected void doGetString(Uri builder, final FutureCallback<String> callback) {
        blockUI();
        Ion.with(this)
                .load(builder.toString())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        unblockUI();
                        callback.onCompleted(e, result);
                    }
                });
    }

    /**
     * Body-less overloads pass null, which makes the Uri overload send a POST with no body.
     */
    protected void doPostJson(String path, FutureCallback<JsonObject> callback) {
        Uri builder = getServerUri(path);
        doPostJson(builder, null, callback);
    }

    protected void doPostJson(Uri builder, FutureCallback<JsonObject> callback) {
        doPostJson(builder, null, callback);
    }

    protected void doPostJson(String path, Object body, final FutureCallback<JsonObject> callback) {
        Uri builder = getServerUri(path);
        doPostJson(builder, body, callback);
    }

    /**
     * A non-null body is serialized to JSON by Ion and sent as the request body. The reply must
     * parse as a JSON object or the callback receives an exception.
     */
    protected void doPostJson(Uri builder, Object body, final FutureCallback<JsonObject> callback) {
        blockUI();
        Builders.Any.B loadBuilder = Ion.with(this)
                .load("POST", builder.toString());
        if (body != null) {
            loadBuilder.setJsonPojoBody(body);
        }

        loadBuilder.asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        unblockUI();
                        callback.onCompleted(e, result);
                    }
                });
    }

    protected void doPostString(String path, final FutureCallback<String> callback) {
        doPostString(getServerUri(path), callback);
    }

    protected void doPostString(Uri builder, final FutureCallback<String> callback) {
        doPostString(builder, null, callback);
    }

    protected void doPostString(String path, Object body, final FutureCallback<String> callback) {
        doPostString(getServerUri(path), body, callback);
    }

    /**
     * Works like doPostJson, but the reply is delivered as raw text, so a reply that is not a JSON
     * object still reaches the caller.
     */
    protected void doPostString(Uri builder, Object body, final FutureCallback<String> callback) {
        blockUI();
        Builders.Any.B loadBuilder = Ion.with(this)
                .load("POST", builder.toString());
        if (body != null) {
            loadBuilder.setJsonPojoBody(body);
        }

        loadBuilder.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        unblockUI();
                        callback.onCompleted(e, result);
                    }
                });
    }

    /**
     * Uses R.string.loading as the dialog text.
     */
    public void blockUI() {
        blockUI(R.string.loading);
    }

    /**
     * Reference-counted: the first call shows a non-cancelable progress dialog, and every call
     * raises countDialog. For example, two overlapping requests give countDialog 2 and one dialog.
     * Nothing happens when there is no activity or it is finishing.
     */
    public void blockUI(int message) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (waitingDialog == null) {
                waitingDialog = ProgressDialogFragment.createBuilder(getActivity(), getFragmentManager())
                        .setMessage(message)
                        .setCancelable(false)
                        .setCancelableOnTouchOutside(false)
                        .showAllowingStateLoss();
            }
            countDialog++;
        }
    }

    /**
     * Mirrors blockUI. With countDialog 2, the first call drops it to 1 and keeps the dialog. The
     * second call finds 1, dismisses the dialog and resets the count to 0. When the activity is
     * gone or finishing, the count is only decremented and the dialog is not touched.
     */
    public void unblockUI() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (countDialog > 1) {
                countDialog--;
            } else if (waitingDialog != null) {
                waitingDialog.dismissAllowingStateLoss();
                waitingDialog = null;
                countDialog = 0;
            }
            // Clamps a negative count, such as one left by the finishing-activity branch below,
            // back to 0.
            countDialog = Math.max(countDialog, 0);
        } else {
            countDialog--;
        }
    }

    /**
     * Every String-path helper resolves through here. The path is appended verbatim to the fixed
     * base, so it needs a leading slash to form a new segment, as in
     * "/conductores/calificacionesMalas/5".
     */
    public Uri getServerUri(String path) {
        return Uri.parse("https://api.service.example:28080/app/rest" + path);
    }

    public void showError(String error) {
        showError(error, 0, null);
    }

    /**
     * The dialog has only an OK button and cannot be dismissed by back or an outside touch. A
     * listener must be a Fragment, because it is cast to become the dialog's target, so the button
     * result returns to it with requestCode.
     */
    public void showError(String error, int requestCode, ISimpleDialogListener listener) {
        SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                .setMessage(error)
                .setTitle(R.string.error_title)
                .setPositiveButtonText(android.R.string.ok)
                .setCancelable(false)
                .setCancelableOnTouchOutside(false);
        if (listener != null) {
            builder.setTargetFragment((Fragment) listener, requestCode);
        }
        builder.show();
    }
}
