package ar.com.zalmeza.tangotaxips.model.old;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The taxi of an old-style trip: the driver's name, the car (its taxi id) and its last position.
 */
public class Taxi implements Serializable {

    private String driver;
    private String car;
    private double latitude;
    private double longitude;

    public Taxi() { }

    /**
     * Reads a trip status update: "taxiId" is required and gives the car; "driver", "latitude" and
     * "longitude" are optional, giving null and 0 when missing.
     */
    public Taxi(JSONObject json) throws JSONException {
        // getString throws JSONException when "taxiId" is absent, so an update without it fails
        // the whole constructor.
        car = json.getString("taxiId");
        // A null default keeps a missing driver apart from an empty name.
        driver = json.optString("driver", null);
        // A missing coordinate reads as 0, the same as a real 0.
        latitude = json.optDouble("latitude", 0);
        longitude = json.optDouble("longitude", 0);
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getCar() {
        return car;
    }

    public void setCar(String car) {
        this.car = car;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
