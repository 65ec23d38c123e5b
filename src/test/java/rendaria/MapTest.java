/*
 * Tests the map screen against a local HTTP service whose request lines are printed. listen copies
 * every printed byte into served, requests counts matches in it, and screen reads the GameCanvas
 * off-screen image so tests can look for known colours. The three tests run in name order on one
 * launched app. The first opens, pans, zooms, switches and reopens the map, the second clears the
 * tile cache, and the third forces the memory-full notice. FlagTest and MateMapTest reuse tileAt,
 * shown, requests and shows.
 */
package rendaria;

import static org.junit.Assert.*;
import static rendaria.Phone.*;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.*;

/** My map (job 10), Clear All Maps (11), Memory full (20); helpers shared with FlagTest, MateMapTest. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    /**
     * Grows for the whole run, so tests compare totals since launch or a count taken before and
     * after an action.
     */
    static final StringBuffer served = new StringBuffer();

    /** Keeps what the stand-ins print, such as each static map request they answer. */
    static void listen() {
        final PrintStream out = System.out;
        // Every byte still goes to the old stream, so output appears as before. Bytes become chars
        // one by one, which keeps ASCII request lines exact.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                served.append((char) b);
            }
        }, true));
    }

    static int requests(String part) {
        int n = 0;
        // Each search restarts one past the last hit, so overlapping matches count; e.g. "aa" in
        // "aaa" counts 2.
        for (int i = served.indexOf(part); i >= 0; i = served.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    /** The tile of the view shown that holds the point. */
    static MapTile tileAt(double lat, double lon) {
        // Only tiles of the current layer and map type are searched; null means none covers the
        // point yet.
        for (Object t : Locator.tiles[Locator.currentLayer][Locator.currentMap]) {
            if (((MapTile) t).contains(lat, lon)) {
                return (MapTile) t;
            }
        }
        return null;
    }

    /** The map shown, once the tile at its centre has its image. */
    static MapCanvas2 shown() throws Exception {
        // Waiting for the centre tile's image as well as the canvas means pixel checks can run
        // right after this returns.
        waitFor("the map", () -> current() instanceof MapCanvas2 && MapCanvas2.running && Locator.tiles != null
            && tileAt(MapCanvas2.currentLat, MapCanvas2.currentLon) != null
            && tileAt(MapCanvas2.currentLat, MapCanvas2.currentLon).image != null);
        return (MapCanvas2) current();
    }

    /** The tile images cached in RMS (left open: MicroEmulator does not count opens, ImageStore keeps it). */
    static int cached() {
        try {
            // With false no store is created, so a missing store throws and the result is -1.
            return RecordStore.openRecordStore("imagestorerecord", false).getNumRecords();
        } catch (Exception e) {
            return -1;
        }
    }

    /** The map's off-screen picture: RGB pixels, row by row. */
    static int[] screen() {
        Image image;
        try {
            // The private field is read reflectively from the current screen, which must therefore
            // be a GameCanvas.
            Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
            f.setAccessible(true);
            image = (Image) f.get(current());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        int w = image.getWidth(), h = image.getHeight();
        int[] p = new int[w * h];
        image.getRGB(p, 0, w, 0, 0, w, h);
        for (int i = 0; i < p.length; i++) {
            // Alpha is masked off so pixels compare as plain 0xRRGGBB values.
            p[i] &= 0xFFFFFF;
        }
        return p;
    }

    static boolean shows(int rgb) {
        for (int c : screen()) {
            if (c == rgb) {
                return true;
            }
        }
        return false;
    }

    /** Colours alike but for JPEG's small changes. */
    static boolean near(int a, int b) {
        // Sums the absolute differences of the three channels; e.g. 0xF2EFE9 against 0xF0EFEA
        // gives 2+0+1 = 3, under the limit of 9.
        return Math.abs((a >> 16) - (b >> 16)) + Math.abs((a >> 8 & 255) - (b >> 8 & 255)) + Math.abs((a & 255) - (b & 255)) < 9;
    }

    @BeforeClass
    public static void start() throws Exception {
        listen();
        launch();
        signUp("mapper", "secret1", "Map Man");
        waitFor("home screen", () -> current() instanceof DisplayRefresher);
    }

    @Test
    public void map1ShowsMyTilesPansZoomsSwitchesAndCachesThem() throws Exception {
        double lat = Double.parseDouble(LAT), lon = Double.parseDouble(LON);
        press("Map");
        MapCanvas2 map = shown();
        MapTile mine = tileAt(lat, lon);
        // Exactly one request, centred on the point1X/point1Y of the tile holding the position at
        // zoom 15, shows that the tile was fetched once.
        assertEquals(1, requests("/staticmap?center=" + mine.point1X + "," + mine.point1Y
            + "&zoom=15&size=256x304&maptype=roadmap&"));
        // Nine is the centre tile plus the 8 around it for this zoom, size and map type.
        waitFor("the 8 tiles around", () -> requests("&zoom=15&size=256x304&maptype=roadmap&") == 9);
        // The row-major index of the pixel 10 rows below the centre and 2 columns right. For
        // example, a 240x320 canvas gives (160+10)*240+120+2 = 40922.
        int w = map.getWidth(), arrow = (map.getHeight() / 2 + 10) * w + w / 2 + 2;
        // The pixel at (4,4) must be within near's tolerance of 0xF2EFE9, showing that tiles are
        // drawn under the arrow.
        waitFor("my arrow on the tiles", () -> screen()[arrow] == 0x66B3 && near(screen()[4 * w + 4], 0xF2EFE9));

        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Panning is driven by a held key, so the press goes through the display rather than
        // through keyReleased.
        keys.keyPressed(map.getKeyCode(Canvas.RIGHT));
        waitFor("a pan east", () -> MapCanvas2.currentLon > lon + 0.001);
        keys.keyReleased(map.getKeyCode(Canvas.RIGHT));
        map.getKeyStates(); // clears the latched press, as the key poll would
        map.keyReleased(Canvas.KEY_NUM0);
        waitFor("back at my position", () -> MapCanvas2.currentLon == lon);
        // Setting the saved longitude directly shows that, after key 0, the map follows each new
        // fix. It is set back so later checks see the first position.
        LocationStore.savedLongitude = "-0.1135";
        waitFor("following my new fix", () -> MapCanvas2.currentLon == -0.1135);
        LocationStore.savedLongitude = LON;
        waitFor("following my fix", () -> MapCanvas2.currentLon == lon);
        map.keyReleased(Canvas.KEY_NUM1);
        // The level bar is checked straight after key 1, before the zoom change is waited for.
        assertTrue("the level bar", shows(0x00FF00));
        waitFor("zoom 14", () -> Locator.currentLayer == 14 && requests("&zoom=14&") == 9);
        map.keyReleased(Canvas.KEY_NUM3);
        waitFor("zoom 15", () -> Locator.currentLayer == 15);
        map.keyReleased(Canvas.KEY_POUND);
        waitFor("satellite", () -> Locator.currentMap == 1 && requests("&zoom=15&size=256x304&maptype=satellite&") == 9);
        map.keyReleased(Canvas.KEY_POUND);
        map.keyReleased(map.getKeyCode(Canvas.FIRE));
        waitFor("the details bubble", () -> shows(0x12127D));

        press("Key Tips");
        waitFor("key tips", () -> current() instanceof Form && ((Form) current()).getTitle().equals("Key Tips"));
        press("Back");
        waitFor("the map again", () -> current() == map);
        press("GPS Details");
        waitFor("home screen", () -> current() instanceof DisplayRefresher);
        // Counted before reopening, so the new canvas (assertNotSame) can be shown to draw from
        // the RMS cache without new requests.
        int before = requests("GET /staticmap");
        press("Map");
        assertNotSame(map, shown());
        assertEquals("cached tiles drawn without a request", before, requests("GET /staticmap"));
    }

    @Test
    public void map2ClearAllMapsAsksThenClearsTheCache() throws Exception {
        String view = "&zoom=15&size=256x304&maptype=roadmap&";
        // Records the roadmap requests so far, so exactly 9 more after Yes show that the cache was
        // emptied and refilled.
        int fetched = requests(view);
        press("Clear All Maps");
        // The question, like the memory-full notice, is shown on MapCanvas.instance, a screen
        // apart from the map canvas.
        waitFor("the question", () -> current() == MapCanvas.instance);
        assertEquals("[Yes, No]", commands(current()).toString());
        press("No");
        waitFor("the map", () -> current() == MapCanvas2.instance);
        press("Clear All Maps");
        waitFor("the question", () -> current() == MapCanvas.instance);
        // map1 fetched tiles at zoom 14 and in satellite view, so more than 9 images are cached
        // before clearing.
        assertTrue(cached() > 9);
        press("Yes");
        waitFor("only the 9 tiles fetched again cached", () -> requests(view) == fetched + 9 && cached() == 9);
        shown();
    }

    @Test
    public void map3MemoryFullShowsTheNoticeThenRestartsTheMap() throws Exception {
        MapCanvas2 old = shown();
        int before = requests("GET /staticmap");
        // Called directly as if storage ran out. The tiles are expected to be dropped and a new
        // map canvas built with no further call.
        MapCanvas.instance.showMemoryFull();
        waitFor("the notice", () -> current() == MapCanvas.instance);
        assertEquals("[Exit]", commands(current()).toString());
        assertNull(Locator.tiles);
        waitFor("the map again", () -> MapCanvas2.instance != old);
        shown();
        // The rebuilt map draws from cached images, so the request count stays the same.
        assertEquals(before, requests("GET /staticmap"));
    }
}
