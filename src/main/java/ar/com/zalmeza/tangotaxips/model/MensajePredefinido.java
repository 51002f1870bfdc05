/*
 * A read-only pair of a boxed id, which may be null, and the reply text.
 */
package ar.com.zalmeza.tangotaxips.model;

/**
 * A ready-made chat reply.
 */
public class MensajePredefinido {

    private Long id;
    private String texto;

    public Long getId() {
        return id;
    }

    public String getTexto() {
        return texto;
    }
}
