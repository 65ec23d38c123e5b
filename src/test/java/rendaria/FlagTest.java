/*
 * Drives the flag feature end to end. Bob is a second phone in the same group and asks for the
 * app's public flags over the server protocol. Meanwhile the test makes flags with key 7, edits
 * and removes rows in the Flag Manager, and checks how flags are drawn and centred on the map.
 * Both tests share the static bob and map fields set in start. They run in name order because the
 * second edits the flags the first saved.
 */
package rendaria;

import static org.junit.Assert.*;
import static rendaria.Phone.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.*;

/** Flags (job 12): made with 7, stored, public ones sent; the Flag Manager; keys 9 and *. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlagTest {
    static Mate bob;
    static MapCanvas2 map;

    @BeforeClass
    public static void start() throws Exception {
        launch();
        signUp("flagger", "secret1", "Flo");
        waitFor("home screen", () -> current() instanceof DisplayRefresher);
        // Bob uses the same user name and password as the sign-up above, which makes him a member
        // of the same group.
        bob = Mate.join("644444444444444", "flagger", "secret1", "Bob");
        press("Map");
        map = MapTest.shown();
    }

    /** Bob asks for my public flags until the answer is the one expected. */
    static void publicFlags(String expected) throws Exception {
        String got = null;
        // Bob asks again until the reply matches or 15 seconds pass, because saving a flag and
        // sending it on do not finish before save returns.
        for (long end = System.currentTimeMillis() + 15000; !expected.equals(got) && System.currentTimeMillis() < end;) {
            bob.send("#getflag " + Config.settings[7]);
            got = bob.expect("#getflag ");
        }
        assertEquals(expected, got);
    }

    /** Fills the flag form shown and saves it. */
    static void save(String name, int type, String lat, String lon) throws Exception {
        type("Enter Flag Name", name);
        ((ChoiceGroup) item("Flag Type")).setSelectedIndex(type, true);
        type("Latitude", lat);
        type("Longitude", lon);
        press("Save");
    }

    /** The Flag Manager's rows (read back from RMS), sorted, with the row of this flag selected. */
    static String manager(String select) throws Exception {
        // After a save the app may be back on the map or on the list, so both are accepted, and
        // the Flag Manager is opened only from the map.
        waitFor("the map or the flag list", () -> current() == map || current() instanceof List);
        if (current() == map) {
            press("Flag Manager");
        }
        waitFor("the flag list", () -> current() instanceof List);
        List list = (List) current();
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            // Only the row equal to select stays selected, which sets the flag that Edit, Remove
            // or Go To acts on; null selects no row.
            list.setSelectedIndex(i, list.getString(i).equals(select));
            rows[i] = list.getString(i);
        }
        // Sorting makes the result independent of the order the rows come back from RMS, giving
        // e.g. [Camp Site, Secret Spot].
        Arrays.sort(rows);
        return Arrays.toString(rows);
    }

    @Test
    public void flag1Key7MakesFlagsThatAreStoredAndPublicOnesSent() throws Exception {
        map.keyReleased(Canvas.KEY_NUM7);
        // Key 7 opens the form pre-filled with the map's current latitude.
        assertEquals(MapCanvas2.currentLat + "", ((TextField) item("Latitude")).getString());
        save("Camp Site", 1, "51.51", "-0.12");
        waitFor("the map", () -> current() == map);
        map.keyReleased(Canvas.KEY_NUM7);
        save("Secret Spot", 0, "51.49", "-0.10");
        waitFor("the map", () -> current() == map);
        // Only Camp Site, saved with type 1, is sent, formatted as name~lat~lon~.
        publicFlags("#getflag Camp Site~51.51~-0.12~");
        assertEquals("[Camp Site, Secret Spot]", manager(null));
        press("Back");
    }

    @Test
    public void flag2ManagerEditsRemovesGoesToAndKeys9AndStarShowFlags() throws Exception {
        manager("Camp Site");
        press("Edit");
        save("Base Camp", 1, "51.51", "-0.12");
        publicFlags("#getflag Base Camp~51.51~-0.12~");
        manager("Base Camp");
        press("Edit");
        save("Base Camp", 0, "51.51", "-0.12");
        // Once the only public flag is made private, the reply carries _ in place of any flag.
        publicFlags("#getflag _");
        manager("Base Camp");
        press("Edit");
        save("Base Camp", 1, "51.51", "-0.12");
        publicFlags("#getflag Base Camp~51.51~-0.12~");
        manager("Base Camp");
        press("Remove");
        publicFlags("#getflag _");
        assertEquals("[Secret Spot]", manager("Secret Spot"));

        press("Go To");
        waitFor("the flag shown", () -> current() == map && MapCanvas2.currentLat == 51.49 && MapCanvas2.currentLon == -0.10);
        waitFor("its name", () -> MapTest.shows(0xCC0000));
        // Key 9 is pressed twice before the flag-name colour 0xCC0000 is expected to disappear,
        // and a third time before 0 returns to the phone's own position.
        map.keyReleased(Canvas.KEY_NUM9);
        map.keyReleased(Canvas.KEY_NUM9);
        waitFor("flags hidden", () -> !MapTest.shows(0xCC0000));
        map.keyReleased(Canvas.KEY_NUM9);
        map.keyReleased(Canvas.KEY_NUM0);
        waitFor("my position", () -> MapCanvas2.currentLat != 51.49);
        // Key * centres on the flag again, as the latitude and longitude show.
        map.keyReleased(Canvas.KEY_STAR);
        waitFor("the flag again", () -> MapCanvas2.currentLat == 51.49 && MapCanvas2.currentLon == -0.10);
    }
}
