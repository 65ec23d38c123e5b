// Stand-in for JSR-179 (Location API) Coordinates: only the members the MIDlet calls.
package javax.microedition.location;

public class Coordinates {
    private final double latitude, longitude;

    /**
     * No range check here; JSR-179 throws IllegalArgumentException for out-of-range coordinates.
     */
    Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
