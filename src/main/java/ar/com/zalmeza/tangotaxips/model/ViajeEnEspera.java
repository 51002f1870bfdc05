/*
 * Holder with public fields and no methods. interesados is a Set, so whether two taxis count as
 * duplicates depends on Taxi's equals.
 */
package ar.com.zalmeza.tangotaxips.model;

import java.util.Date;
import java.util.Set;

public class ViajeEnEspera {

    public Long id;
    public Trip trip;
    public Date fechaCreacion;
    public Date fechaModificacion;
    public EstadoViajeEnEspera estado;
    public Set<Taxi> interesados;
    public String listaTaxisCercanos;
    public Date esperaDesde;
    public Date esperaHasta;
    public boolean notificaPasajero;
}
