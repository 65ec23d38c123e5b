// Stand-in for JSR-179 (Location API) Location: one fix of the route LocationProvider plays.
package javax.microedition.location;

public class Location {
    private QualifiedCoordinates coordinates;
    private float speed, course;
    private final long timestamp = System.currentTimeMillis();

    /** fix: {latitude, longitude, speed km/h, course degrees}, or null for an invalid fix */
    Location(double[] fix) {
        // An invalid fix leaves speed and course at 0; JSR-179 gives NaN when unknown.
        if (fix != null) {
            coordinates = new QualifiedCoordinates(fix[0], fix[1]);
            speed = (float) ((fix[2] + 0.001) / 3.6); // a hair over: the MIDlet's (int) (speed * 3.6f) gives fix[2] back
            course = (float) fix[3];
        }
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** m/s */
    public float getSpeed() {
        return speed;
    }

    /** degrees from true north */
    public float getCourse() {
        return course;
    }
}
