/*
 * Checks the tile grid the map is drawn on, as Locator works it out. A point north of the centre
 * must get a negative pixel offset, and a pan step must convert back to its pixel count. The tile
 * found for each sample point at each level must contain the point, span exactly 256 pixels of
 * latitude and stay inside ±Locator.latLimit. The eight tiles around it must meet its edges with
 * no gap or overlap.
 */
package rendaria;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import unnamed.Locator;
import unnamed.MapCanvas2;
import unnamed.MapTile;

/** The rules the map is drawn by: unnamed.Locator's Mercator tile grid, as MapCanvas2 and MapMarker use it. */
public class ProjectionTest {
    /**
     * The sample points include one just off 0,0 and two near latitude ±85 and longitude ±180, so
     * tile edges at the grid's limits and on both sides of each meridian are exercised.
     */
    static final double[][] PLACES = {{51.5035, -0.114}, {-33.86, 151.21}, {0.0001, -0.0001}, {84.9, 179.999}, {-84.9, -179.999}};
    static final int[] LEVELS = {1, 2, 15, 18};

    static MapTile tile(double lat, double lon, int level) {
        return new MapTile(Locator.tileCoords(lat, lon, level), level, 0, level);
    }

    @Test
    public void northIsDrawnAboveAndAPanStepIsThatManyPixels() {
        Locator.applyLayer(15);
        double lat = 51.5;
        // MapCanvas2.drawMarkersInRange and MapMarker: y = h/2 + toPixelY(lat0, lat)
        assertTrue(Locator.toPixelY(lat, 51.501, 15) < 0);
        MapCanvas2.currentLat = lat;
        // With MapCanvas2.currentLat at lat, latStep(100) must come back as 100 pixels upward at
        // level 15, within one pixel.
        assertEquals(-100, Locator.toPixelY(lat, lat + Locator.latStep(100), 15), 1);
    }

    @Test
    public void theTileOfAPointHoldsItAndIsOneTileOfPixelsInsideTheWorld() {
        for (int level : LEVELS) {
            for (double[] p : PLACES) {
                MapTile t = tile(p[0], p[1], level);
                String at = level + ": " + p[0] + "," + p[1];
                assertTrue(at, t.contains(p[0], p[1]));
                // point0X and point2X are the tile's south and north edges: seen from point2X,
                // point0X lies 256 pixels down, one tile. point1X is the tile's centre in pixels,
                // 128 down.
                assertEquals(at, 256, Locator.toPixelY(t.point2X, t.point0X, level), 0.01);
                assertEquals(at, 128, Locator.toPixelY(t.point1X, t.point0X, level), 0.01);
                assertTrue(at, t.point2X <= Locator.latLimit && t.point0X >= -Locator.latLimit);
            }
        }
    }

    @Test
    public void neighbourTilesMeetWithoutGapOrOverlap() {
        for (int level : LEVELS) {
            Locator.applyLayer(level);
            double span = Locator.lonStep(256);
            for (double[] p : PLACES) {
                MapTile t = tile(p[0], p[1], level);
                Set<String> seen = new HashSet<String>();
                for (double[] c : Locator.neighbourCentres(t.point0X, t.point1X, t.point2X, t.point1Y)) {
                    MapTile n = tile(c[0], c[1], level);
                    String at = level + ": " + p[0] + "," + p[1] + " by " + c[0] + "," + c[1];
                    // right is the neighbour's column offset in tile widths (span degrees of
                    // longitude), and up is the sign of its row offset; the north-east neighbour,
                    // for example, gives up 1 and right 1.
                    long right = Math.round((n.point1Y - t.point1Y) / span);
                    int up = Double.compare(n.point1X, t.point1X);
                    assertTrue(at, Math.abs(right) <= 1);
                    assertEquals(at, t.point1Y + right * span, n.point1Y, 1e-9);
                    // Edges must coincide exactly. A tile above starts where t ends (its point0X
                    // equals t's point2X), a tile below ends at t's point0X, and a tile in the
                    // same row shares t's point0X.
                    assertEquals(at, up > 0 ? t.point2X : t.point0X, up < 0 ? n.point2X : n.point0X, 0);
                    seen.add(up + " " + right);
                }
                // Eight distinct (up, right) pairs, none of them 0 0, means the centres name all
                // eight surrounding tiles and never t itself.
                assertEquals(8, seen.size());
                assertFalse(seen.contains("0 0"));
            }
        }
    }
}
