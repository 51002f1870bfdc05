/*
 * Mutable holder for a maximum percentage, a count of remaining cancellations, a minimum trip
 * count, cancelled and total counts, and a warning flag with its text. It computes nothing from
 * these values, so a caller that wants them consistent with each other, for instance cancelados
 * not above totales, must keep them so itself. Number fields start at zero and the flag at false
 * until set.
 */
package ar.com.zalmeza.tangotaxips.model;

public class BloqueoInfo {
    private double porcentajeMaximo;
    private int cancelacionesRestantes;
    private int viajesMinimo;
    private int cancelados;
    private int totales;
    private boolean advertencia;
    /**
     * The text is independent of the advertencia flag: setting either one leaves the other as it
     * was, so the text can still be null while the flag is true.
     */
    private String advertenciaText;

    public double getPorcentajeMaximo() {
        return porcentajeMaximo;
    }

    public void setPorcentajeMaximo(double porcentajeMaximo) {
        this.porcentajeMaximo = porcentajeMaximo;
    }

    public int getCancelacionesRestantes() {
        return cancelacionesRestantes;
    }

    public void setCancelacionesRestantes(int cancelacionesRestantes) {
        this.cancelacionesRestantes = cancelacionesRestantes;
    }

    public int getCancelados() {
        return cancelados;
    }

    public void setCancelados(int cancelados) {
        this.cancelados = cancelados;
    }

    public boolean isAdvertencia() {
        return advertencia;
    }

    public void setAdvertencia(boolean advertencia) {
        this.advertencia = advertencia;
    }

    public String getAdvertenciaText() {
        return advertenciaText;
    }

    public void setAdvertenciaText(String advertenciaText) {
        this.advertenciaText = advertenciaText;
    }

    public int getViajesMinimo() {
        return viajesMinimo;
    }

    public void setViajesMinimo(int viajesMinimo) {
        this.viajesMinimo = viajesMinimo;
    }

    public int getTotales() {
        return totales;
    }

    public void setTotales(int totales) {
        this.totales = totales;
    }
}
