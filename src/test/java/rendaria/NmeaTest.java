package rendaria;

import static org.junit.Assert.assertEquals;
import static rendaria.Phone.launch;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BluetoothGps;
import unnamed.LocationStore;

/** BluetoothGps.readSentence, with no reader running. */
public class NmeaTest {
    @BeforeClass
    public static void start() throws Exception {
        launch();
    }

    /** The location LocationStore keeps in RMS. */
    private static String saved() throws Exception {
        // Only the first record is read; it holds latitude, then longitude.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
            LocationStore.store.enumerateRecords(null, null, false).nextRecord()));
        return in.readUTF() + " " + in.readUTF();
    }

    @Test
    public void sentencesThatAreNotValidFixesChangeNothingAndOnlyEveryThirtiethFixIsSaved() throws Exception {
        BluetoothGps gps = new BluetoothGps(true);
        // 3330.0000,S is 33°30' south, which is -33.5, and 20.0 knots is 37.04 km/h, kept as 37.
        gps.readSentence("$GPRMC,081836.00,A,3330.0000,S,15112.0000,E,20.0,045.5,130998,011.3,E");
        String first = saved();

        // another sentence: ignored; a void fix: INVALID, the values kept
        gps.readSentence("$GPGGA,081838.00,5130.0000,N,00006.0000,W,1,08,0.9,10.0,M,,,,");
        assertEquals("VALID", LocationStore.fetchStatus);
        // A void fix is marked INVALID but keeps the last latitude and longitude.
        gps.readSentence("$GPRMC,081837.00,V,,,,,,,130998,,,N");
        assertEquals("INVALID", LocationStore.fetchStatus);
        assertEquals(-33.5, Double.parseDouble(LocationStore.savedLatitude), 1e-9);

        // slower, no course: top speed and course kept; the 31st valid fix is the next one saved
        for (int fix = 2; fix <= 30; fix++) {
            gps.readSentence("$GPRMC,081839.00,A,5130.0000,N,00006.0000,W,5.0,,130998,,,A");
        }
        assertEquals("9", LocationStore.speed);
        assertEquals(37, LocationStore.topSpeed);
        assertEquals("045.5", LocationStore.bearing);
        assertEquals(first, saved());
        // The 31st valid fix is saved: 5130.0000,N is 51.5 and 00006.0000,W is -0.1.
        gps.readSentence("$GPRMC,081840.00,A,5130.0000,N,00006.0000,W,5.0,,130998,,,A");
        assertEquals("51.5 -0.1", saved());
    }
}
