/*
 * Turns location provider callbacks into display values stored in static LocationStore fields:
 * latitude and longitude strings, time and date text, speed, top speed, bearing and a
 * VALID/INVALID status. locationUpdated saves the qualified coordinates first, and updateLocation
 * then reads them from that field. The position is also handed to LocationStore.saveLocation on
 * the first valid fix and then on every 30th one. Provider state changes are ignored.
 */
package unnamed;

import java.util.Date;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public final class LocationTracker implements LocationListener {

    private QualifiedCoordinates coordinates;
    private int speedKmh = 0;
    private int lastSpeed = 0;
    private int currentSpeed = 0;
    private int sampleCount = 1;
    private double latitude = 0;
    private double longitude = 0;
    private double lastLatitude = 0;
    private double lastLongitude = 0;
    private double latDelta = 0;
    private double lonDelta = 0;
    /**
     * Only ever set to true in this class, so once a move is seen, every later fix updates the
     * last position.
     */
    public static boolean moved=false;

    public LocationTracker() {
    }

    public final void locationUpdated(LocationProvider provider,Location location)
    {
        this.coordinates = location.getQualifiedCoordinates();
        updateLocation(location);
    }

    public final void providerStateChanged(LocationProvider provider,
            int newState) {
    }

    /**
     * Updates location based on new Location object.
     */
    private void updateLocation(Location location) {
        try {
            if (!location.isValid()) {
                LocationStore.fetchStatus = "INVALID";
                return;
            } else {
               
                this.latitude = this.coordinates.getLatitude();
                this.longitude = this.coordinates.getLongitude();
                LocationStore.savedLatitude = Double.toString(this.latitude);
                LocationStore.savedLongitude = Double.toString(this.longitude);
                // sampleCount runs 1 to 30 and back to 1, so valid fixes 1, 31, 61 and so on are
                // saved.
                if (sampleCount == 1) {
                    LocationStore.saveLocation(LocationStore.savedLatitude,LocationStore.savedLongitude);
                }
                this.sampleCount = (sampleCount % 30) + 1;
                // The last position starts at 0,0, so the first fix is measured against that
                // point.
                this.latDelta = this.lastLatitude - this.latitude;
                this.lonDelta = this.lastLongitude - this.longitude;
                if (latDelta < 0) {
                    this.latDelta = 0 - latDelta;
                }
                if (lonDelta < 0) {
                    this.lonDelta = 0 - lonDelta;
                }
                // A move needs a latitude change above 0.00025 degrees or a longitude change above
                // 0.0005 degrees.
                if ((latDelta > .00025) || (lonDelta > .0005)) {
                    moved = true;                    
                }
                if (moved) {
                    this.lastLatitude = this.latitude;
                    this.lastLongitude = this.longitude;                   
                }
                // Date.toString() yields "EEE MMM dd HH:mm:ss zzz yyyy"
                Date date = new Date(location.getTimestamp());
                String raw = date.toString();
                // Fixed offsets into that format: day at 8–10, month name at 4–7, hours, minutes
                // and seconds at 11–19; the year is taken as its last two characters.
                String hours = raw.substring(11, 13);
                String mins = raw.substring(14, 16);
                String secs = raw.substring(17, 19);
                String day = raw.substring(8, 10);
                String month = raw.substring(4, 7);
                String monthNumber = null;
                // A month name not listed here leaves monthNumber null.
                if (month.equals("Jan")) {
                    monthNumber = "01";
                }
                if (month.equals("Feb")) {
                    monthNumber = "02";
                }
                if (month.equals("Mar")) {
                    monthNumber = "03";
                }
                if (month.equals("Apr")) {
                    monthNumber = "04";
                }
                if (month.equals("May")) {
                    monthNumber = "05";
                }
                if (month.equals("Jun")) {
                    monthNumber = "06";
                }
                if (month.equals("Jul")) {
                    monthNumber = "07";
                }
                if (month.equals("Aug")) {
                    monthNumber = "08";
                }
                if (month.equals("Sep")) {
                    monthNumber = "09";
                }
                if (month.equals("Oct")) {
                    monthNumber = "10";
                }
                if (month.equals("Nov")) {
                    monthNumber = "11";
                }
                if (month.equals("Dec")) {
                    monthNumber = "12";
                }
                String year = raw.substring(raw.length() - 2);
                // time becomes HHmmss and date becomes ddMMyy, with no separators.
                LocationStore.time = hours + mins + secs;
                LocationStore.date = day + monthNumber + year;
                // Metres per second times 3.6 gives km/h, truncated to an int; 10 m/s gives 36.
                this.currentSpeed = (int) (location.getSpeed() * 3.6f);
                // A reading more than twice the previous one is treated as a spike: with last 20
                // and current 50, 40 < 50, so speedKmh stays as it was. lastSpeed still becomes
                // 50, so a second reading of 50 is accepted.
                if (2 * this.lastSpeed >= this.currentSpeed) {
                    this.speedKmh = this.currentSpeed;
                }
                this.lastSpeed = this.currentSpeed;
                LocationStore.speed = Integer.toString(this.speedKmh);
                LocationStore.topSpeed = (this.speedKmh>LocationStore.topSpeed ? this.speedKmh : LocationStore.topSpeed);
                if (LocationStore.speed.equalsIgnoreCase("nan")) {
                    LocationStore.speed = "0";
                }
                // Course is only taken above 2 km/h; slower fixes keep the previous bearing.
                if (this.speedKmh > 2) {
                    LocationStore.bearing = "" + location.getCourse();
                }
                // A NaN course turns into the text "NaN", which this check replaces with "0".
                if (LocationStore.bearing.equalsIgnoreCase("nan")) {
                    LocationStore.bearing = "0";
                }

                LocationStore.fetchStatus = "VALID";
            }

        } catch (Exception ae) {

        }
    }
}
