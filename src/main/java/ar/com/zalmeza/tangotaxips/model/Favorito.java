package ar.com.zalmeza.tangotaxips.model;

import java.util.Date;

/**
 * A driver kept as the passenger's favourite, with the name to show and a recommendation. A new
 * one has no id until the server stores it.
 */
public class Favorito {

    /**
     * Boxed so that a favourite not yet stored holds null here.
     */
    private Long id;
    private Conductor conductor;
    private String nombre;
    private String comentario;
    private Date fecha;

    public Long getId() {
        return id;
    }

    public Conductor getConductor() {
        return conductor;
    }

    /**
     * Every field but id has a setter, so a new favourite can be built here before the server
     * stores it.
     */
    public void setConductor(Conductor conductor) {
        this.conductor = conductor;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getComentario() {
        return comentario;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }
}
