/*
 * Wraps one PasajeroStatus that is fixed at construction, because there is no setter.
 */
package ar.com.zalmeza.tangotaxips.events;

import ar.com.zalmeza.tangotaxips.model.PasajeroStatus;

public class PasajeroStatusEvent {

    private PasajeroStatus status;

    public PasajeroStatusEvent(PasajeroStatus status) {
        this.status = status;
    }

    public PasajeroStatus getStatus() {
        return status;
    }
}
