package ar.com.zalmeza.tangotaxips.model;

/**
 * The fare the server computes for a trip.
 */
public class CalcularTarifaDto {

    /**
     * Read-only here, since nothing in this class sets it.
     */
    private double tarifa;

    public double getTarifa() {
        return tarifa;
    }
}
