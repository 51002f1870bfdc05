/*
 * Parses the trip id string into a Long; non-numeric or null input throws NumberFormatException.
 */
package ar.com.zalmeza.tangotaxips.events;

public class ViajeEnEsperaExpiradoEvent {

    public Long idViajeExpirado;

    public ViajeEnEsperaExpiradoEvent(String idViaje) {
        idViajeExpirado = Long.parseLong(idViaje);
    }

}
