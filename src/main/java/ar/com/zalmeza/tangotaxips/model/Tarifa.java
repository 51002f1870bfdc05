/*
 * Serializable fare parameters: a value per distance, a flag-fall value and a distance in metres.
 * They are filled either through setters or from a JSON object. No fare is calculated here.
 */
package ar.com.zalmeza.tangotaxips.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Tarifa implements Serializable {

    private double valorDistancia;
    private double valorBandera;
    private int distanciaMetros;

    public Tarifa() { }

    /**
     * All three keys are required: getDouble and getInt throw JSONException when a key is missing
     * or its value cannot be coerced, and the object is then never returned.
     */
    public Tarifa(JSONObject json) throws JSONException {
        valorDistancia = json.getDouble("valorDistancia");
        valorBandera = json.getDouble("valorBandera");
        distanciaMetros = json.getInt("distanciaMetros");
    }

    public double getValorDistancia() {
        return valorDistancia;
    }

    public void setValorDistancia(double valor) {
        valorDistancia = valor;
    }

    public double getValorBandera() {
        return valorBandera;
    }

    public void setValorBandera(double valor) {
        valorBandera = valor;
    }

    public int getDistanciaMetros() {
        return distanciaMetros;
    }

    public void setDistanciaMetros(int distanciaMetros) {
        this.distanciaMetros = distanciaMetros;
    }
}
