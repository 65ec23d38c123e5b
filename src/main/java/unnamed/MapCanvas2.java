package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import rendaria.basic.RendaRia;

/**
 * Full-screen map view. Its static flags are read and written by the key-polling worker, the
 * tile loader, the progress, busy and clearing threads and the UI thread, with no locking. Each
 * thread checks its flag once per loop pass.
 */
public class MapCanvas2 extends GameCanvas implements Runnable, CommandListener {
	public static Image invalidIcon = null;
	public static Image validIcon = null;
	public static MapCanvas2 instance = null;
	private Thread worker = null;
	public static double currentLat, currentLon;

	private int heading = 0;
	public int panStep = 1;
	private int centerX = 0;
	private int centerY = 0;

	private int width;
	private int height;

	// the menu commands
	public Command exitCommand;
	public Command clearMapsCommand;
	public Command gpsDetailsCommand;
	public Command keyTipsCommand;
	public Command trackMatesCommand;
	public Command chatCommand;
	public Command settingsCommand;
	public Command createFlagCommand;
	private Command flagManagerCommand;

	// The class flag variables
	public static boolean panning = false;
	public static boolean running = true;
	public static boolean showDetails = false;
	public static boolean clearing = false;
	public static boolean progressRunning = false;
	public static int progressMax = 20;
	public static int progressValue = 0;
	private int progressStep = 10;
	public static int mapLayer = Locator.currentLayer;
	private int flagIndex = -1;
	public static boolean suppressLabels = false;
	public static boolean busy = false;
	public static boolean loadingTiles = false;
	public static Vector waitingTiles = null;

	/**
	 * Constructs the canvas class
	 * 
	 */
	public MapCanvas2() {
		// Passing false keeps key events going to keyReleased. The worker also polls getKeyStates
		// for held direction keys.
		super(false);
		setFullScreenMode(true);
		flagIndex = Config.builtInFlags.length;
		clearing = false;
		progressRunning = false;
		loadingTiles = false;
		waitingTiles = new Vector();
		panning = false;
		currentLat = getLatitude();
		showDetails = false;
		// Both sides are capped at 640 px, so every drawing and centring calculation works within
		// at most 640x640.
		width = DisplayRefresher.screenWidth > 640 ? 640
				: DisplayRefresher.screenWidth;
		height = DisplayRefresher.screenHeight > 640 ? 640
				: DisplayRefresher.screenHeight;

		gpsDetailsCommand = new Command("GPS Details", Command.SCREEN, 0);
		trackMatesCommand = new Command("Track Mates", Command.SCREEN, 1);
		chatCommand = new Command("Chat Window", Command.SCREEN, 2);
		createFlagCommand = new Command("Create Flag", Command.SCREEN, 3);
		flagManagerCommand = new Command("Flag Manager", Command.SCREEN, 4);
		keyTipsCommand = new Command("Key Tips", Command.SCREEN, 5);
		clearMapsCommand = new Command("Clear All Maps", Command.SCREEN, 6);
		settingsCommand = new Command("Settings", Command.SCREEN, 7);
		exitCommand = new Command("Exit", Command.SCREEN, 8);
		
		this.setCommandListener(this);
		this.addCommand(clearMapsCommand);
		this.addCommand(gpsDetailsCommand);
		this.addCommand(trackMatesCommand);
		this.addCommand(createFlagCommand);
		this.addCommand(flagManagerCommand);
		this.addCommand(chatCommand);
		this.addCommand(settingsCommand);
		this.addCommand(keyTipsCommand);
		this.addCommand(exitCommand);
		instance = this;
	}

	/**
	 * Start the tracking process
	 * 
	 */
	public final void startTracking() {
		// Tiles are placed relative to this centre, so it must be set before moveTo draws
		// anything.
		this.centerX = this.width / 2;
		this.centerY = this.height / 2;
		double lat = getLatitude();
		double lon = getLongitude();
		int bearing = getBearing();
		worker = new Thread(this);
		running = true;
		this.moveTo(lat, lon, bearing);
		if (worker != null)
			worker.start();
		// Only the field is cleared; the started thread keeps running until the running flag goes
		// false.
		worker = null;
		startFollowing();
	}

	/**
	 * Starts the tile loader and polls the key states
	 * 
	 */
	public void run() {
		this.startTileLoader();
		this.redraw();
		ScreenManager.hide(this);
		// Polls held keys every 30 ms until stopAll sets running to false.
		while (running) {
			int keyState = getKeyStates();
			handleKeyStates(keyState);
			try {
				Thread.sleep(30);
			} catch (Exception exc) {
			}
		}
	}

	public final void startTileLoader() {
		new Thread() {
			public void run() {
				while (MapCanvas2.running) {
					MapCanvas2.loadWaitingTiles();
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
					}
				}
			}
		}.start();
	}

	/**
	 * Drains waitingTiles from the front and hands each tile still waiting to the ImageStore. The
	 * loadingTiles flag stops a second pass from starting while one is still draining.
	 */
	public static void loadWaitingTiles() {
		try {
			// check if still updating
			if (loadingTiles)
				return;
			// check if Vector setup
			if (waitingTiles == null)
				return;
			// check if tiles are waiting
			if (waitingTiles.size() > 0) {
				// flag status
				loadingTiles = true;
				// the tile placeholder
				MapTile tile = null;
				// loop all waiting tiles
				while (waitingTiles.size() > 0 && running && instance != null) {
					synchronized (waitingTiles) {
						// get the first tile, unless a clear emptied the store
						tile = waitingTiles.size() > 0 && waitingTiles.elementAt(0) != null ? (MapTile) waitingTiles
								.elementAt(0) : null;
						// remove the tile from the list
						waitingTiles.removeElement(tile);
					}
					// check if waiting image
					if (tile != null && tile.isWaiting())
						ImageStore.instance.loadImage(tile);
				}
				// flag complete
				loadingTiles = false;
			}
		} catch (OutOfMemoryError e) {
			// show memory alert
			MapCanvas.instance.showMemoryFull();
		}
	}

	/**
	 * Catches keys on device
	 * 
	 * @param keyState
	 */
	private void handleKeyStates(int keyState) {
		// Zero means no key is held, so nothing moves.
		if (keyState == 0)
			return;
		// Each poll while a direction is held raises panStep by one, up to 10, so the pan step grows
		// the longer the key is held. Holding for 5 polls (about 150 ms) pans by the step for panStep
		// 5. keyReleased sets panStep back to 1.
		if ((keyState & GameCanvas.LEFT_PRESSED) != 0) {
			panStep++;
			if (panStep > 10)
				panStep = 10;
			MapCanvas2.panning = true;
			stopFollowing();
			// The heading passed for a pan is the compass direction of travel: 270 west, 90 east,
			// 0 north, 180 south.
			moveTo(currentLat, currentLon - Locator.lonStep(panStep), 270);
		} else if ((keyState & GameCanvas.RIGHT_PRESSED) != 0) {
			panStep++;
			if (panStep > 10)
				panStep = 10;
			MapCanvas2.panning = true;
			stopFollowing();
			moveTo(currentLat, currentLon + Locator.lonStep(panStep), 90);
		} else if ((keyState & GameCanvas.UP_PRESSED) != 0) {
			panStep++;
			if (panStep > 10)
				panStep = 10;
			MapCanvas2.panning = true;
			stopFollowing();
			moveTo(currentLat + Locator.latStep(panStep), currentLon, 0);
		} else if ((keyState & GameCanvas.DOWN_PRESSED) != 0) {
			panStep++;
			if (panStep > 10)
				panStep = 10;
			MapCanvas2.panning = true;
			stopFollowing();
			moveTo(currentLat - Locator.latStep(panStep), currentLon, 180);
		}
	}

	public void keyReleased(int keyCode) {
		suppressLabels = false;
		panStep = 1;
		int key = getGameAction(keyCode);
		if (key == GameCanvas.FIRE) {
			showDetails = !showDetails;
			redraw();
			return;
		}
		switch (keyCode) {
		case Canvas.KEY_NUM1:
			changeLayer(false);
			return;
		case Canvas.KEY_NUM3:
			changeLayer(true);
			return;
		case Canvas.KEY_NUM0:
			startFlashing();
			MapCanvas2.stopPanning();
			moveTo(this.getLatitude(), this.getLongitude(), this.getBearing());
			return;
		case Canvas.KEY_NUM9:
			// Cycles the mode through 1, 2, 3 and back to 1. A mode of 3 gives (3 % 3) + 1 = 1.
			FlagHandler.mode = (FlagHandler.mode % 3) + 1;
			MapMarker.selectedIndex = -1;
			redraw();
			return;
		case Canvas.KEY_NUM7:
			FlagEditor.instance.showAt(currentLat, currentLon);
			return;
		case Canvas.KEY_STAR:
			if (FlagHandler.flags != null && FlagHandler.flags.size() > 0) {
				startBusyAnimation();
				// Steps through the flags and wraps to 0. With 3 flags, an index of 2 becomes 3
				// and is then reset to 0. The starting value comes from Config.builtInFlags.length.
				flagIndex = (flagIndex % FlagHandler.flags.size()) + 1;
				if (flagIndex >= FlagHandler.flags.size())
					flagIndex = 0;
				FlagHandler.showOnMap(flagIndex);
				busy = false;
				return;
			}
			break;
		case Canvas.KEY_POUND:
			startBusyAnimation();
			// Toggles between map 0 and map 1.
			selectMap(Locator.currentMap == 0 ? 1 : 0);
			busy = false;
			return;
		}
	}

	public final void startBusyAnimation() {
		busy = true;
		new Thread() {
			public void run() {
				Graphics g = MapCanvas2.this.getGraphics();
				int stepStart = 1;
				int stepEnd = 6;
				int dark = 0x222222;
				int light = 0xaaaaaa;
				int count = stepStart;
				while (MapCanvas2.busy) {
					// Moves the dark square along six positions, one per 50 ms pass. The 8 px
					// squares sit 16 px apart, starting 48 px left of centre, so they span 96 px.
					// They are drawn 34 px above the bottom edge.
					count = (count % stepEnd) + 1;
					int xpos = MapCanvas2.this.width / 2 - 48;
					for (int i = stepStart; i <= stepEnd; i++) {
						g.setColor(i == count ? dark : light);
						g.fillRect(xpos, MapCanvas2.this.height
								- (8 + 26), 8, 8);
						flushGraphics(xpos, MapCanvas2.this.height
								- (8 + 26), 8, 8);
						xpos += 8 * 2;
					}
					try {
						Thread.sleep(50);
					} catch (Exception e) {
						// An interrupt ends the animation. The final redraw then repaints over the
						// squares.
						MapCanvas2.busy = false;
					}
				}
				MapCanvas2.busy = false;
				MapCanvas2.this.redraw();
			}
		}.start();
	}

	/**
	 * <p>
	 * Draw the new map according to new location
	 * </p>
	 * 
	 * @param lat
	 * @param lon
	 */
	public final void moveTo(double lat, double lon, int bearing) {
		try {
			if (clearing)
				return;

			if (Locator.tiles == null
					|| Locator.tiles[Locator.currentLayer][Locator.currentMap] == null)
				return;

			// A coordinate past the limit wraps to the opposite edge rather than being clamped.
			// For example, maxLat + 0.1 becomes -maxLat.
			if (lat > Locator.latLimit || lat < -Locator.latLimit
					|| lon > Locator.lonLimit || lon < -Locator.lonLimit) {
				lat = lat > Locator.latLimit ? -Locator.latLimit
						: lat < -Locator.latLimit ? Locator.latLimit : lat;
				lon = lon > Locator.lonLimit ? -Locator.lonLimit
						: lon < -Locator.lonLimit ? Locator.lonLimit : lon;
			}

			currentLat = lat;
			currentLon = lon;
			heading = bearing;

			MapTile mapTile = findTile(lat, lon);
			if (mapTile == null)
				return;
			// Stops when the tile store is empty or holds fewer entries than the tile's index.
			if (Locator.tiles[Locator.currentLayer][Locator.currentMap]
					.size() <= 0
					|| Locator.tiles[Locator.currentLayer][Locator.currentMap]
							.size() < mapTile.index)
				return;

			double[][] data = Locator.neighbourCentres(mapTile.point0X,
					mapTile.point1X, mapTile.point2X, mapTile.point1Y);
			// Slot 0 is the tile under the position. Slots 1 to 8 take neighbours from
			// neighbourCentres; the first centre with a zero coordinate ends the list and leaves the
			// remaining slots null.
			MapTile[] maps = new MapTile[9];
			maps[0] = mapTile;
			for (int i = 0; i < maps.length - 1; i++) {
				maps[i + 1] = null;
				if (data[i][0] == 0 || data[i][1] == 0)
					break;
				maps[i + 1] = findTile(data[i][0], data[i][1]);
			}

			// save nearest map tile for future reference
			Locator.storeTiles(Locator.currentLayer, Locator.currentMap, maps);
			// drawMap sets currentLat/currentLon again, so callers always see the last drawn
			// position.
			drawMap(lat, lon, maps);
		} catch (OutOfMemoryError e) {
			// show memory alert
			MapCanvas.instance.showMemoryFull();
			return;
		} catch (NullPointerException e) {
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Builds current map view
	 * 
	 * @param lat
	 * @param lon
	 * @param maps
	 */
	public final void drawMap(double lat, double lon, MapTile[] maps) {
		try {
			if (clearing)
				return;

			// set current values of location
			currentLat = lat;
			currentLon = lon;
			double[][] corners = computeBounds();
			Graphics g = this.getGraphics();
			// backfill
			g.setColor(0xEEEEEE);
			g.fillRect(0, 0, width, height);
			// checks
			if (StaticMapLoader.queue == null)
				return;
			// create the map
			for (int i = maps.length - 1; i >= 0; i--) {
				// check for required Vector
				if (Locator.tiles == null
						|| Locator.tiles[Locator.currentLayer][Locator.currentMap] == null)
					return;
				// Null slots come from the neighbour list ending early in moveTo.
				if (maps[i] == null)
					continue;
				// check for ready vector
				if (Locator.tiles[Locator.currentLayer][Locator.currentMap]
						.size() <= maps[i].index)
					return;
				// check validity
				if (clearing)
					continue;
				// get map tiles centre location
				double[] bits = Locator.projectOffset(maps[i].point1X,
						maps[i].point1Y, lat, lon, maps[i].level);
				Image img = maps[i].getImage();
				// check available
				if (img != null)
					g.drawImage(img, (int) Math.ceil(centerX + bits[0]),
							(int) Math.ceil(centerY - bits[1]),
							Graphics.HCENTER | Graphics.VCENTER);
			}
			// draw the flags
			FlagHandler.drawFlags(g, corners);
			// draw heading
			drawCompass(g, heading);
			// The user marker is drawn only while the map is not following; a pan key stops following
			// through stopFollowing.
			if (!isFollowing())
				drawMarkersInRange(g, corners);
			// allow for extra drawing
			drawExtras(g, width);
			ChatForm.drawNotice(g);
			// draw connection status
			this.drawStatus(g);
			// show graphics
			flushGraphics(0, 0, width, height);
			corners[0] = null;
			corners[1] = null;
			corners[2] = null;
			busy = false;
			return;
		} catch (OutOfMemoryError e) {
			// show memory error
			MapCanvas.instance.showMemoryFull();
			return;
		} catch (NullPointerException e1) {
			return;
		} catch (Exception e) {
			return;
		}
	}

	public void drawStatus(Graphics g) {
		try {
			String statusValue = LocationStore.fetchStatus;
			Image statusIcon = null;
			// Any status other than "VALID" shows the invalid icon. A null status throws here, the
			// exception is swallowed and no icon is drawn.
			if (statusValue.equalsIgnoreCase("VALID"))
				statusIcon = MapCanvas2.validIcon;
			else
				statusIcon = MapCanvas2.invalidIcon;
			g.drawImage(statusIcon, this.width, 0, Graphics.TOP
					| Graphics.RIGHT);
		} catch (Exception e) {
		}
	}

	private double[][] computeBounds() {
		double[][] rtn = new double[][] { { 0, 0 },
				{ this.currentLat, this.currentLon }, { 0, 0 } };
		// Returns {top-right, centre, bottom-left}. The top edge gets an extra 7.5 px of
		// half-height that the bottom edge does not.
		rtn[0][0] = this.currentLat
				+ Locator.latStep((this.height + 7.5) / 2.0);
		rtn[0][1] = this.currentLon + Locator.lonStep(this.width / 2.0);
		rtn[2][0] = this.currentLat - Locator.latStep(this.height / 2.0);
		rtn[2][1] = this.currentLon - Locator.lonStep(this.width / 2.0);
		return rtn;
	}

	public void drawExtras(Graphics g, int wd) {
	}

	/**
	 * Shows the info bubble
	 * 
	 * @param g
	 * @param cntrX
	 * @param cntrY
	 */
	private void drawInfoBubble(Graphics g, int cntrX, int cntrY) {
		try {
			Font fnt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
			int txtHgt = fnt.getHeight();
			g.setFont(fnt);

			String[] lines = new String[5];
			lines[0] = "Date: " + getDate();
			lines[1] = "Time: " + getTime();
			lines[2] = "Lat: " + getLatitude();
			lines[3] = "Lon: " + getLongitude();
			lines[4] = "Speed " + getSpeed();

			int wd = 0, ht = 0;
			for (int i = 0; i < lines.length; i++) {
				int test = fnt.stringWidth(lines[i]) > wd ? fnt.stringWidth(lines[i])
						: wd;
				wd = test;
			}

			// The box is five text lines tall plus 5 px. It sits 45 px above the anchor, and the
			// triangle forms a pointer down to 5 px above the anchor.
			ht = ((txtHgt * 5));
			wd += 10;

			g.setColor(0xEEEEEE);
			g.fillRoundRect(cntrX - (wd / 2), cntrY - 45 - ht, wd, ht + 5, 10,
					10);
			g.setColor(0x12127D);
			g.drawRoundRect(cntrX - (wd / 2), cntrY - 45 - ht, wd, ht + 5, 10,
					10);

			g.setColor(0xEEEEEE);
			g.fillTriangle(cntrX, cntrY - 5, cntrX - 10, cntrY - 45,
					cntrX + 10, cntrY - 45);
			g.setColor(0x12127D);
			g.drawLine(cntrX, cntrY - 5, cntrX - 10, cntrY - 40);
			g.drawLine(cntrX, cntrY - 5, cntrX + 10, cntrY - 40);

			// Starting at six line heights puts the first line at cntrY - 40 - 5*txtHgt. Each
			// following line moves down by one line height.
			int start = txtHgt * 6;
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i],
						cntrX - (fnt.stringWidth(lines[i]) / 2), cntrY - 40
								- (start - txtHgt), Graphics.TOP
								| Graphics.LEFT);
				start -= txtHgt;
			}
			lines[0] = null;
			lines[1] = null;
			lines[2] = null;
			lines[3] = null;
			lines[4] = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a compass at the center of the screen
	 * 
	 * @param g
	 * @param bearing
	 */
	public final void drawCompass(Graphics g, int bearing) {
		// add suppression
		if (MapCanvas2.panning && MapCanvas2.suppressLabels)
			return;
		int angle = 0;
		// Turns a compass bearing into a screen angle, where 0 points right and angles turn
		// clockwise. Bearing 0 gives 270, which points up; bearing 90 gives 0, which points right.
		// A negative bearing leaves the angle at 0.
		if (bearing >= 90) {
			angle = bearing - 90;
		} else if (bearing < 90 && bearing >= 0) {
			angle = 270 + bearing;
		}
		int angle2 = 0, angle3 = 0;

		// The wing points lie 110 degrees to either side of the tip, since 250 is the same as
		// -110. The range fix only affects values above 360, which cos and sin do not need anyway.
		angle2 = angle + 110;
		if (angle2 > 360)
			angle2 -= 360;
		angle3 = angle + 250;
		if (angle3 > 360)
			angle3 -= 360;

		int centerX = this.width / 2;
		int centerY = (this.height / 2) + 15;

		// While panning, a crosshair replaces the arrow. With a short side of 240, far = 20 and
		// near = 5, so each arm runs from 5 px to 20 px from the centre and is drawn two pixels
		// thick.
		if (MapCanvas2.panning) {
			g.setColor(0xCC0099);
			int wid = this.height > this.width ? this.width : this.height;
			int far = wid / 12;
			int near = far / 4;
			g.drawLine(centerX - far, centerY, centerX - near, centerY);
			g.drawLine(centerX + far, centerY, centerX + near, centerY);
			g.drawLine(centerX, centerY - far, centerX, centerY - near);
			g.drawLine(centerX, centerY + far, centerX, centerY + near);
			// offset once right
			g.drawLine(centerX - far, centerY + 1, centerX - near, centerY + 1);
			g.drawLine(centerX + far, centerY + 1, centerX + near, centerY + 1);
			g.drawLine(centerX + 1, centerY - far, centerX + 1, centerY - near);
			g.drawLine(centerX + 1, centerY + far, centerX + 1, centerY + near);

			return;

		}

		int adjWid = 0, adjFar = 0;
		if (this.height <= this.width) {
			// The arrow scales with the shorter screen side. A short side of 240 gives a 24 px tip
			// and 12 px wings.
			adjWid = height / 10;
			adjFar = height / 20;
		} else if (this.height > this.width) {
			adjWid = width / 10;
			adjFar = width / 20;
		}

		int northX = 0, northY = 0;
		int eastX = 0, eastY = 0;
		int westX = 0, westY = 0;

		northX = centerX + (int) (adjWid * Math.cos(Math.toRadians(angle)));
		northY = centerY + (int) (adjWid * Math.sin(Math.toRadians(angle)));
		eastX = centerX + (int) (adjFar * Math.cos(Math.toRadians(angle2)));
		eastY = centerY + (int) (adjFar * Math.sin(Math.toRadians(angle2)));
		westX = centerX + (int) (adjFar * Math.cos(Math.toRadians(angle3)));
		westY = centerY + (int) (adjFar * Math.sin(Math.toRadians(angle3)));

		if (showDetails && !MapCanvas2.panning)
			drawInfoBubble(g, centerX, centerY);

		if (!MapCanvas2.panning) {
			g.setColor(this.colorFor(true));
			g.fillTriangle(centerX, centerY, northX, northY, eastX, eastY);
			g.setColor(this.colorFor(false));
			g.fillTriangle(centerX, centerY, northX, northY, westX, westY);
		}
	}

	public int colorFor(boolean flag) {
		return flag ? 0x66B3 : 0x487D;
	}

	/**
	 * Draws the user's position marker when it lies within the given bounds
	 * 
	 * @param g
	 * @param bounds
	 */
	public final void drawMarkersInRange(Graphics g, double[][] bounds) {

		double lat = getLatitude();
		double lon = getLongitude();
		// check if user in range
		if ((lat > bounds[0][0]) || (lat < bounds[2][0]) || (lon > bounds[0][1])
				|| (lon <= bounds[2][1]))
			return;
		int bearing = getBearing();
		int width = this.width / 2;
		int height = (this.height / 2);
		int xpos = width
				- (int) Math.ceil(Locator.toPixelX(currentLon - lon));
		if ((xpos > this.width) || (xpos < -15))
			return;
		int ypos = height
				+ (int) Math.ceil(Locator.toPixelY(currentLat, lat,
						Locator.zoomLevel)) + 15;
		if ((xpos > this.width) || (xpos < -15))
			return;
		if ((ypos > this.height) || (ypos < -15))
			return;
		if (MapCanvas2.showDetails)
			this.drawInfoBubble(g, xpos, ypos);
		int an = 0;
		if (bearing >= 90) {
			an = bearing - 90;
		} else if (bearing < 90 && bearing >= 0) {
			an = 270 + bearing;
		}
		int an2 = 0, an3 = 0;

		an2 = an + 110;
		if (an2 > 360)
			an2 -= 360;
		an3 = an + 250;
		if (an3 > 360)
			an3 -= 360;

		double adjWid = 0;
		double adjFar = 0;
		// calculate adjustments required
		if (this.height <= this.width) {
			adjWid = this.height / 10;
			adjFar = this.height / 20;
		} else if (this.height > this.width) {
			adjWid = this.width / 10;
			adjFar = this.width / 20;
		}
		int northX = 0, northY = 0;
		int eastX = 0, eastY = 0;
		int westX = 0, westY = 0;

		northX = xpos + (int) (adjWid * Math.cos(Math.toRadians(an)));
		northY = ypos + (int) (adjWid * Math.sin(Math.toRadians(an)));
		eastX = xpos + (int) (adjFar * Math.cos(Math.toRadians(an2)));
		eastY = ypos + (int) (adjFar * Math.sin(Math.toRadians(an2)));
		westX = xpos + (int) (adjFar * Math.cos(Math.toRadians(an3)));
		westY = ypos + (int) (adjFar * Math.sin(Math.toRadians(an3)));

		g.setColor(this.colorFor(true));
		g.fillTriangle(xpos, ypos, northX, northY, eastX, eastY);

		g.setColor(this.colorFor(false));
		g.fillTriangle(xpos, ypos, northX, northY, westX, westY);
	}

	/**
	 * Force redraw of the screen
	 * 
	 */
	public final void redraw() {
		moveTo(currentLat, currentLon, heading);
	}

	/**
	 * <p>
	 * Find the tile for the given location
	 * </p>
	 * 
	 * @param lat
	 * @param lon
	 * @return
	 */
	public final MapTile findTile(double lat, double lon) {
		if (Locator.tiles == null
				|| Locator.tiles[Locator.currentLayer][Locator.currentMap] == null)
			return null;
		for (int j = 0; j < Locator.tiles[Locator.currentLayer][Locator.currentMap]
				.size(); j++) {
			// find matching tile
			if (Locator.tiles[Locator.currentLayer][Locator.currentMap]
					.size() <= j)
				break;
			if (Locator.tiles[Locator.currentLayer][Locator.currentMap]
					.elementAt(j) != null)
				if (((MapTile) Locator.tiles[Locator.currentLayer][Locator.currentMap]
						.elementAt(j)).contains(lat, lon))
					return (MapTile) Locator.tiles[Locator.currentLayer][Locator.currentMap]
							.elementAt(j);
		}
		// can not find tile, so create a new one
		return createTile(lat, lon);
	}

	/**
	 * @param lat
	 * @param lon
	 * @return A MapTile object for the given location coordinates
	 */
	public static MapTile createTile(double lat, double lon) {
		// find baseTile
		double[][] bounds = Locator.tileCoords(lat, lon,
				Locator.currentLayer);
		MapTile mapTile = new MapTile(bounds, Locator.currentLayer,
				Locator.currentMap, Locator.zoomLevel);
		return mapTile;
	}

	/**
	 * Handles the events for menu commands
	 * 
	 */
	public void commandAction(Command mnu, Displayable screen) {
		if (mnu == exitCommand) {
			exitApp();
		} else if (mnu == clearMapsCommand) {
			MapCanvas.instance.showDeleteConfirm();
		} else if (mnu == gpsDetailsCommand) {
			stopAll();
			DisplayRefresher.refresh();
		} else if (mnu == keyTipsCommand) {
			MapCanvas.instance.showTips();
		} else if (mnu == trackMatesCommand) {
			stopAll();
			new MatesForm(2, 2);
		} else if (mnu == this.chatCommand) {
			stopAll();
			new MatesForm(2, 1);
		} else if (mnu == this.settingsCommand) {
			new SettingsForm(MapCanvas2.this);
		} else if (mnu == this.flagManagerCommand) {
			FlagHandler.refreshList();
		} else if (mnu == this.createFlagCommand) {
			FlagEditor.instance.showAt(currentLat, currentLon);
		}
	}

	/**
	 * Makes sure map levels are interchangeable
	 * 
	 */
	public final void selectMap(int index) {
		setSuppressed(true);
		Locator.selectMap(index);
		setSuppressed(false);
		redraw();
		busy = false;
	}

	/**
	 * Quits the application
	 * 
	 */
	public void exitApp() {
		this.stopAll();
		// save the location if only valid
		if ("VALID".equalsIgnoreCase(LocationStore.fetchStatus)) {
			LocationStore.saveLocation(LocationStore.savedLatitude,
					LocationStore.savedLongitude);
		}
		LocationStore.closeStore();
		RendaRia.midlet.destroyApp(true);
	}

	/**
	 * Clears out all of the map-files stored on the device
	 * 
	 */
	public final void clearMaps() {
		clearing = true;
		ScreenManager.instance.show(" Clearing Maps...", true);
		startClearing();
	}

	/**
	 * Launches a separate thread to clear the cache
	 * 
	 */
	public final void startClearing() {
		new Thread() {
			public void run() {
				MapCanvas2.this.doClearMaps();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				ScreenManager.hide(MapCanvas2.instance);
			}
		}.start();
	}

	/**
	 * Clears out all of the map-files stored on the device
	 * 
	 */
	public final void doClearMaps() {
		clearing = true;
		if (StaticMapLoader.queue != null)
			StaticMapLoader.queue.removeAllElements();
		if (waitingTiles != null) {
			// Each tile is disabled before its slot is nulled and the vector emptied; the lock
			// keeps the tile loader from taking entries meanwhile.
			synchronized (waitingTiles) {
				for (int i = 0; i < waitingTiles.size(); i++) {
					((MapTile) waitingTiles.elementAt(i)).disable();
					MapCanvas2.waitingTiles.setElementAt(null, i);
				}
				MapCanvas2.waitingTiles.removeAllElements();
			}
		}
		// clear maps
		Locator.clearAll();
		ImageStore.instance.clearStore();
		// wait
		try {
			// Pauses 2 s before redrawing after the caches are emptied.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}

		double lat = currentLat;
		double lon = currentLon;
		int bearing = heading;
		if (LocationTracker2.following) {
			lat = getLatitude();
			lon = getLongitude();
			bearing = getBearing();
			heading = bearing;
		}
		clearing = false;
		// A latitude or longitude of exactly 0.0 is treated as no fix, and tracking is started
		// instead of drawing.
		if (!(lat == 0.0 || lon == 0.0)) {
			this.moveTo(lat, lon, bearing);
		} else if (!LocationTracker2.running) {
			LocationTracker2.following = true;
			LocationTracker2.startTracking();
		}
		ScreenManager.hide(MapCanvas2.instance);
	}

	/**
	 * Change the level of zoom
	 * 
	 * @param dir
	 */
	public final void changeLayer(boolean dir) {
		clearing = true;
		setSuppressed(true);
		MapCanvas2.mapLayer = Locator.nextLayer(MapCanvas2.mapLayer, dir);
		drawLayerSelector();
		startProgress();
	}

	public final void startProgress() {
		// Extends the running countdown so exactly progressStep ticks remain. With max 20, value
		// 15 and step 10: 5 ticks remain, diff = 5, and max becomes 25, about 1 s more.
		if (progressRunning) {
			int diff = progressMax - progressValue;
			diff = progressStep - diff;
			progressMax += diff;
			return;
		}
		runProgressThread();
	}

	public final void runProgressThread() {
		new Thread() {
			public void run() {
				// flag as running
				MapCanvas2.progressRunning = true;
				// wait before applying the layer
				for (int i = 0; i < MapCanvas2.progressMax; i++) {
					try {
						MapCanvas2.progressValue = i;
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				// set the new map data
				Locator.applyLayer(MapCanvas2.mapLayer);
				// re-enable updates
				MapCanvas2.this.setSuppressed(false);
				// flag stop clearing
				MapCanvas2.clearing = false;
				// completed
				MapCanvas2.progressRunning = false;
				// After the first run, max drops from its starting 20 to progressStep (10).
				MapCanvas2.progressMax = MapCanvas2.this.progressStep;
				MapCanvas2.progressValue = 0;
				// complete, so re-draw
				MapCanvas2.this.redraw();
			}
		}.start();
	}

	/**
	 * Draws required levels of detail
	 * 
	 */
	public final void drawLayerSelector() {
		Graphics g = this.getGraphics();
		final Font mapLevel = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		g.setFont(mapLevel);
		// One label fewer is shown when map 0 is selected.
		int labels = Locator.levelCount - Locator.firstLevel
				- (Locator.currentMap == 0 ? 1 : 0);
		// Integer maths: 6 labels give 6*5/3 = 10. On a 240 px screen that makes widthUnit 24 and
		// barSpace 18.
		int widthUnit = (this.width / (labels * 5 / 3));
		int txtHgt = mapLevel.getHeight();
		int barSpace = widthUnit * 3 / 4;
		int vAdjust = this.height * 7 / 8;
		// calculate initial position
		int xPos = (this.width - ((widthUnit + barSpace) * labels / 2)) / 2;
		// draw +/- & marker bars
		for (int i = -1; i <= labels; i++) {
			g.setColor(0xff0000);
			// check if [-]
			if (i == -1) {
				g.drawString("-", xPos - barSpace, vAdjust - txtHgt,
						Graphics.TOP | Graphics.RIGHT);
				continue;
			}
			// check if [+]
			if (i == labels) {
				g.drawString("+", xPos + barSpace, vAdjust - txtHgt,
						Graphics.LEFT | Graphics.TOP);
				break;
			}
			// The current layer's bar stays red; the other bars are drawn green.
			if (MapCanvas2.mapLayer != i + Locator.firstLevel)
				g.setColor(0x00ff00);
			// draw bar
			g.fillRect(xPos, vAdjust - txtHgt, widthUnit / 2, txtHgt / 2);
			xPos += barSpace;
		}
		// show graphics
		flushGraphics(0, 0, this.width, this.height);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Resets the panning flag
	 * 
	 */
	public static void stopPanning() {
		MapCanvas2.panning = false;
	}

	/**
	 * Stops the thread from running and resets all key variables
	 * 
	 */
	public void stopAll() {
		// The running flag ends the key-poll and tile loader threads. Clearing the instance stops
		// loadWaitingTiles from draining the queue.
		running = false;
		clearing = true;
		currentLat = 0.0;
		currentLon = 0.0;
		heading = 0;
		worker = null;
		waitingTiles.removeAllElements();
		exitCommand = null;
		clearMapsCommand = null;
		gpsDetailsCommand = null;
		keyTipsCommand = null;
		trackMatesCommand = null;
		// reset flags
		LocationTracker2.following = false;
		LocationTracker2.running = false;
		Locator.reset();
		instance = null;
	}

	/**
	 * Sets GPS updates according to state passed
	 * 
	 * @param supp
	 */
	public void setSuppressed(boolean supp) {
		LocationTracker2.paused = supp;
	}

	public double getLatitude() {
		// Throws NumberFormatException if the stored text is not numeric. A null value also
		// throws.
		return Double.parseDouble(LocationStore.savedLatitude);
	}

	public double getLongitude() {
		return Double.parseDouble(LocationStore.savedLongitude);
	}

	public String getSpeed() {
		return LocationStore.speed;
	}

	public String getDate() {
		String rtn = LocationStore.date;
		// Expects a string of at least 4 characters; "010203" becomes "01/02/03". A shorter string
		// throws.
		return rtn.substring(0, 2) + "/" + rtn.substring(2, 4) + "/"
				+ rtn.substring(4);
	}

	public String getTime() {
		String rtn = LocationStore.time;
		return rtn.substring(0, 2) + ":" + rtn.substring(2, 4) + ":"
				+ rtn.substring(4);
	}

	public int getBearing() {

		// The fractional part is dropped: "123.7" becomes 123.
		return (int) Float.parseFloat(LocationStore.bearing);
	}

	/**
	 * Enables and starts location tracking
	 * 
	 */
	public void startFollowing() {
		LocationTracker2.following = true;
		LocationTracker2.startTracking();
	}

	/**
	 * Starts a light to flash continuously
	 * 
	 */
	public void startFlashing() {
		LocationTracker2.following = true;
		new Thread() {
			public void run() {
				// Flashes every 450 ms until following goes false, for example through stopFollowing
				// when a pan key is pressed.
				while (LocationTracker2.following) {
					RendaRia.disp.flashBacklight(900);
					try {
						Thread.sleep(450);
					} catch (InterruptedException e) {
					}
				}
			}
		}.start();
	}

	/**
	 * Stops following the current location
	 * 
	 */
	public void stopFollowing() {
		LocationTracker2.following = false;
	}

	/**
	 * Returns whether the map still follows the current location
	 * 
	 */
	public boolean isFollowing() {
		return LocationTracker2.following;
	}

}
