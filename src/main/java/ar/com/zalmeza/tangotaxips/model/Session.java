/*
 * Lazily created process-wide session holding the current trip, the username and auth token, a GCM
 * token, a messaging id, the user id, and a disablement reason with a date. Callers reach it
 * through instance(), read and change its fields through the accessors, and call save to persist
 * everything to SharedPreferences. isBloqueado derives the blocked state from the date, comparing
 * it with the current time on each call. Username and authToken start as empty strings, while the
 * other reference fields start as null.
 */
package ar.com.zalmeza.tangotaxips.model;

import android.content.SharedPreferences;

import java.util.Date;

public class Session {

    private static Session instance;

    private Trip currentTrip;
    private String username = "";
    private String authToken = "";
    private String gcmToken;
    private long messagingId;
    private long userId;
    private String razonDeshabilitacion;
    private Date fechaHabilitado;

    /**
     * The method is synchronized on the class, so two threads calling it for the first time at
     * once still get the same single instance.
     */
    public static synchronized Session instance() {
        if (instance == null) {
            instance = new Session();
        }

        return instance;
    }

    /**
     * Writes every field except currentTrip under fixed string keys. commit writes synchronously
     * and blocks the calling thread, and its boolean result is discarded. A null fechaHabilitado
     * is stored as 0, so any code reading it back has to treat 0 as no date.
     */
    public synchronized void save(SharedPreferences prefs) {
        prefs.edit()
                .putString("ar.com.zalmeza.tangotaxi.AUTH_TOKEN_KEY", authToken)
                .putString("ar.com.zalmeza.tangotaxi.USERNAME_KEY", username)
                .putLong("ar.com.zalmeza.tangotaxi.USER_ID_KEY", userId)
                .putString("ar.com.zalmeza.tangotaxi.GCM_TOKEN_KEY", gcmToken)
                .putLong("ar.com.zalmeza.tangotaxi.MESSAGING_ID_KEY", messagingId)
                .putLong("ar.com.zalmeza.tangotaxi.FECHA_HABILITADO_KEY", fechaHabilitado != null ? fechaHabilitado.getTime() : 0)
                .putString("ar.com.zalmeza.tangotaxi.RAZON_DESHABILITACION_KEY", razonDeshabilitacion)
                .commit();
    }

    public synchronized Trip getCurrentTrip() {
        return currentTrip;
    }

    public synchronized void setCurrentTrip(Trip currentTrip) {
        this.currentTrip = currentTrip;
    }

    public synchronized long getUserId() {
        return userId;
    }

    public synchronized void setUserId(long userId) {
        this.userId = userId;
    }

    public synchronized String getAuthToken() {
        return authToken;
    }

    public synchronized void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public synchronized String getUsername() {
        return username;
    }

    public synchronized void setUsername(String username) {
        this.username = username;
    }

    public synchronized String getGcmToken() {
        return gcmToken;
    }

    public synchronized void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
    }

    public synchronized void setMessagingId(long messagingId) {
        this.messagingId = messagingId;
    }

    public synchronized long getMessagingId() {
        return messagingId;
    }

    public String getRazonDeshabilitacion() {
        return razonDeshabilitacion;
    }

    public void setRazonDeshabilitacion(String razonDeshabilitacion) {
        this.razonDeshabilitacion = razonDeshabilitacion;
    }

    public Date getFechaHabilitado() {
        return fechaHabilitado;
    }

    public void setFechaHabilitado(Date fechaHabilitado) {
        this.fechaHabilitado = fechaHabilitado;
    }

    /**
     * Reads the date through the singleton, not through this instance. It returns true only when a
     * date is set and lies strictly in the future, so a null date or one already past means not
     * blocked.
     */
    public boolean isBloqueado() {
        return Session.instance().getFechaHabilitado() != null && Session.instance().getFechaHabilitado().after(new Date());
    }

}
