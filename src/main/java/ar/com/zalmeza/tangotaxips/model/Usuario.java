package ar.com.zalmeza.tangotaxips.model;

/**
 * The account of a passenger; id is also the sender id of its chat messages.
 */
public class Usuario {

    private long id;
    private String usuario;
    /**
     * Read-only here like the other fields, with no setter.
     */
    private String authToken;

    public long getId() {
        return id;
    }

    public String getUsuario() {
        return usuario;
    }

    public String getAuthToken() {
        return authToken;
    }
}
