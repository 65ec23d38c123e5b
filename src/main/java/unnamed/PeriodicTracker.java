/*
 * Copies one mate record from MateList into shared static fields, and runs a thread that, every
 * record interval, announces the mate when its status icon is on and then moves or redraws the
 * locate canvas at the stored position. The constructor loads the record before starting the
 * thread, and a later loadRecord call switches which record the loop reads. resetState ends the
 * loop by clearing running and the interval.
 */
package unnamed;

public final class PeriodicTracker
extends Thread {
    public static PeriodicTracker instance = null;
    public static int recordIndex = 0;
    public static boolean trackingEnabled = false;
    public static boolean running = false;
    public static boolean paused = false;
    public static String latitudeText = "0.0";
    public static String longitudeText = "0.0";
    public static String speedText;
    public static String bearingText;
    public static String timeText;
    public static String dateText;
    public static String intervalText;
    public static String name;
    public static int intervalMillis = 0;

    public PeriodicTracker(int n) {
        PeriodicTracker.loadRecord(n);
        if (!running) {
            this.start();
        }
        instance = this;
    }

    public static void loadRecord(int n) {
        // Columns used are 0 name, 2 interval in seconds, 3 date, 4 time, 5 latitude, 6 longitude,
        // 7 speed and 8 bearing. An index outside the list leaves every field unchanged, and an
        // interval of "30" gives 30000 ms.
        if (n >= 0 && n < MateList.mates.size()) {
            recordIndex = n;
            name = ((String[])MateList.mates.elementAt(recordIndex))[0];
            intervalText = ((String[])MateList.mates.elementAt(recordIndex))[2];
            dateText = ((String[])MateList.mates.elementAt(recordIndex))[3];
            timeText = ((String[])MateList.mates.elementAt(recordIndex))[4];
            latitudeText = ((String[])MateList.mates.elementAt(recordIndex))[5];
            longitudeText = ((String[])MateList.mates.elementAt(recordIndex))[6];
            speedText = ((String[])MateList.mates.elementAt(recordIndex))[7];
            bearingText = ((String[])MateList.mates.elementAt(recordIndex))[8];
            intervalMillis = Integer.parseInt(intervalText) * 1000;
        }
    }

    public static void showPosition() {
        if (LocateCanvas.instance2 != null) {
            if (trackingEnabled && !paused) {
                MapCanvas2.stopPanning();
                LocateCanvas.instance2.moveTo(Double.parseDouble(latitudeText), Double.parseDouble(longitudeText), (int)Double.parseDouble(bearingText));
                return;
            }
            if (!trackingEnabled && !paused) {
                LocateCanvas.instance2.redraw();
            }
        }
    }

    public final void run() {
        FlagHandler.requestFlag();
        running = false;
        try {
            // The first pass waits one interval plus a second, for example 31000 ms for a 30 s
            // interval, and running stays false until that wait ends.
            Thread.sleep(intervalMillis + 1000);
        }
        catch (InterruptedException interruptedException) {}
        running = true;
        // A zero interval, meaning no record was loaded or resetState ran, skips or ends the loop.
        while (running && intervalMillis > 0) {
            try {
                if (StatusIcons.isOn(recordIndex)) {
                    MateList.announceNewMate(recordIndex);
                }
                PeriodicTracker.showPosition();
                // waits one interval in ten steps
                for (int n = 0; n < intervalMillis; n += intervalMillis / 10) {
                    try {
                        Thread.sleep(intervalMillis / 10);
                    }
                    catch (InterruptedException interruptedException) {}
                }
            }
            catch (Exception exception) {
                try {
                    Thread.sleep(intervalMillis);
                }
                catch (InterruptedException interruptedException) {}
            }
        }
    }

    public static void resetState() {
        running = false;
        intervalMillis = 0;
        name = "";
        intervalText = "";
        dateText = "";
        timeText = "";
        latitudeText = "";
        longitudeText = "";
        speedText = "";
        bearingText = "";
    }
}
