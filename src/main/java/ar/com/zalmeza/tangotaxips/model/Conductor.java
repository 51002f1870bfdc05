package ar.com.zalmeza.tangotaxips.model;

import java.util.Date;

/**
 * A driver. imagen is an absolute URL or a path relative to the server; alta is the date the
 * driver joined and may be null.
 */
public class Conductor {

    /**
     * A primitive, so a driver with no id reads as 0.
     */
    private long id;
    private String nombre;
    private String apellido;
    /**
     * Check for an absolute URL before putting the server address in front.
     */
    private String imagen;
    private Date alta;

    public long getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getApellido() {
        return apellido;
    }

    public String getImagen() {
        return imagen;
    }

    public Date getAlta() {
        return alta;
    }
}
