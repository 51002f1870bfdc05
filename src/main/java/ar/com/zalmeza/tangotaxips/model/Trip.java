/*
 * All fields but taxi are read-only here, so their values come only from deserialization. setTaxi
 * lets the app attach a chosen taxi locally.
 */
package ar.com.zalmeza.tangotaxips.model;

import java.util.Date;

/**
 * A trip as the server sends it. calificacionTrip, cancelacionTrip and favorito are null when the
 * trip has none; taxi is null until one is chosen.
 */
public class Trip {

    /**
     * Boxed, so a trip without an id yields null rather than 0.
     */
    private Long id;
    /**
     * WaitingConfirmationActivity reads this to decide which screen follows.
     */
    private EstadoTrip estado;
    private Taxi taxi;
    private String startStreet;
    private String startNumber;
    private String startDescription;
    /**
     * Primitive doubles, so a missing coordinate reads as 0.0, not null, unlike Taxi's position.
     */
    private double startLatitude;
    private double startLongitude;
    private String endStreet;
    private String endNumber;
    private String endDescription;
    private double endLatitude;
    private double endLongitude;
    /**
     * tripStart and tripFinish are Date references and are null when the server leaves them out.
     */
    private Date tripStart;
    private Date tripFinish;
    private Calificacion calificacionTrip;
    private Cancelacion cancelacionTrip;
    private Favorito favorito;
    private boolean destacarNuevo;
    /**
     * A primitive int, so a count the server leaves out reads as 0.
     */
    private int mensajesNoLeidos;

    public Long getId() {
        return id;
    }

    public EstadoTrip getEstado() {
        return estado;
    }

    public Taxi getTaxi() {
        return taxi;
    }

    public void setTaxi(Taxi taxi) {
        this.taxi = taxi;
    }

    public String getStartStreet() {
        return startStreet;
    }

    public String getStartNumber() {
        return startNumber;
    }

    public String getStartDescription() {
        return startDescription;
    }

    public double getStartLatitude() {
        return startLatitude;
    }

    public double getStartLongitude() {
        return startLongitude;
    }

    public String getEndStreet() {
        return endStreet;
    }

    public String getEndNumber() {
        return endNumber;
    }

    public String getEndDescription() {
        return endDescription;
    }

    public double getEndLatitude() {
        return endLatitude;
    }

    public double getEndLongitude() {
        return endLongitude;
    }

    public Date getTripStart() {
        return tripStart;
    }

    public Date getTripFinish() {
        return tripFinish;
    }

    public Calificacion getCalificacionTrip() {
        return calificacionTrip;
    }

    public Cancelacion getCancelacionTrip() {
        return cancelacionTrip;
    }

    public Favorito getFavorito() {
        return favorito;
    }

    public boolean isDestacarNuevo() {
        return destacarNuevo;
    }

    public int getMensajesNoLeidos() {
        return mensajesNoLeidos;
    }
}
