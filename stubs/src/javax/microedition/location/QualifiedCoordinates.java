// Stand-in for JSR-179 (Location API) QualifiedCoordinates: no accuracy members, the MIDlet calls none.
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
    QualifiedCoordinates(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
