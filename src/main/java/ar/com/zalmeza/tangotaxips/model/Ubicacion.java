package ar.com.zalmeza.tangotaxips.model;

import java.io.Serializable;

/**
 * A place the passenger used before; descripcion may be null or empty, direccion is its address.
 */
public class Ubicacion implements Serializable {

    /**
     * Serializable so a place can travel in an Intent or Bundle. All its fields are serializable
     * types.
     */
    private String descripcion;
    private String direccion;
    private double latitud;
    private double longitud;

    public String getDescripcion() {
        return descripcion;
    }

    public String getDireccion() {
        return direccion;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }
}
