/*
 * Mutable record of one cancellation: a reason, a free-text description, a date, and a flag
 * telling whether it counts against the passenger's reputation.
 */
package ar.com.zalmeza.tangotaxips.model;

import java.util.Date;

public class Cancelacion {

    private MotivoCancelacion motivoCancelacion;
    private String descripcion;
    /**
     * A primitive boolean, so an instance whose setter is never called reads as not affecting the
     * passenger's reputation.
     */
    private boolean afectaReputacionPasajero;
    private Date fecha;

    public MotivoCancelacion getMotivoCancelacion() {
        return motivoCancelacion;
    }

    public void setMotivoCancelacion(MotivoCancelacion motivoCancelacion) {
        this.motivoCancelacion = motivoCancelacion;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public boolean isAfectaReputacionPasajero() {
        return afectaReputacionPasajero;
    }

    public void setAfectaReputacionPasajero(boolean afectaReputacionPasajero) {
        this.afectaReputacionPasajero = afectaReputacionPasajero;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }
}
