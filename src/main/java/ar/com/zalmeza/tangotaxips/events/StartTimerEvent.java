/*
 * Wraps one ViajeEnEspera in a public field that any holder may reassign.
 */
package ar.com.zalmeza.tangotaxips.events;

import ar.com.zalmeza.tangotaxips.model.ViajeEnEspera;

public class StartTimerEvent {

    public ViajeEnEspera viajeEnEspera;

    public StartTimerEvent(ViajeEnEspera viajeEnEspera) {
        this.viajeEnEspera = viajeEnEspera;
    }
}
