/*
 * Drives sign-up with a Bluetooth GPS receiver emulated in a second JVM. One test cancels a device
 * search and repeats it. The other chooses the receiver, saves, and checks that the sentences it
 * plays reach LocationStore. start launches the receiver and waits for it before starting the
 * phone, and stop kills it after all tests.
 */
package rendaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rendaria.Phone.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import rendaria.basic.Welcome;
import unnamed.AccountForm;
import unnamed.BluetoothSearchForm;
import unnamed.Config;
import unnamed.DeviceSearchItem;
import unnamed.DisplayRefresher;
import unnamed.LocationStore;

/**
 * Names run in alphabetical order. The cancel test therefore runs first, ends on the welcome
 * screen, and leaves the phone where the second test presses Signup.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothGpsTest {
    private static Process receiver;

    /** The receiver stand-in in its own JVM, on an RMI port of its own, then the phone. */
    @BeforeClass
    public static void start() throws Exception {
        // The receiver runs with the tests' class path, and its emulated Bluetooth registry uses
        // port 18090, the same port the phone's properties name below. Its error stream is merged
        // into the output read next.
        receiver = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
            "-Dbluecove.emu.rmiRegistryPort=18090", "-Dstandin.inquirySeconds=2",
            "standin.BluetoothGpsReceiver", "stubs/route.txt").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(receiver.getInputStream()));
        // Blocks until the receiver prints a line containing "discoverable", so the phone never
        // searches before the device can be found.
        for (String line = ""; !line.contains("discoverable"); line = out.readLine()) {
            assertTrue("the receiver stopped", line != null);
        }
        // Set before launch so that the phone's Bluetooth stack is the emulator joined to the
        // receiver's registry.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", "18090");
        launch();
    }

    @AfterClass
    public static void stop() {
        receiver.destroy();
    }

    /** Chooses the sign-up form's Search Device item as a phone does. */
    static void search() {
        // Calls the item's listener directly with its search command.
        DeviceSearchItem.instance.commandAction(DeviceSearchItem.instance.searchCommand, DeviceSearchItem.instance);
    }

    @Test
    public void cancelASearchThenSearchAgain() throws Exception {
        press("Signup");
        waitFor("the sign-up form", () -> current() instanceof AccountForm);
        choose("Bluetooth", true);
        search();
        waitFor("the receiver found", () -> current() instanceof BluetoothSearchForm
            && BluetoothSearchForm.statusItem.getText().contains("1 Devices Found"));
        press("Cancel");
        waitFor("the sign-up form", () -> current() instanceof AccountForm);
        search();
        waitFor("the receiver listed again", () -> current() instanceof BluetoothSearchForm
            && BluetoothSearchForm.deviceList.size() > 1);
        press("Cancel");
        waitFor("the sign-up form", () -> current() instanceof AccountForm);
        press("Cancel");
        waitFor("the welcome screen", () -> current() instanceof Welcome);
    }

    @Test
    public void searchChooseTheReceiverAndReadItsSentences() throws Exception {
        press("Signup");
        type("User Name (Min 5 chars):", "group3");
        type("Password (Min 5 chars):", "secret3");
        type("Confirm Password:", "secret3");
        type("NickName:", "Ann");
        type("Tracking Periodicity (sec):", "1");
        choose("Bluetooth", true);
        search();
        waitFor("the devices found", () -> current() instanceof BluetoothSearchForm
            && BluetoothSearchForm.deviceList.size() > 1);
        // Choosing the device returns to the sign-up form, whose device item then names it.
        choose("GPS Receiver", true);
        waitFor("the sign-up form", () -> current() instanceof AccountForm);
        assertTrue(AccountForm.instance.deviceInfoItem.getText(),
            AccountForm.instance.deviceInfoItem.getText().contains("GPS Receiver"));
        press("Save");
        waitFor("home screen", () -> current() instanceof DisplayRefresher);
        assertEquals("GPS Receiver", Config.settings[3]);
        // Setting 4 holds the btspp URL that BluetoothGps.run opens, and setting 3 holds the
        // device's name.
        assertTrue(Config.settings[4], Config.settings[4].startsWith("btspp://0B1000000001:"));

        // stubs/route.txt played as $GPRMC: 0, 0, then 5 km/h northward
        waitFor("a fix at 5 km/h, its top speed and course", () -> "5".equals(LocationStore.speed)
            && LocationStore.topSpeed == 5 && "0.0".equals(LocationStore.bearing));
        SimpleDateFormat ddmmyy = new SimpleDateFormat("ddMMyy");
        // $GPRMC dates are UTC, so today is formatted in UTC to match even when the local date
        // differs.
        ddmmyy.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("VALID", LocationStore.fetchStatus);
        assertTrue(LocationStore.savedLatitude, LocationStore.savedLatitude.startsWith("51.503"));
        // The longitude is compared whole, while the latitude is checked by prefix only.
        assertEquals("-0.114", LocationStore.savedLongitude);
        assertEquals(ddmmyy.format(new Date()), LocationStore.date);
        // Six digits, because readSentence keeps only the hhmmss part of the time field.
        assertTrue(LocationStore.time, LocationStore.time.matches("\\d{6}"));
    }
}
