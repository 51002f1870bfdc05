/*
 * Holds one taxi trip (pickup and drop-off coordinates and address parts, a status and an optional
 * Taxi) and moves it between memory, SharedPreferences and JSON updates. save writes every field
 * under keys prefixed "Trip." and "Taxi." plus a "Trip" flag, and load rebuilds an instance from
 * those same keys, so the two must change together. update applies a server JSON object to id,
 * status and taxi and reports whether the status changed. Coordinates pass through
 * SharedPreferences as floats, so a save followed by a load keeps only float precision.
 */
package ar.com.zalmeza.tangotaxips.model.old;

import android.content.SharedPreferences;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Trip implements Serializable {

    private String id;
    private double srcLat;
    private double srcLng;
    private String srcStreet;
    private String srcNumber;
    private String srcReference;

    private double dstLat;
    private double dstLng;
    private String dstStreet;
    private String dstNumber;

    private String status;

    private Taxi taxi;

    /**
     * Writes all fields in one editor and commits them synchronously with commit, so the values
     * are on disk when the method returns. Null strings are passed straight to putString. Each
     * double is narrowed to float because SharedPreferences has no double type; for example a
     * latitude of -34.6037232 is read back as the nearest float, about -34.60372.
     */
    public void save(SharedPreferences pref) {
        SharedPreferences.Editor editor = pref.edit()
                .putBoolean("Trip", true)
                .putString("Trip.id", id)
                .putFloat("Trip.srcLat", (float) srcLat)
                .putFloat("Trip.srcLng", (float) srcLng)
                .putString("Trip.srcStreet", srcStreet)
                .putString("Trip.srcNumber", srcNumber)
                .putString("Trip.srcReference", srcReference)
                .putFloat("Trip.dstLat", (float) dstLat)
                .putFloat("Trip.dstLng", (float) dstLng)
                .putString("Trip.dstStreet", dstStreet)
                .putString("Trip.dstNumber", dstNumber)
                .putString("Trip.status", status);
        // Taxi keys are written only when a taxi is set. With no taxi, keys from an earlier save
        // are removed.
        if (taxi != null) {
            editor.putString("Taxi.driver", taxi.getDriver())
                    .putString("Taxi.carId", taxi.getCar())
                    .putFloat("Taxi.lat", (float) taxi.getLatitude())
                    .putFloat("Taxi.lng", (float) taxi.getLongitude());
        } else {
            editor.remove("Taxi.driver").remove("Taxi.carId").remove("Taxi.lat").remove("Taxi.lng");
        }

        editor.commit();
    }

    /**
     * Returns null unless the "Trip" flag is present and true, so a missing flag and a flag saved
     * as false both mean no stored trip. Any key missing from an older save falls back to null for
     * strings and 0 for coordinates rather than failing.
     */
    public static Trip load(SharedPreferences pref) {
        if (!pref.contains("Trip") || !pref.getBoolean("Trip", false))
            return null;

        Trip trip = new Trip();
        trip.id = pref.getString("Trip.id", null);
        trip.srcLat = pref.getFloat("Trip.srcLat", 0);
        trip.srcLng = pref.getFloat("Trip.srcLng", 0);
        trip.srcStreet = pref.getString("Trip.srcStreet", null);
        trip.srcNumber = pref.getString("Trip.srcNumber", null);
        trip.srcReference = pref.getString("Trip.srcReference", null);
        trip.dstLat = pref.getFloat("Trip.dstLat", 0);
        trip.dstLng = pref.getFloat("Trip.dstLng", 0);
        trip.dstStreet = pref.getString("Trip.dstStreet", null);
        trip.dstNumber = pref.getString("Trip.dstNumber", null);
        trip.status = pref.getString("Trip.status", null);

        // The carId key alone decides whether a taxi is restored; save removes it with no taxi.
        if (pref.contains("Taxi.carId")) {
            Taxi taxi = new Taxi();
            taxi.setDriver(pref.getString("Taxi.driver", null));
            taxi.setCar(pref.getString("Taxi.carId", null));
            taxi.setLatitude(pref.getFloat("Taxi.lat", 0));
            taxi.setLongitude(pref.getFloat("Taxi.lng", 0));
            trip.taxi = taxi;
        }

        return trip;
    }

    /**
     * Takes the id from "id", or from "tripStatusId" when "id" is absent, and leaves it unchanged
     * when neither is present. Returns true only when the status differs from the previous one,
     * including a change to or from null: with status "A", an object whose status is "A" returns
     * false, and one without a status returns true and clears the status.
     */
    public boolean update(JSONObject obj) throws JSONException {
        if (obj.has("id"))
            this.id = obj.getString("id");
        else if (obj.has("tripStatusId"))
            this.id = obj.getString("tripStatusId");

        boolean changes;
        if (obj.has("status")) {
            changes = (this.status == null || !this.status.equals(obj.getString("status")));
            this.status = obj.getString("status");
        } else {
            changes = (this.status != null);
            this.status = null;
        }

        // The taxi is rebuilt from the same object on each call and dropped whenever "taxiId" is
        // absent, so a taxi seen before is not kept across an update that omits it.
        if (obj.has("taxiId")) {
            this.taxi = new Taxi(obj);
        } else {
            this.taxi = null;
        }

        return changes;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getSrcLat() {
        return srcLat;
    }

    public void setSrcLat(double srcLat) {
        this.srcLat = srcLat;
    }

    public double getSrcLng() {
        return srcLng;
    }

    public void setSrcLng(double srcLng) {
        this.srcLng = srcLng;
    }

    public String getSrcStreet() {
        return srcStreet;
    }

    public void setSrcStreet(String srcStreet) {
        this.srcStreet = srcStreet;
    }

    public String getSrcNumber() {
        return srcNumber;
    }

    public void setSrcNumber(String srcNumber) {
        this.srcNumber = srcNumber;
    }

    public String getSrcReference() {
        return srcReference;
    }

    public void setSrcReference(String srcReference) {
        this.srcReference = srcReference;
    }

    public double getDstLat() {
        return dstLat;
    }

    public void setDstLat(double dstLat) {
        this.dstLat = dstLat;
    }

    public double getDstLng() {
        return dstLng;
    }

    public void setDstLng(double dstLng) {
        this.dstLng = dstLng;
    }

    public String getDstStreet() {
        return dstStreet;
    }

    public void setDstStreet(String dstStreet) {
        this.dstStreet = dstStreet;
    }

    public String getDstNumber() {
        return dstNumber;
    }

    public void setDstNumber(String dstNumber) {
        this.dstNumber = dstNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Taxi getTaxi() {
        return taxi;
    }

    public void setTaxi(Taxi taxi) {
        this.taxi = taxi;
    }
}
