package ar.com.zalmeza.tangotaxips.model;

import java.util.Date;

/**
 * The passenger. fechaHabilitado is null or the date a suspension ends, with its reason in
 * razonDeshabilitacion.
 */
public class Pasajero {

    /**
     * Separate from usuario.getId(), which is the chat sender id.
     */
    private long id;
    private Usuario usuario;
    private double reputacion;
    /**
     * A date still in the future means the passenger is suspended.
     */
    private Date fechaHabilitado;
    private String razonDeshabilitacion;

    public long getId() {
        return id;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public double getReputacion() {
        return reputacion;
    }

    public Date getFechaHabilitado() {
        return fechaHabilitado;
    }

    public String getRazonDeshabilitacion() {
        return razonDeshabilitacion;
    }
}
