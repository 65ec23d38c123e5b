package unnamed;

import javax.microedition.location.Criteria;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

/**
 * Reads the phone's built-in GPS (JSR-179) into LocationStore through a LocationTracker.
 */
public final class GpsChecker {
    public static GpsChecker instance = null;
    /** Setting 9 indexes DEFAULT, LOW, MEDIUM, HIGH. */
    private static int[] powerModes = {Criteria.NO_REQUIREMENT, Criteria.POWER_USAGE_LOW,
        Criteria.POWER_USAGE_MEDIUM, Criteria.POWER_USAGE_HIGH};
    private LocationProvider provider = null;

    /** Starts reading, starts the location sender and shows the home screen. */
    public GpsChecker() {
        this(true);
        start();
        new ServerLink();
        DisplayRefresher.refresh();
    }

    /**
     * This only sets instance; reading begins when start() is called.
     */
    public GpsChecker(boolean createOnly) {
        instance = this;
    }

    public final void start() {
        try {
            // Started again while running (settings saved): the provider's listener is replaced.
            if (provider == null) {
                Criteria criteria = new Criteria();
                // Setting 9 must be 0 to 3. Only LocationException is caught, so a bad value
                // throws to the caller.
                criteria.setPreferredPowerConsumption(powerModes[Integer.parseInt(Config.settings[9])]);
                provider = LocationProvider.getInstance(criteria);
            }
            // Setting 5 is the interval in seconds; -1 asks for the provider's default timeout and
            // maximum age.
            provider.setLocationListener(new LocationTracker(), Integer.parseInt(Config.settings[5]), -1, -1);
            LocationStore.gpsOn = true;
        } catch (LocationException e) {
            LocationStore.fetchStatus = "INVALID";
        }
    }

    public final void stop() {
        if (provider != null) {
            provider.setLocationListener(null, -1, -1, -1);
            // The provider is dropped so the next start builds one with the current power setting.
            provider = null;
        }
        LocationStore.gpsOn = false;
    }
}
