package unnamed;

/**
 * Releases at exit what RendaRia.destroyApp does not: the flag store and flags, the GPS readers,
 * the server link's reader and the home screen's redraw thread.
 */
public final class AppCleanup {
    public static void release() {
        // Turning enabled off makes DisplayRefresher.refresh return early, and a null instance
        // ends the redraw thread's loop.
        ServerLink.enabled = false;
        DisplayRefresher.instance = null;
        FlagStore.close();
        if (FlagHandler.flags != null) {
            FlagHandler.clear();
        }
        if (GpsChecker.instance != null) {
            GpsChecker.instance.stop();
        }
        if (BluetoothGps.instance != null) {
            BluetoothGps.instance.stop();
        }
    }
}
