/*
 * Reads a Bluetooth serial GPS connection on its own thread, splits the bytes into lines and turns
 * each valid $GPRMC sentence into the position, speed, course, date and time strings of
 * LocationStore. The no-argument constructor registers the instance, starts the reader thread,
 * then the server link and the home screen. The boolean constructor only registers, so start and
 * stop can be called later, as AppCleanup calls stop at exit.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Reads NMEA $GPRMC sentences from the Bluetooth GPS receiver at the URL of setting 4 into the
 * LocationStore fields that LocationTracker fills.
 */
public final class BluetoothGps implements Runnable {
    public static BluetoothGps instance = null;
    private StreamConnection connection = null;
    /**
     * Cleared by stop; the read loop checks it before each byte, so reading ends at the next byte
     * received.
     */
    private boolean reading = false;
    /**
     * Cycles from 1 to 30; the fix read while it is 1 is also passed to
     * LocationStore.saveLocation.
     */
    private int sampleCount = 1;

    /** Starts reading, starts the location sender and shows the home screen. */
    public BluetoothGps() {
        this(true);
        start();
        new ServerLink();
        DisplayRefresher.refresh();
    }

    public BluetoothGps(boolean createOnly) {
        instance = this;
    }

    public final void start() {
        reading = true;
        LocationStore.bluetoothOn = true;
        new Thread(this).start();
    }

    public final void stop() {
        reading = false;
        LocationStore.bluetoothOn = false;
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        connection = null;
    }

    public final void run() {
        try {
            connection = (StreamConnection) Connector.open(Config.settings[4]);
            InputStream in = connection.openInputStream();
            StringBuffer line = new StringBuffer();
            int c;
            // Bytes are gathered until a newline, and trim drops the carriage return of CRLF line
            // ends. Any exception ends this thread with the status INVALID, whether opening the
            // URL of setting 4 fails or readSentence cannot parse a field.
            while (reading && (c = in.read()) != -1) {
                if (c == '\n') {
                    readSentence(line.toString().trim());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (Exception e) {
            LocationStore.fetchStatus = "INVALID";
        }
    }

    /** $GPRMC,hhmmss.ss,A|V,ddmm.mmmm,N|S,dddmm.mmmm,E|W,knots,course,ddmmyy,... */
    public final void readSentence(String sentence) {
        if (!sentence.startsWith("$GPRMC,")) {
            return;
        }
        String[] f = new String[10];
        int start = 0;
        for (int i = 0; i < f.length; i++) {
            int end = sentence.indexOf(',', start);
            f[i] = sentence.substring(start, end < 0 ? sentence.length() : end);
            start = end + 1;
        }
        // Field 2 is the fix status: anything but A marks the fix INVALID and keeps the last
        // position.
        if (!"A".equals(f[2])) {
            LocationStore.fetchStatus = "INVALID";
            return;
        }
        // For example 5130.18,N gives 51 + 30.18 / 60 = 51.503, and 00006.84,W gives -(0 + 6.84 /
        // 60) = -0.114.
        LocationStore.savedLatitude = Double.toString(degrees(f[3], 2, f[4].equals("S")));
        LocationStore.savedLongitude = Double.toString(degrees(f[5], 3, f[6].equals("W")));
        if (sampleCount == 1) {
            LocationStore.saveLocation(LocationStore.savedLatitude, LocationStore.savedLongitude);
        }
        // (30 % 30) + 1 = 1 wraps the count, so every 30th valid fix is saved.
        sampleCount = (sampleCount % 30) + 1;
        LocationStore.time = f[1].substring(0, 6);
        LocationStore.date = f[9];
        // Knots to km/h, truncated: 2.7 knots gives 5.0004, shown as 5.
        int speed = (int) (Double.parseDouble(f[7]) * 1.852);
        LocationStore.speed = Integer.toString(speed);
        LocationStore.topSpeed = speed > LocationStore.topSpeed ? speed : LocationStore.topSpeed;
        // An empty course field keeps the previous course.
        if (f[8].length() > 0) {
            LocationStore.bearing = f[8];
        }
        LocationStore.fetchStatus = "VALID";
    }

    /** NMEA ddmm.mmmm (dddmm.mmmm for longitude) to signed decimal degrees. */
    private static double degrees(String value, int degreeDigits, boolean negative) {
        double d = Integer.parseInt(value.substring(0, degreeDigits))
            + Double.parseDouble(value.substring(degreeDigits)) / 60.0;
        return negative ? -d : d;
    }
}
