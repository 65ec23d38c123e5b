package unnamed;

import java.util.Vector;

/**
 * Map engine: the tile grid of the static map service (Mercator, as the map images are drawn),
 * the zoom level and map type shown, and the start of a map view. Launcher extends it for a mate's
 * map.
 */
public class Locator {
    /** Tiles by zoom level and map; each MapTile registers itself in its vector. */
    public static Vector[][] tiles = null;
    /**
     * The index here is currentMap and the second index of tiles.
     */
    public static String[] mapTypes = {"roadmap", "satellite"};
    public static String[] mapNames = {"Map", "Satellite"};
    /** Zoom levels run from firstLevel to levelCount - 1, one fewer for the map than satellite. */
    public static int levelCount = 19;
    public static int firstLevel = 1;
    /**
     * applyLayer keeps currentLayer and zoomLevel equal.
     */
    public static int currentLayer = 15;
    public static int zoomLevel = 15;
    public static int currentMap = 0;
    public static int tileWidth = 256;
    public static int tileHeight = 256;
    /** The Mercator map's edge (85.0511), with room for rounding. */
    public static double latLimit = 85.0512;
    public static double lonLimit = 180.0;
    /** -1 for my own map, else the index of the mate shown. */
    public static int selectedIndex = -1;

    public MapCanvas2 canvas = null;

    public Locator() {
        selectedIndex = -1;
        // start() runs from the splash on its own thread, after a subclass has set its fields.
        new Thread() {
            public final void run() {
                ScreenManager.instance.show("Loading Map...", Locator.this);
            }
        }.start();
    }

    public final void start() {
        // tiles is filled with empty vectors before the loader and canvases start.
        tiles = new Vector[levelCount][mapTypes.length];
        for (int i = 0; i < levelCount; i++) {
            for (int j = 0; j < mapTypes.length; j++) {
                tiles[i][j] = new Vector();
            }
        }
        new StaticMapLoader();
        ImageStore.instance.loadAllEntries();
        new MapCanvas();
        new FlagHandler();
        showLocate();
        canvas.startTracking();
        showTrack();
    }

    public void showLocate() {
        canvas = new MapCanvas2();
    }

    public void showTrack() {
    }

    // ------------------------------------------------------------------------
    // Projection: pixels of the whole world at a zoom level, y growing southward.

    private static double worldSize(int zoom) {
        // This is 256 px times 2^zoom, for example 8388608 at zoom 15. The long shift avoids int
        // overflow at high zooms.
        return 256.0 * (1L << zoom);
    }

    private static double worldX(double lon, int zoom) {
        return (lon + 180.0) / 360.0 * worldSize(zoom);
    }

    private static double worldY(double lat, int zoom) {
        // Latitude 0 gives half the world size, and north of it y shrinks toward 0.
        double mercator = ln(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
        return (0.5 - mercator / (2 * Math.PI)) * worldSize(zoom);
    }

    private static double latitudeAt(double y, int zoom) {
        double mercator = (0.5 - y / worldSize(zoom)) * 2 * Math.PI;
        return Math.toDegrees(2 * atan(exp(mercator)) - Math.PI / 2);
    }

    private static double lonAt(double x, int zoom) {
        return x / worldSize(zoom) * 360.0 - 180.0;
    }

    // CLDC 1.1 has no log, exp or atan: each works on a small argument and scales back.
    private static double ln(double x) {
        // ln x = 2^20 ln(x^(1/2^20)): twenty square roots bring x near 1, where three series terms
        // are enough.
        for (int i = 0; i < 20; i++) {
            x = Math.sqrt(x);
        }
        double t = x - 1;
        return (t - t * t / 2 + t * t * t / 3) * (1 << 20);
    }

    private static double exp(double x) {
        // e^x = (e^(x/2^20))^(2^20): a series on the small argument, then twenty squarings.
        double t = x / (1 << 20);
        double y = 1 + t + t * t / 2 + t * t * t / 6;
        for (int i = 0; i < 20; i++) {
            y *= y;
        }
        return y;
    }

    private static double atan(double x) {
        // each step halves the angle
        for (int i = 0; i < 8; i++) {
            x = x / (1 + Math.sqrt(1 + x * x));
        }
        // Eight halvings leave the angle at 1/256 of the full one, hence the factor 256.
        return (x - x * x * x / 3 + x * x * x * x * x / 5) * 256;
    }

    /** {low corner, centre, high corner} as {lat, lon} of the grid tile holding the point. */
    public static double[][] tileCoords(double lat, double lon, int layer) {
        // The corners step half a tile: i = 0 is the south-west corner, 1 the centre and 2 the
        // north-east corner.
        int column = (int) Math.floor(worldX(lon, layer) / tileWidth);
        int row = (int) Math.floor(worldY(lat, layer) / tileHeight);
        double[][] corners = new double[3][2];
        for (int i = 0; i < 3; i++) {
            corners[i][0] = latitudeAt((row + 1 - i / 2.0) * tileHeight, layer);
            corners[i][1] = lonAt((column + i / 2.0) * tileWidth, layer);
        }
        return corners;
    }

    /** Centres {lat, lon} of the eight tiles around the tile with these latitudes and centre longitude. */
    public static double[][] neighbourCentres(double p0X, double p1X, double p2X, double p1Y) {
        // Half a tile beyond the north and south edges lands on the centres of the rows above and
        // below.
        double north = latitudeAt(worldY(p2X, currentLayer) - tileHeight / 2.0, currentLayer);
        double south = latitudeAt(worldY(p0X, currentLayer) + tileHeight / 2.0, currentLayer);
        double span = lonStep(tileWidth);
        return new double[][]{{north, p1Y}, {south, p1Y}, {p1X, p1Y + span}, {p1X, p1Y - span},
            {north, p1Y + span}, {north, p1Y - span}, {south, p1Y + span}, {south, p1Y - span}};
    }

    /** Degrees of latitude spanned by px pixels around the map centre at the zoom shown. */
    public static double latStep(double px) {
        // The step is scaled by the cosine of the centre latitude: at 60 degrees a pixel covers
        // half the degrees it covers in longitude.
        return lonStep(px) * Math.cos(Math.toRadians(MapCanvas2.currentLat));
    }

    public static double lonStep(double px) {
        // At zoom 15 a 256-pixel tile spans 360 * 256 / 8388608 = 0.010986 degrees.
        return px * 360.0 / worldSize(currentLayer);
    }

    public static double toPixelX(double dLon) {
        return dLon * worldSize(currentLayer) / 360.0;
    }

    /** Pixels from lat0 to lat, positive southward. */
    public static double toPixelY(double lat0, double lat, int zoom) {
        return worldY(lat, zoom) - worldY(lat0, zoom);
    }

    /** {px east, px north} of a tile centre from the view centre. */
    public static double[] projectOffset(double tileLat, double tileLon, double lat, double lon, int level) {
        return new double[]{worldX(tileLon, level) - worldX(lon, level), toPixelY(tileLat, lat, level)};
    }

    // ------------------------------------------------------------------------

    private static int lastLevel() {
        // This gives 17 for roadmap (map 0) and 18 for satellite.
        return levelCount - 1 - (currentMap == 0 ? 1 : 0);
    }

    public static int nextLayer(int layer, boolean up) {
        layer += up ? 1 : -1;
        // Clamped at both ends: raising 17 on the roadmap stays 17.
        return layer < firstLevel ? firstLevel : layer > lastLevel() ? lastLevel() : layer;
    }

    public static void applyLayer(int layer) {
        currentLayer = layer;
        zoomLevel = layer;
    }

    public static void selectMap(int index) {
        currentMap = index;
        // Switching to the roadmap at level 18 drops to 17 and tells MapCanvas2.
        if (currentLayer > lastLevel()) {
            applyLayer(lastLevel());
            MapCanvas2.mapLayer = currentLayer;
        }
    }

    /** Keeps the images of the tiles in view and lets the others go until they are needed again. */
    public static void storeTiles(int layer, int map, MapTile[] inView) {
        Vector all = tiles[layer][map];
        for (int i = 0; i < all.size(); i++) {
            MapTile tile = (MapTile) all.elementAt(i);
            boolean keep = false;
            for (int j = 0; j < inView.length && !keep; j++) {
                // Tiles are matched by identity, not by position.
                keep = inView[j] == tile;
            }
            if (!keep && tile.image != null) {
                tile.releaseImageIfUnloaded();
            }
        }
    }

    public static void clearAll() {
        // Does nothing when tiles is null.
        for (int i = 0; tiles != null && i < tiles.length; i++) {
            for (int j = 0; j < tiles[i].length; j++) {
                for (int k = 0; k < tiles[i][j].size(); k++) {
                    ((MapTile) tiles[i][j].elementAt(k)).disable();
                }
                tiles[i][j].removeAllElements();
            }
        }
    }

    /** Lets the tiles and the loader queue go. */
    public static void reset() {
        StaticMapLoader.queue = null;
        clearAll();
        tiles = null;
    }

    /** Memory full: everything stops and is let go before the map starts again. */
    public static void resetState() {
        // Same as stop.
        stop();
    }

    public static void stop() {
        MapCanvas2.running = false;
        LocationTracker2.running = false;
        PeriodicTracker.resetState();
        reset();
    }
}
