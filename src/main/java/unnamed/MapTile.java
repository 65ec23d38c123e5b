package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapTile {
    
    // Position of the tile in its Locator.tiles vector.
    public final int index;
    // Tile's row and column in Locator.tiles.
    public final int row, column;
    // Tile's zoom level.
    public int level = 0;
    // 2D coordinates of three corner points of the map tile.
    public double point0X;
    /**
     * Y coordinates are kept private; contains and getImage compare them as longitudes.
     */
    private double point0Y;
    public double point1X, point1Y;
    public double point2X;
    private double point2Y;
    // Tile Image, request id and loading state.
    public Image image = null;
    public int requestId = -1;
    /**
     * While loading is true, requestLoad never queues the tile again.
     */
    public boolean loading = false;
    private boolean discarded = false;

    // "Loading..." and Empty images for the loading or no map tile.
    public static Image loadingImage = null;
    public static Image emptyImage = null;

    // Constructors of the MapTile class.
    // First Constructor to construct from the given corner points, row, column and level.
    public MapTile(double[][] corners, int tileRow, int tileColumn, int tileLevel) {
        // Corner rows are {x, y}; index 0 is the low corner and 2 the high one, as contains
        // assumes.
        this.point0X = corners[0][0];
        this.point0Y = corners[0][1];
        this.point1X = corners[1][0];
        this.point1Y = corners[1][1];
        this.point2X = corners[2][0];
        this.point2Y = corners[2][1];
        this.row = tileRow;
        this.column = tileColumn;
        this.level = tileLevel;
        // The tile registers itself in its cell vector, and index records its position there; -1
        // means unregistered.
        if(Locator.tiles != null && Locator.tiles[tileRow][tileColumn] != null) {
            index = Locator.tiles[tileRow][tileColumn].size();
            Locator.tiles[tileRow][tileColumn].addElement(this);
            loading = false;
        }
        else {
            index = -1;
        }
    }

    // Second Constructor to construct from a position, row, column and request id, intended for new MapTile creation.
    public MapTile(int tileRow, int tileColumn, double latitude, double longitude, int tileRequestId) {
        // Latitude lon both zero, the maptile object is dummy and cannot be added in the Locator 2D tiles and return immediately.
        if((latitude == 0.0 && longitude == 0.0) || Locator.tiles == null) {
            // A 0,0 position marks a dummy tile; with row and column -1, isWaiting and
            // isReadyToLoad must not be called on it.
            this.column = -1;
            this.row = -1;
            index = -1;
            return;
        }
        this.row = tileRow;
        this.column = tileColumn;
        //Get the corner points for the given position from the Locator.
        double point[][] = Locator.tileCoords(latitude, longitude, this.row);
        // The tile's zoom level is its row.
        this.level = tileRow;
        this.point0X = point[0][0];
        this.point0Y = point[0][1];
        this.point1X = point[1][0];
        this.point1Y = point[1][1];
        this.point2X = point[2][0];
        this.point2Y = point[2][1];
        // image is none since it is being newly created, sets its requestId and loading state to true.
        this.requestId = tileRequestId;
        // New tiles start as loading, so requestLoad ignores them until reset or a failed decode
        // clears the flag.
        this.loading = true;
        // Add the tile to the Locator 2D tiles only when the position and the tile vector are available.
        if((latitude != 0.0 || longitude != 0.0) && Locator.tiles != null && Locator.tiles[tileRow][tileColumn] != null) {
            index = Locator.tiles[tileRow][tileColumn].size();
            Locator.tiles[tileRow][tileColumn].addElement(this);
        }
        else {
            index = -1;
        }
    }

    // Method to enqueue the MapTile to queue for loading the image for the tile.
    private void requestLoad() {
        //Returns immediately if the maptile state is already loading.
        if(loading) {
            return;
        }
        // Return immediately if the MapTile static queue is not available.
        if(StaticMapLoader.instance == null || StaticMapLoader.queue == null) {
            return;
        }
        // Submit the MapTile to StaticLoader queue to be considered for loading.
        StaticMapLoader.instance.enqueue(this);
    }

    // Method to get the image to draw for the map tile, using placeholders for out-of-range or unloaded tiles.
    public final Image getImage() {
        // Case for tile's out of range in latitude/longitude bounds for drawing, skip drawing tile.
        if ((point0X > Locator.latLimit || point0X < -Locator.latLimit || point2X > Locator.latLimit || point2X < -Locator.latLimit
                || point0Y > Locator.lonLimit || point0Y < -Locator.lonLimit || point2Y > Locator.lonLimit || point2Y < -Locator.lonLimit) && row != 1) {
            // Return the empty image for the non-use of map tile.
            return getEmptyImage();
        }
        // Case for row 1, If latitude and longitude are out of the range then just return black coloured blank image.
        if(row == 1 && 
            ( point0X > 90 || point0X < -90 || point2X > 90 || point2X < -90 
            || point0Y > 180 || point0Y < -180 || point2Y > 180 || point2Y < -180)) {
            // Row 1 uses the full world limits, ±90 and ±180, instead of Locator's limits.
            return getEmptyImage();
        }
        // Case for image is already loaded return the image to the caller.
        if(image != null) {
            return image;
        }
        // Case for image wasn't loaded, but requestId is a valid value then add the tile to the MapCanvas2 waitingTiles list.
        else if(requestId != -1 && MapCanvas2.instance != null && MapCanvas2.waitingTiles != null) {
            // A tile that already has a request is added to waitingTiles on every call while its image
            // is missing, so it can appear there more than once.
            MapCanvas2.waitingTiles.addElement(this);
            return getLoadingImage();
        }
        // Code for image wasn't loaded and unavailable in either place, initiate loading and return the loading image.
        requestLoad();
        // Return the loading image.
        return getLoadingImage();
    }

    // Method to confirm whether the tile is still waiting for its requested image.
    public final boolean isWaiting() {
        if(!discarded) {
            // requestId must be above 0; an id of 0 counts as not waiting.
            if(image == null && requestId > 0 && Locator.tiles[row][column].contains(this)) {
                return true;
            }
        }
        return false;
    }

    // Method to get the loading image, and initializes a loading image if none exists.
    private static Image getLoadingImage() {
        // Case for loading image not exist, there for BuildLoadingImage with default parameters for "..Loading"
        if(loadingImage == null) {
            // The loading image is built once and shared; it keeps the tile size of the first
            // call.
            buildLoadingImage("Loading...", 0xEEEEEE, 0xCCCCCC);
        }
        return loadingImage;
    }

    // Method to build the loading image from the specified parameters.
    private static void buildLoadingImage(String text, int fillColor, int borderColor) {
        loadingImage = Image.createImage(Locator.tileWidth, Locator.tileHeight);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Graphics g  = loadingImage.getGraphics();
        g.setFont(font);
        // Fill and Setting the color, and Drawing the Rectange box being drawn on the loading entire Image.
        g.setColor(fillColor);
        g.fillRect(0, 0, Locator.tileWidth, Locator.tileHeight);
        g.setColor(borderColor);
        g.drawRect(1,1, Locator.tileWidth - 2, Locator.tileHeight - 2);
        // Display the loading text at the center of the loading images.
        g.drawString(text, loadingImage.getWidth() / 2 - font.stringWidth(text) / 2, loadingImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
    }

    // Method to reset the map tile request and loading state.
    public final void reset() {
        this.requestId = -1;
        this.loading = false;
    }

    // Method to check whether the point 2D coordinates included in the square tile parts or not.
    public final boolean contains(double x, double y) {
        // The edges count as inside; x is tested against the low and high corners 0 and 2.
        if(x >= this.point0X && y >= this.point0Y && x <= this.point2X && y <= this.point2Y) {
            return true;
        }
        return false;
    }

    // Method to Set the empty image to the map tile if not present.
    private static Image getEmptyImage() {
        // Case for empty image available, return the available image from here.
        if(emptyImage != null) {
            return emptyImage;
        }

        // Code for if empty image not created, Then create and draw empty image into it and return it.
        emptyImage =  Image.createImage(Locator.tileWidth, Locator.tileHeight + 20);
        Graphics g = emptyImage.getGraphics();
        // Fill the color black with terminated point height and width, to make blank image.
        g.setColor(0);
        g.fillRect(0, 0, Locator.tileWidth, Locator.tileHeight + 20);
        return emptyImage;
    }

    // Release the tile image and clear a loading state that has no request.
    public final void releaseImageIfUnloaded() {
        this.image = null;
        // A pending request is kept; only a loading flag with no request id is cleared.
        if(this.loading && this.requestId < 0) {
            this.loading = false;
            this.requestId = -1;
        }
    }

    // Mark the tile as discarded and release its image and the shared empty image.
    public final void disable() {
        discarded = true;
        this.image = null;
        // Clearing the shared empty image frees memory for every tile; getEmptyImage rebuilds it
        // on next use.
        emptyImage = null;
        this.requestId = -1;
        // loading stays true so requestLoad never queues a discarded tile.
        this.loading = true;
        discarded = true;
    }

    // Method to set the Image data obtained from the loading queue to draw it into the canvas.
    public final void setImageData(byte[] data) {
        // Case for non-empty Image data of some valid length, then construct the Image from it, and draw it on the canvas.
        if(data != null && data.length > 1) {
            // The decoded image is cropped to tile width and to tile height plus 3 plus the zoom
            // level, e.g. 256+3+5=264 at level 5 with 256-pixel tiles.
            try {
                // Set the MapTile's image from the cropped decoded image.
                this.image = Image.createImage(Image.createImage(data, 0, data.length),
                                              0, 0, Locator.tileWidth, Locator.tileHeight + 3 + this.level, 0);
            } 
            // Case for invalid image data, use a placeholder and clear the request.
            catch (IllegalArgumentException e) {
                // The yellow border marks undecodable data; clearing the request lets
                // isReadyToLoad select the tile again.
                this.image = createPlaceholder("Loading...", 0xEEEEEE, 0xFFFF00);
                this.requestId = -1;
                this.loading = false;
            }
            // ignore other exceptions.
            catch (Exception e) {
            } 
            // Case for out of memory, discard the tile and notify the map canvas.
            catch (OutOfMemoryError e) {
                // After running out of memory the tile is discarded and no redraw is requested.
                MapCanvas2.clearing = true;
                this.image = null;
                this.disable();
                MapCanvas.instance.showMemoryFull();
                return;
            }
            // Case for MapCanvas2 instance, redraw the canvas from here.
            if(MapCanvas2.instance != null) {
                MapCanvas2.instance.redraw();
            }
        }
        // Case for Empty image Data, then assign the Loading image to the map image.
        else {
            // image set to different variation of loading image to loading in particular maptiles image.
            this.image = createPlaceholder("Loading...", 0xEEEEEE, 0x0033FF);
        }
        
    }

    // Method to confirm whether Locator tile's state is a valid one.
    public final boolean isReadyToLoad() {
        // Case for valid mapTile state for loading.
        if(!discarded && image == null && requestId < 0 && Locator.tiles != null 
            && Locator.tiles[row] != null && Locator.tiles[row][column] != null 
            && Locator.tiles[row][column].contains(this)) {
            // A tile is loadable only if it is not discarded, has no image or request, and is
            // still in its cell vector.
            return true;
        }
        // Case for Invalid mapTile state for loading.
        return false;
    }

    // Method to build a maptile image for colour and given text.
    private static Image createPlaceholder(String text, int fillColor, int borderColor) {
        Image image = Image.createImage(Locator.tileWidth, Locator.tileHeight);
        Graphics g  = image.getGraphics();
        // Draw a Dummy Map tile Image, initialize the graphics and Draw filled rectangle on it with given color.
        g.setColor(fillColor);
        g.fillRect(0, 0, Locator.tileWidth, Locator.tileHeight);
        g.setColor(borderColor);
        g.drawRect(1, 1, Locator.tileWidth - 2, Locator.tileHeight - 2);
        g.drawString(text, 
                     image.getWidth() / 2 - Font.getDefaultFont().stringWidth(text) / 2,
                     image.getHeight() / 2,
                     Graphics.TOP | Graphics.LEFT);        
        return image;
    }
}
