/*
 * Groups a list of nearby taxi entries with a count of taxis out of range and a category.
 */
package ar.com.zalmeza.tangotaxips.model;

import java.util.ArrayList;
import java.util.List;

public class TaxisCercanosYFueraRangoDto {

    /**
     * Starts as an empty list, so the getter returns non-null unless null is passed to the setter.
     * The getter returns the live list, so changes a caller makes to it change this object.
     */
    private List<TaxiCercanoDto> taxisCercanos = new ArrayList<>();
    private int cantidadTaxisFueraRango;
    /**
     * Has a getter but no setter in this class, so it stays null after construction.
     */
    private TipoTaxi tipoTaxi;

    public List<TaxiCercanoDto> getTaxisCercanos() {
        return taxisCercanos;
    }

    public void setTaxisCercanos(List<TaxiCercanoDto> taxisCercanos) {
        this.taxisCercanos = taxisCercanos;
    }

    public int getCantidadTaxisFueraRango() {
        return cantidadTaxisFueraRango;
    }

    public void setCantidadTaxisFueraRango(int cantidadTaxisFueraRango) {
        this.cantidadTaxisFueraRango = cantidadTaxisFueraRango;
    }

    public TipoTaxi getTipoTaxi() {
        return tipoTaxi;
    }
}
