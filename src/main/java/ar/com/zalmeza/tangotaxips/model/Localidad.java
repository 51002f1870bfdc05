package ar.com.zalmeza.tangotaxips.model;

/**
 * A locality known to the server, found by name.
 */
public class Localidad {

    /**
     * Only the id is read, and a missing one reads as 0.
     */
    private long id;

    public long getId() {
        return id;
    }
}
