package ar.com.zalmeza.tangotaxips.model;

/**
 * A taxi with its driver and car. latitude and longitude are null while its position is unknown.
 * Two taxis are equal when their ids are, so the same taxi from two lists matches.
 */
public class Taxi {

    private Long id;
    private Conductor conductor;
    private Vehiculo vehiculo;
    /**
     * Boxed so an unknown position is null rather than 0,0. Check it before placing the taxi on a
     * map.
     */
    private Double latitude;
    private Double longitude;

    public Long getId() {
        return id;
    }

    public Conductor getConductor() {
        return conductor;
    }

    public Vehiculo getVehiculo() {
        return vehiculo;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so an instance of a subclass never equals a
        // plain Taxi.
        if (o == null || getClass() != o.getClass()) return false;

        Taxi that = (Taxi) o;

        // Two taxis that both lack an id are equal, and both hash to 0.
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
