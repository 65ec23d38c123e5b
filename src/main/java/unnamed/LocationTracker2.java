/*
 * Runs a background loop that, once a second, either recenters the map canvas on the stored
 * location or just redraws it, steered by three shared static flags.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import rendaria.basic.RendaRia;

public final class LocationTracker2 {
    public static boolean following = false;
    public static boolean running = true;
    public static boolean paused = false;

    public static void startTracking() {
        Thread thread = new Thread(){

            public final void run() {
                while (LocationTracker2.running) {
                    // While following, the stored latitude, longitude and bearing strings are
                    // parsed on every pass; a bearing of "271.8" becomes 271, and a parse failure
                    // is not caught here, so it ends the loop's thread.
                    if (following && !paused) {
                        MapCanvas2.stopPanning();
                        MapCanvas2.instance.moveTo(Double.parseDouble(LocationStore.savedLatitude), Double.parseDouble(LocationStore.savedLongitude), (int)Float.parseFloat(LocationStore.bearing));
                    } else if (!following && !paused) {
                        MapCanvas2.instance.redraw();
                    }
                    try {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException interruptedException) {
                        LocationTracker2.showError("getCordinates()", interruptedException.toString());
                    }
                }
            }
        };
        // Set before start so that a loop stopped earlier by clearing running does not exit at
        // once.
        LocationTracker2.running = true;
        thread.start();
    }

    public static void showError(String title, String message) {
        Alert alert = new Alert(title, message, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        RendaRia.disp.setCurrent(alert, MapCanvas2.instance);
    }
}
