package ar.com.zalmeza.tangotaxips.model;

/**
 * A car: numeroLicencia is the taxi licence number and dominio the number plate.
 */
public class Vehiculo {

    /**
     * No setters or constructor: nothing in this class assigns these fields.
     */
    private String numeroLicencia;
    private String dominio;
    private String modelo;

    public String getNumeroLicencia() {
        return numeroLicencia;
    }

    public String getDominio() {
        return dominio;
    }

    public String getModelo() {
        return modelo;
    }
}
