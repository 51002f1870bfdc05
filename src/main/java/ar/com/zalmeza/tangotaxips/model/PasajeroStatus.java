/*
 * Holds one boxed count, nuevosTrips, which is null rather than zero until set.
 */
package ar.com.zalmeza.tangotaxips.model;

public class PasajeroStatus {
    private Integer nuevosTrips;

    public Integer getNuevosTrips() {
        return nuevosTrips;
    }

    public void setNuevosTrips(Integer nuevosTrips) {
        this.nuevosTrips = nuevosTrips;
    }
}
