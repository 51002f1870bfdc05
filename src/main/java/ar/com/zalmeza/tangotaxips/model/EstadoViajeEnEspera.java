/*
 * Four states held in ViajeEnEspera's estado field, with no attached text.
 */
package ar.com.zalmeza.tangotaxips.model;

public enum EstadoViajeEnEspera {
    EN_ESPERA,
    TOMADO,
    FINALIZADO,
    EXPIRADO
}
