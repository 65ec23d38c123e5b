/*
 * Downloads map tile images over HTTP from the static map service at mapUrl, one tile at a time on
 * a background worker thread. enqueue pushes a tile onto the static queue, marks it loading and
 * starts a worker unless running shows one is already active. The worker drains the queue through
 * processQueue, newest tile first, and hands each response body to the tile and then to
 * ImageStore. Running out of memory empties the queue and asks MapCanvas to show a memory warning.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads map tile images from Google Static Maps API on a background thread.
 */
public final class StaticMapLoader
{

    /** Static queue of tiles that need to load images from the network. */
    public static Vector queue;
    /**
     * Set by the constructor; enqueue and startWorker are instance methods, while processQueue is
     * static and works only on the static queue.
     */
    public static StaticMapLoader instance;
    /**
     * Volatile so the worker thread's reset is visible to threads calling enqueue; it prevents a
     * second worker from starting while one is active.
     */
    public static volatile boolean running;
    public static String mapUrl = "http://maps.google.com/staticmap";

    static
    {
        instance = null;
        running = false;
    }

    /** Initializes a StaticMapLoader instance with an empty queue. */
    public StaticMapLoader()
    {
        // The queue is static, so creating a new loader replaces the queue of any earlier loader
        // and drops tiles still waiting there.
        queue = new Vector();
        running = false;
        instance = this;
    }

    /**
     * Adds a tile to a queue to be processed, and then processes it. The queue is a stack -- the most recently
     * added tiles are loaded first.
     */
    public final void enqueue(MapTile tile)
    {
        if (queue == null)
        {
            return;
        }

        queue.addElement(tile);
        // The tile is marked as loading as soon as it is queued, before any worker has picked it
        // up.
        tile.loading = true;
        startWorker();
    }

    private void startWorker()
    {
        if (queue == null)
        {
            return;
        }

        // While a worker is active, the new tile is picked up by that worker's loop instead of a
        // new thread.
        if (running)
        {
            return;
        }

        running = true;

        Thread worker = new Thread()
        {

            public final void run()
            {
                StaticMapLoader.processQueue();
                // The worker clears the flag after processQueue returns, including after the
                // out-of-memory returns, which skip the method's own reset, so the check below can
                // start a fresh worker.
                running = false;

                // a tile enqueued while this worker was finishing found running still set
                if (queue != null && queue.size() > 0)
                {
                    startWorker();
                }
            }
        };
        worker.start();
    }

    /**
     * Reads to end of stream in 1024-byte chunks and keeps the whole body in memory; a large body
     * can raise OutOfMemoryError, which processQueue handles.
     */
    private static byte[] readBody(DataInputStream dis) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;

        while ((n = dis.read(buffer)) != -1)
        {
            out.write(buffer, 0, n);
        }

        return out.toByteArray();
    }

    private static Image drawPlaceholder(String text, int bgc, int bdc, int tc)
    {
        // Builds a tile-sized image filled with the background colour, outlined in the border
        // colour one pixel inside the edge, with the text drawn at mid-height.
        Image image = Image.createImage(Locator.tileWidth, Locator.tileHeight);
        Graphics g = image.getGraphics();
        g.setColor(bgc);
        g.fillRect(0, 0, Locator.tileWidth, Locator.tileHeight);
        g.setColor(bdc);
        g.drawRect(1, 1, Locator.tileWidth - 2, Locator.tileHeight - 2);
        g.drawString(text + tc, image.getWidth() / 2 - Font.getDefaultFont().stringWidth(text) / 2, image.getHeight() / 2, Graphics.TOP | Graphics.LEFT);

        return image;
    }

    private static void showLoadError(Exception e, String s_text, int bgc, int bdc, MapTile tile)
    {
        // A placeholder is drawn only when the tile is still present in Locator.tiles at its row
        // and column; any error while drawing is ignored.
        if (tile == null)
        {
            return;
        }

        if (Locator.tiles == null)
        {
            return;
        }

        if (Locator.tiles[tile.row][tile.column] == null)
        {
            return;
        }

        try
        {
            tile.image = drawPlaceholder("Loading...", bgc, bdc, tile.index);
            tile.loading = false;
        }
        catch (Exception ee)
        {
        }
    }

    /**
     * Loads map images from the web.
     *
     * Fills images for tiles from queue by fetching their data via HTTP.
     */
    public static synchronized void processQueue()
    {
        // Synchronized on the class, so only one thread at a time runs this loop over the shared
        // queue.
        while (true)
        {
            try
            {
                if (queue == null)
                {
                    return;
                }

                if (queue.size() <= 0)
                {
                    return;
                }

                MapTile tile = null;

                while (queue != null && queue.size() > 0)
                {
                    try
                    {
                        if (queue == null)
                        {
                            return;
                        }

                        if (queue.size() <= 0)
                        {
                            return;
                        }
                        
                        // Looks at the newest tile without removing it; it is removed only after
                        // its download succeeds or fails.
                        tile = (MapTile) queue.elementAt(queue.size() - 1);
                        
                        // Null entries and tiles that are not ready to load are dropped without
                        // any request.
                        if (tile == null || !tile.isReadyToLoad())
                        {
                        	queue.removeElement(tile);
                        	
                        	continue;
                        }

                        // The request is built from the tile's fields; the height adds 33 plus
                        // tile.level to Locator.tileHeight.
                        String url = mapUrl + "?center=" +
                        	tile.point1X + "," + tile.point1Y + "&zoom=" +
                        	tile.row + "&size=" + Locator.tileWidth + "x" + (Locator.tileHeight + 33 + tile.level) +
                        	"&maptype=" + Locator.mapTypes[tile.column] + "&format=" + Config.imageFormat;

                        if (queue != null && tile != null)
                        {
                            HttpConnection connection = null;
                            DataInputStream dis = null;

                            try {
                                connection = (HttpConnection) Connector.open(url);
                                dis = connection.openDataInputStream();
                                byte[] data;

                                try
                                {
                                	// Only OutOfMemoryError from reading is handled here; an
                                	// IOException reaches the outer handlers.
                                	data = readBody(dis);
                                }
                                catch (OutOfMemoryError e)
                                {
                                    // On memory exhaustion, the streams are closed, the tile is
                                    // disabled and every waiting tile is dropped before the
                                    // warning is shown.
                                    if (dis != null)
                                    {
                                        dis.close();
                                    }

                                    if (connection != null)
                                    {
                                        connection.close();
                                    }

                                    if (tile != null)
                                    {
                                    	tile.disable();
                                    }

                                    queue.removeAllElements();
                                    MapCanvas.instance.showMemoryFull();

                                    return;
                                }

                                // The connection is closed before the bytes are handed to the
                                // tile, so it is released whatever decoding does.
                                if (dis != null)
                                {
                                    dis.close();
                                }

                                if (connection != null)
                                {
                                    connection.close();
                                }

                                try
                                {
                                    if (tile != null)
                                    {
                                    	// The tile receives the bytes first, and the same array is
                                    	// then passed to ImageStore for saving.
                                    	tile.setImageData(data);
                                    }

                                    if (ImageStore.instance != null)
                                    {
                                        ImageStore.instance.saveImage(tile, data);
                                    }
                                    
                                    if (queue == null)
                                    {
                                        return;
                                    }

                                    if (tile != null && queue != null)
                                    {
                                        // Removal happens only after both steps succeed; failures
                                        // in either step are handled by the catches below.
                                        queue.removeElement(tile);
                                    }

                                    tile = null;
                                }
                                catch (Exception e)
                                {
                                    // A decoding or saving failure shows a placeholder, releases
                                    // the tile's image if it was never loaded, removes the tile
                                    // and moves on to the next one.
                                    showLoadError(e, "Temp Not Avalilable", 0xeeeeee, 0xf0af00, tile);

                                    if (queue != null && tile != null)
                                    {
                                        tile.releaseImageIfUnloaded();
                                        queue.removeElement(tile);
                                    }

                                    tile = null;

                                    continue;
                                }
                                catch (OutOfMemoryError e)
                                {
                                    if (tile != null)
                                    {
                                        tile.disable();
                                    }
                                    
                                    if (queue != null)
                                    {
                                        queue.removeAllElements();
                                    }

                                    tile = null;
                                    MapCanvas.instance.showMemoryFull();

                                    return;
                                }
                            }
                            catch (ConnectionNotFoundException e)
                            {
                                // With no connection available, a placeholder is shown and the
                                // tile is dropped.
                                showLoadError(e, "No Connection", 0xeeeeee, 0xff0000, tile);
                                queue.removeElement(tile);
                                tile = null;
                            }
                            catch (NullPointerException e)
                            {
                                // A NullPointerException drops the tile without drawing a
                                // placeholder.
                                queue.removeElement(tile);
                                tile = null;
                            }
                            catch (Exception e)
                            {
                                // Other failures, including an IOException from opening or
                                // reading, show a placeholder and close whatever was opened; the
                                // tile is then removed by the check after this block.
                                showLoadError(e, e.toString(), 0xeeeeee, 0x00ff00, tile);

                                try
                                {
                                    if (dis != null)
                                    {
                                        dis.close();
                                    }

                                    if (connection != null)
                                    {
                                        connection.close();
                                    }
                                }
                                catch (IOException ee)
                                {
                                }
                            }
                            catch (OutOfMemoryError e)
                            {
                                if (tile != null)
                                {
                                	tile.disable();
                                }

                                if (queue != null)
                                {
                                	queue.removeAllElements();
                                }

                                MapCanvas.instance.showMemoryFull();

                                return;
                            }
                        }

                        if (queue == null)
                        {
                            return;
                        }

                        // Removes the tile when a handler above left it set, as the general
                        // exception path does.
                        if (tile != null)
                        {
                            queue.removeElement(tile);
                        }
                        
                        // keep at most three tiles waiting, dropping the oldest
                        while (queue != null && queue.size() >= 4)
                        {
                            try
                            {
                                if (queue.elementAt(0) != null)
                                {
                                    MapTile t = (MapTile) queue.elementAt(0);
                                    queue.removeElementAt(0);
                                    // Dropped tiles release their image if it never loaded, and
                                    // they are not fetched unless they are enqueued again.
                                    t.releaseImageIfUnloaded();
                                }
                                else
                                {
                                    queue.removeElementAt(0);
                                }
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }

                // Reached once the inner loop has emptied the queue, so the method then ends
                // through the reset below.
                break;
            }
            catch (OutOfMemoryError e)
            {
                // A memory error outside the inner handlers shows the warning and returns,
                // skipping the reset below, so the worker's own reset clears running.
                MapCanvas.instance.showMemoryFull();

                return;
            }
            catch (NullPointerException e)
            {
                // A NullPointerException or any other exception outside the inner loop ends the
                // pass, and running is then cleared.
                break;
            }
            catch (Exception e)
            {
                break;
            }
        }

        running = false;
    }
}
