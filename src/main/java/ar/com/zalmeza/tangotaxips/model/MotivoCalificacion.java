package ar.com.zalmeza.tangotaxips.model;

/**
 * A reason for a bad rating. Its text is its name, as a spinner shows it.
 */
public class MotivoCalificacion {

    /**
     * Has no getter: it goes back to the server inside a rating that names this reason.
     */
    private Long id;
    private String nombre;
    /**
     * When true, a rating with this reason also needs a written description.
     */
    private boolean requiereDescripcion;

    public String getNombre() {
        return nombre;
    }

    public boolean isRequiereDescripcion() {
        return requiereDescripcion;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
