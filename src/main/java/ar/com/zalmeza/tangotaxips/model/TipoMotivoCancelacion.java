/*
 * Two values, TAXISTA and PASAJERO, with no attached behaviour.
 */
package ar.com.zalmeza.tangotaxips.model;

public enum TipoMotivoCancelacion {
    TAXISTA,
    PASAJERO
}
