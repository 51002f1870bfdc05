package ar.com.zalmeza.tangotaxips.model;

/**
 * A reason for a cancellation; tipo tells who cancelled.
 */
public class MotivoCancelacion {

    /**
     * The text shown for the reason.
     */
    private String nombre;
    private TipoMotivoCancelacion tipo;

    public String getNombre() {
        return nombre;
    }

    public TipoMotivoCancelacion getTipo() {
        return tipo;
    }
}
