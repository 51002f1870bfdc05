/*
 * Collects a new trip request through setters only. With no getters, its fields are read only by
 * something that serializes the object field by field. Any field left unset goes out with its Java
 * default: null for the strings and 0 for the numbers.
 */
package ar.com.zalmeza.tangotaxips.model;

/**
 * The body of a new trip request. The start and end fields are named as in Trip; userLatitude and
 * userLongitude are where the passenger is.
 */
public class TripRequestDto {

    private String startStreet;
    private String startNumber;
    /**
     * All coordinates are primitives, so one never set goes out as 0.0, which cannot be told apart
     * from a real coordinate of 0.0.
     */
    private double startLatitude;
    private double startLongitude;
    private String startDescription;
    private String endStreet;
    private String endNumber;
    private double endLatitude;
    private double endLongitude;
    private String endDescription;
    /**
     * The passenger's id, which is 0 unless it is set.
     */
    private long pasajeroId;
    /**
     * Kept apart from the start point, which can be a chosen address rather than where the
     * passenger stands.
     */
    private double userLatitude;
    private double userLongitude;

    public void setStartStreet(String startStreet) {
        this.startStreet = startStreet;
    }

    public void setStartNumber(String startNumber) {
        this.startNumber = startNumber;
    }

    public void setStartLatitude(double startLatitude) {
        this.startLatitude = startLatitude;
    }

    public void setStartLongitude(double startLongitude) {
        this.startLongitude = startLongitude;
    }

    public void setStartDescription(String startDescription) {
        this.startDescription = startDescription;
    }

    public void setEndStreet(String endStreet) {
        this.endStreet = endStreet;
    }

    public void setEndNumber(String endNumber) {
        this.endNumber = endNumber;
    }

    public void setEndLatitude(double endLatitude) {
        this.endLatitude = endLatitude;
    }

    public void setEndLongitude(double endLongitude) {
        this.endLongitude = endLongitude;
    }

    public void setEndDescription(String endDescription) {
        this.endDescription = endDescription;
    }

    public void setPasajeroId(long pasajeroId) {
        this.pasajeroId = pasajeroId;
    }

    public void setUserLatitude(double userLatitude) {
        this.userLatitude = userLatitude;
    }

    public void setUserLongitude(double userLongitude) {
        this.userLongitude = userLongitude;
    }
}
