/*
 * Three values. TaxiCercanoDto includes it in equals and hashCode.
 */
package ar.com.zalmeza.tangotaxips.model;

public enum TipoTaxi {
    CERCANO,
    FAVORITO,
    INTERESADO
}
