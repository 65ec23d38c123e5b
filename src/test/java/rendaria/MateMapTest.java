/*
 * Checks tracking a mate on the map. Bob, a second phone in the same group, sends his position and
 * a flag before the app signs up. The app then selects him in the mates list. The map must centre
 * on him, fetch his tile once, load his public flag, show its name after key 9 and follow his next
 * #location message.
 */
package rendaria;

import static org.junit.Assert.*;
import static rendaria.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.*;

/** Track a mate, the map part (job 14). */
public class MateMapTest {
    static final String BOB = "622222222222222";

    @BeforeClass
    public static void start() throws Exception {
        // Listening starts before launch so the log holds the first tile requests.
        MapTest.listen();
        launch();
    }

    @Test
    public void mateMapShowsTheMateAndThePublicFlagsAndMovesWithNewPositions() throws Exception {
        Mate bob = Mate.join(BOB, "crew1", "secret1", "Bob");
        bob.send("#location " + BOB + " 010124 101500 51.52 -0.10 12 90 ");
        // The ~ in Bob~Camp becomes a space in the parsed label, as the assertion on Bob Camp
        // shows.
        bob.send("#flag " + BOB + " Bob~Camp 51.521 -0.099 ");
        signUp("crew1", "secret1", "Ann");
        waitFor("home screen", () -> current() instanceof DisplayRefresher);
        press("Track Mates");
        waitFor("Bob online", () -> current() == MainMenu.menuList && StatusIcons.isOn(0));
        press("Track Selected");

        MapCanvas2 map = MapTest.shown();
        assertTrue(map instanceof LocateCanvas);
        assertEquals(51.52, MapCanvas2.currentLat, 0);
        assertEquals(-0.10, MapCanvas2.currentLon, 0);
        MapTile bobs = MapTest.tileAt(51.52, -0.10);
        assertEquals(1, MapTest.requests("center=" + bobs.point1X + "," + bobs.point1Y + "&zoom=15&"));
        waitFor("Bob's public flag", () -> FlagHandler.flags.size() == 1);
        MapMarker flag = (MapMarker) FlagHandler.flags.elementAt(0);
        assertEquals("Bob Camp 51.521 -0.099", flag.label + " " + flag.lat + " " + flag.lon);
        map.keyReleased(Canvas.KEY_NUM9);
        waitFor("its name", () -> MapTest.shows(FlagHandler.colors[2][0]));

        bob.send("#location " + BOB + " 010124 101600 51.53 -0.09 12 180 ");
        waitFor("the map at Bob's new position", () -> MapCanvas2.currentLat == 51.53 && MapCanvas2.currentLon == -0.09);
    }
}
