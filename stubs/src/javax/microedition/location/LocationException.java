// Stand-in for JSR-179 (Location API) LocationException.
package javax.microedition.location;

/**
 * Only the no-message constructor; JSR-179 also has LocationException(String).
 */
public class LocationException extends Exception {
}
