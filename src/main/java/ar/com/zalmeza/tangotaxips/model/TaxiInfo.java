/*
 * Mutable detail record for one driver and vehicle: names, three image strings, a domain, a model,
 * a licence number, a reputation, trip, rating, favourite and rejection counts, recommendation and
 * favourite flags, a favourite id and a date. Its counters have the same names and types as those
 * in TaxiCercanoDto, but nothing here copies values between the two classes. It holds no logic, so
 * every value reads back exactly as it was set, and nothing is validated.
 */
package ar.com.zalmeza.tangotaxips.model;

import java.util.Date;

public class TaxiInfo {

    private String nombre;
    private String apellido;
    /**
     * imagen, imagen1 and imagen2 are three separate strings set one by one, and each stays null
     * until its setter is called.
     */
    private String imagen;
    private String dominio;
    private String modelo;
    private String numeroLicencia;
    private String imagen1;
    private String imagen2;
    /**
     * A plain double with no range enforced here. It is independent of the counts below and is not
     * computed from them.
     */
    private double reputacion;
    private int cantidadViajes;
    private int malasCalificaciones;
    private int cantidadCalificaciones;
    private int cantidadFavoritos;
    private boolean recomendaciones;
    /**
     * The flag and idFavorito are set separately and nothing keeps them in step, so the flag can
     * be true while idFavorito still holds its default of 0.
     */
    private boolean favoritoDelPasajero;
    private long idFavorito;
    private int cantidadRechazados;
    /**
     * Null until set, because this class has no default date.
     */
    private Date altaConductor;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getApellido() {
        return apellido;
    }

    public void setApellido(String apellido) {
        this.apellido = apellido;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public String getDominio() {
        return dominio;
    }

    public void setDominio(String dominio) {
        this.dominio = dominio;
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public String getNumeroLicencia() {
        return numeroLicencia;
    }

    public void setNumeroLicencia(String numeroLicencia) {
        this.numeroLicencia = numeroLicencia;
    }

    public String getImagen1() {
        return imagen1;
    }

    public void setImagen1(String imagen1) {
        this.imagen1 = imagen1;
    }

    public String getImagen2() {
        return imagen2;
    }

    public void setImagen2(String imagen2) {
        this.imagen2 = imagen2;
    }

    public double getReputacion() {
        return reputacion;
    }

    public void setReputacion(double reputacion) {
        this.reputacion = reputacion;
    }

    public int getCantidadViajes() {
        return cantidadViajes;
    }

    public void setCantidadViajes(int cantidadViajes) {
        this.cantidadViajes = cantidadViajes;
    }

    public int getMalasCalificaciones() {
        return malasCalificaciones;
    }

    public void setMalasCalificaciones(int malasCalificaciones) {
        this.malasCalificaciones = malasCalificaciones;
    }

    public int getCantidadCalificaciones() {
        return cantidadCalificaciones;
    }

    public void setCantidadCalificaciones(int cantidadCalificaciones) {
        this.cantidadCalificaciones = cantidadCalificaciones;
    }

    public int getCantidadFavoritos() {
        return cantidadFavoritos;
    }

    public void setCantidadFavoritos(int cantidadFavoritos) {
        this.cantidadFavoritos = cantidadFavoritos;
    }

    public boolean isRecomendaciones() {
        return recomendaciones;
    }

    public void setRecomendaciones(boolean recomendaciones) {
        this.recomendaciones = recomendaciones;
    }

    public boolean isFavoritoDelPasajero() {
        return favoritoDelPasajero;
    }

    /**
     * The parameter is named favorito, but it sets favoritoDelPasajero, the field read by
     * isFavoritoDelPasajero.
     */
    public void setFavoritoDelPasajero(boolean favorito) {
        this.favoritoDelPasajero = favorito;
    }

    public long getIdFavorito() {
        return idFavorito;
    }

    public void setIdFavorito(long idFavorito) {
        this.idFavorito = idFavorito;
    }

    public int getCantidadRechazados() {
        return cantidadRechazados;
    }

    public void setCantidadRechazados(int cantidadRechazados) {
        this.cantidadRechazados = cantidadRechazados;
    }

    public Date getAltaConductor() {
        return altaConductor;
    }

    public void setAltaConductor(Date altaConductor) {
        this.altaConductor = altaConductor;
    }
}
