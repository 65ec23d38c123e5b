// Stand-in for JSR-179 (Location API) LocationProvider, i.e. the phone's built-in GPS: it plays the
// route file named by system property standin.route (lines "lat,lon,speedKmh,course", # comments),
// one fix per interval, cycling; with no readable route every fix is invalid. Not abstract here.
package javax.microedition.location;

import java.nio.file.*;
import java.util.*;

public class LocationProvider {
    private final List<double[]> route = new ArrayList<>();
    private volatile int run; // bumped by each setLocationListener; ends the previous player thread

    protected LocationProvider() {
        String file = System.getProperty("standin.route");
        try {
            for (String s : Files.readAllLines(Paths.get(file))) {
                if (s.trim().isEmpty() || s.startsWith("#")) continue;
                String[] p = s.split(",");
                double[] fix = new double[4];
                for (int i = 0; i < 4; i++) fix[i] = Double.parseDouble(p[i]);
                route.add(fix);
            }
        } catch (Exception e) {
            route.clear();
            System.err.println("standin.route " + file + ": " + e + "; GPS fixes are invalid");
        }
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        // Never null here, unlike JSR-179.
        return new LocationProvider();
    }

    /**
     * Calls listener on this provider's own thread every interval seconds (1 if interval <= 0).
     * A fix is delivered under this provider's lock: once this returns, the previous listener gets no more.
     */
    public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        int id = ++run;
        if (listener == null) return;
        Thread t = new Thread(() -> {
            try {
                for (int i = 0; ; i++) {
                    synchronized (this) {
                        if (id != run) break;
                        listener.locationUpdated(this, new Location(route.isEmpty() ? null : route.get(i % route.size())));
                    }
                    // Interval 0 still gives a fix a second; in JSR-179 it means state changes
                    // only.
                    Thread.sleep(interval > 0 ? interval * 1000L : 1000);
                }
            } catch (InterruptedException e) {
            }
        }, "LocationProvider");
        t.setDaemon(true);
        t.start();
    }
}
