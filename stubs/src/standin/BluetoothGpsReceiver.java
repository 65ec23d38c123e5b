// Stand-in for a Bluetooth GPS receiver (a device): starts BlueCove's emulator server (EmuServer, RMI
// registry on port 8090) in this JVM, shows up as the emulated device "GPS Receiver" and offers an SPP
// service that sends each client one NMEA $GPRMC sentence a second from the route file (arg 0, else
// system property standin.route, else stubs/route.txt), played by the JSR-179 stand-in's LocationProvider.
package standin;

import com.intel.bluetooth.MicroeditionConnector;
import com.intel.bluetooth.emu.EmuServer;
import java.io.*;
import java.util.*;
import javax.bluetooth.*;
import javax.microedition.io.*;
import javax.microedition.location.*;

public class BluetoothGpsReceiver {
    static final String ADDRESS = "0B1000000001", NAME = "GPS Receiver", SERIAL_PORT = "0000110100001000800000805F9B34FB";

    public static void main(String[] args) throws Exception {
        String route = args.length > 0 ? args[0] : System.getProperty("standin.route", "stubs/route.txt");
        if (!new File(route).isFile()) throw new FileNotFoundException(route);
        System.setProperty("standin.route", route);
        // BlueCove's emulator names devices from its configuration file, keyed by device address.
        File config = File.createTempFile("bluecove.emulator", ".properties");
        config.deleteOnExit();
        try (Writer w = new FileWriter(config)) {
            w.write(ADDRESS + ".deviceName=" + NAME + "\n");
            // how long a device inquiry lasts, in seconds (the emulator's default is 11)
            w.write("deviceInquiryDuration=" + System.getProperty("standin.inquirySeconds", "11") + "\n");
        }
        System.setProperty("bluecove.emulator.properties", config.getPath());
        System.setProperty("bluecove.deviceAddress", ADDRESS);
        System.setProperty("bluecove.stack", "emulator");
        EmuServer.main(new String[0]);
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier server = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:" + SERIAL_PORT + ";name=GPS");
        System.out.println(NAME + " " + ADDRESS + " discoverable, route " + route);
        for (;;) send(server.acceptAndOpen());
    }

    static void send(StreamConnection client) throws IOException, LocationException {
        OutputStream out = client.openOutputStream();
        LocationProvider.getInstance(null).setLocationListener(new LocationListener() {
            public void locationUpdated(LocationProvider provider, Location location) {
                try {
                    out.write(gprmc(location).getBytes());
                    out.flush();
                } catch (IOException gone) {
                    provider.setLocationListener(null, -1, -1, -1);
                    try {
                        client.close();
                    } catch (IOException e) {
                    }
                }
            }

            public void providerStateChanged(LocationProvider provider, int newState) {
            }
        }, 1, -1, -1);
    }

    static String gprmc(Location l) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(l.getTimestamp());
        QualifiedCoordinates c = l.getQualifiedCoordinates();
        String s = String.format(Locale.ROOT, "GPRMC,%1$tH%1$tM%1$tS.00,A,%2$s,%3$s,%4$.3f,%5$.1f,%1$td%1$tm%1$ty,,,A", utc,
                ddmm(c.getLatitude(), 2, "NS"), ddmm(c.getLongitude(), 3, "EW"), l.getSpeed() * 3600 / 1852, l.getCourse());
        int sum = 0;
        for (char ch : s.toCharArray()) sum ^= ch;
        return String.format("$%s*%02X\r\n", s, sum);
    }

    /** "ddmm.mmmm,N" (degrees in degreeDigits digits), hemisphere from "NS" or "EW" */
    static String ddmm(double degrees, int degreeDigits, String hemispheres) {
        long m = Math.round(Math.abs(degrees) * 600000); // in 1/10000 minute
        return String.format("%0" + degreeDigits + "d%02d.%04d,%c", m / 600000, m / 10000 % 60, m % 10000, hemispheres.charAt(degrees < 0 ? 1 : 0));
    }
}
