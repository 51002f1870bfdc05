/*
 * Trip states, each with a display text from getTexto. TERMINADO's text is "FINISHED", not a
 * spelled-out form of its name.
 */
package ar.com.zalmeza.tangotaxips.model;

public enum EstadoTrip {
    INICIAL("Inicial"),
    ELIGIENDO_TAXI("Eligiendo taxi"),
    TAXI_SELECCIONADO("Taxi seleccionado"),
    TAXI_CONFIRMADO("Taxi confirmado"),
    TAXI_EN_ORIGEN("Taxi en origen"),
    TAXI_CON_PASAJERO("Taxi con pasajero"),
    CANCELADO("Cancelado"),
    TERMINADO("FINISHED");

    private final String texto;

    EstadoTrip(String texto) {
        this.texto = texto;
    }

    public String getTexto() {
        return texto;
    }
}
