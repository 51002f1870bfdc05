/*
 * One taxi entry in a nearby-taxi result, with its distance, reputation and trip, rating,
 * favourite and rejection counts, plus a waiting window, an interested-taxi id and a TipoTaxi
 * category. Instances sort by distance, while equality and hashing use the taxi together with its
 * category. The same taxi can therefore appear once per category in a set, yet those entries sort
 * as ties whenever their distances match.
 */
package ar.com.zalmeza.tangotaxips.model;

import java.util.Date;

public class TaxiCercanoDto implements Comparable<TaxiCercanoDto> {
    private Taxi taxi;
    private double distancia;
    private double reputacion;
    private int cantidadViajes;
    private int malasCalificaciones;
    private int cantidadCalificaciones;
    private int cantidadFavoritos;
    /**
     * inicioEspera, finEspera and idTaxiInteresado have getters but no setters in this class, so
     * they stay null after the constructor and setters alone.
     */
    private Date inicioEspera;
    private Date finEspera;
    private Long idTaxiInteresado;
    private TipoTaxi tipoTaxi;
    private int cantidadRechazados;


    public Taxi getTaxi() {
        return taxi;
    }

    public void setTaxi(Taxi taxi) {
        this.taxi = taxi;
    }

    public double getDistancia() {
        return distancia;
    }

    public void setDistancia(double distancia) {
        this.distancia = distancia;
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

    public Date getInicioEspera() {
        return inicioEspera;
    }

    public Date getFinEspera() {
        return finEspera;
    }

    public Long getIdTaxiInteresado() {
        return idTaxiInteresado;
    }

    public TipoTaxi getTipoTaxi() {
        return tipoTaxi;
    }

    public void setTipoTaxi(TipoTaxi tipoTaxi) {
        this.tipoTaxi = tipoTaxi;
    }

    public int getCantidadRechazados() {
        return cantidadRechazados;
    }

    public void setCantidadRechazados(int cantidadRechazados) {
        this.cantidadRechazados = cantidadRechazados;
    }

    /**
     * Sorts by ascending distance. For example, 120.5 against 300.0 returns -1. Equal distances
     * return 0 even for different taxis, so a TreeSet would keep only one of them. A NaN distance
     * fails both comparisons and also returns 0.
     */
    @Override
    public int compareTo(TaxiCercanoDto t){
        if(this.getDistancia() > t.getDistancia()){
            return 1;
        }else if(this.getDistancia() <t.getDistancia()){
            return -1;
        }else{
            return 0;
        }
    }

    /**
     * Two entries are equal when they hold equal Taxi objects and the same category, whatever
     * their distance or counts. taxi must be non-null on this side, or taxi.equals throws
     * NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TaxiCercanoDto that = (TaxiCercanoDto) o;

        if (!taxi.equals(that.taxi)) return false;
        return tipoTaxi == that.tipoTaxi;

    }

    /**
     * Built from the same two fields as equals, with the usual 31 multiplier, so equal entries
     * hash alike. Both taxi and tipoTaxi must be set before the object is hashed, because either
     * being null throws NullPointerException.
     */
    @Override
    public int hashCode() {
        int result = taxi.hashCode();
        result = 31 * result + tipoTaxi.hashCode();
        return result;
    }
}
