/*
 * Holds one integer rating with a reason, a free-text description and a date, and maps the rating
 * onto a zero-based index.
 */
package ar.com.zalmeza.tangotaxips.model;

import java.util.Date;

public class Calificacion {
    private int calificacion;
    private MotivoCalificacion motivo;
    private String descripcionMotivoCalificacion;
    private Date fecha;

    /**
     * Positive ratings are shifted down by one and the rest are offset by three, so −3→0, −1→2,
     * 1→3 and 3→5, which puts −1 and 1 on neighbouring indices. Zero also gives 3. Nothing bounds
     * the result, so a rating below −3 yields a negative index.
     */
    public int calcularIndice() {
        return (calificacion > 0 ? 3 + calificacion - 1 : 3 + calificacion);
    }

    public int getCalificacion() {
        return calificacion;
    }

    public void setCalificacion(int calificacion) {
        this.calificacion = calificacion;
    }

    public MotivoCalificacion getMotivo() {
        return motivo;
    }

    public void setMotivo(MotivoCalificacion motivo) {
        this.motivo = motivo;
    }

    public String getDescripcionMotivoCalificacion() {
        return descripcionMotivoCalificacion;
    }

    public void setDescripcionMotivoCalificacion(String descripcionMotivoCalificacion) {
        this.descripcionMotivoCalificacion = descripcionMotivoCalificacion;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }
}
