package rendaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rendaria.Phone.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DisplayRefresher;
import unnamed.LocationStore;
import unnamed.SettingsForm;

/**
 * The phone signs up as "group2" with the nickname Ann, while the mate joins the same group as
 * Bob.
 */
public class BuiltInGpsTest {
    @BeforeClass
    public static void start() throws Exception {
        launch();
    }

    @Test
    public void fixesFillTheStoreAndGoToTheServerEveryPeriod() throws Exception {
        Mate mate = Mate.join("622222222222222", "group2", "secret2", "Bob");
        press("Signup");
        type("User Name (Min 5 chars):", "group2");
        type("Password (Min 5 chars):", "secret2");
        type("Confirm Password:", "secret2");
        type("NickName:", "Ann");
        // A one-second period lets two distinct sent positions reach the mate well inside the 15 s
        // window below.
        type("Tracking Periodicity (sec):", "1"); // Use GPS, Inbuilt and presence are the defaults
        press("Save");
        waitFor("home screen", () -> current() instanceof DisplayRefresher);
        // stubs/route.txt: 0, 0, then 5 km/h northward (the first 5 is a spike, the next is taken)
        waitFor("a fix at 5 km/h, its top speed and course", () -> "5".equals(LocationStore.speed)
            && LocationStore.topSpeed == 5 && "0.0".equals(LocationStore.bearing));
        // Today's date in the ddMMyy form that both the store and the server records use, e.g.
        // "120326".
        String today = new SimpleDateFormat("ddMMyy").format(new Date());
        assertEquals("VALID", LocationStore.fetchStatus);
        assertTrue(LocationStore.savedLatitude, LocationStore.savedLatitude.startsWith("51.503"));
        assertEquals("-0.114", LocationStore.savedLongitude);
        assertEquals(today, LocationStore.date);
        assertTrue(LocationStore.time, LocationStore.time.matches("\\d{6}"));

        // the mate sees the position the phone sends, newer each period
        Set<String> times = new HashSet<String>();
        // The loop runs until two different send times are seen, polling every 200 ms and failing
        // once 15 s have passed.
        for (long end = System.currentTimeMillis() + 15000; times.size() < 2; Thread.sleep(200)) {
            assertTrue("positions seen: " + times, System.currentTimeMillis() < end);
            mate.send("#trackAll _");
            String[] record = mate.expect("#trackAll ").split("~"); // nick~id~period~ddmmyy~hhmmss~lat~lon~...
            // A time of "_" means no position has reached the server yet, so such records are
            // skipped.
            if (!record[4].equals("_")) {
                assertEquals(today, record[3]);
                assertTrue(record[5], record[5].startsWith("51.50"));
                times.add(record[4]);
            }
        }

        // saving the settings again keeps one reader: its listener is replaced, not doubled
        press("Settings");
        waitFor("settings", () -> current() instanceof SettingsForm);
        press("Save");
        waitFor("home screen", () -> current() instanceof DisplayRefresher);
        // A second save must leave exactly one thread named LocationProvider running.
        waitFor("one GPS listener", () -> Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.getName().equals("LocationProvider")).count() == 1);

        // a new power mode restarts the reader; with no readable route its fixes are invalid
        System.setProperty("standin.route", "no-such-route.txt");
        press("Settings");
        waitFor("settings", () -> current() instanceof SettingsForm);
        choose("LOW", true);
        press("Save");
        waitFor("an invalid fix", () -> "INVALID".equals(LocationStore.fetchStatus));
    }
}
