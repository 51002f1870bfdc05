package ar.com.zalmeza.tangotaxips.model;

import java.util.Date;

/**
 * A chat message of a trip. leido is the time it was read, null while unread.
 */
public class Mensaje {

    private Long id;
    /**
     * Compare with Usuario.getId() to tell the user's own messages from others.
     */
    private long idEmisor;
    private String texto;
    private Date fecha;
    private Date leido;

    public Long getId() {
        return id;
    }

    public long getIdEmisor() {
        return idEmisor;
    }

    public String getTexto() {
        return texto;
    }

    public Date getFecha() {
        return fecha;
    }

    public Date getLeido() {
        return leido;
    }

    /**
     * The only setter, because marking as read is the one change made here.
     */
    public void setLeido(Date leido) {
        this.leido = leido;
    }
}
