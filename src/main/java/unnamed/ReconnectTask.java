/*
 * A full-screen canvas that shows a text-and-image advertisement, together with the code that
 * fetches, stores and loads it. The no-argument constructor runs in the background: it reads the
 * stored ad id, posts it to the advert server, starts the server connections, and downloads and
 * saves a new ad when the server names a different id. The int constructor shows the stored ad as
 * a countdown of one-second rounds and then releases itself. The boolean constructor shows it with
 * Back, Exit and help commands. The ad is kept as one record in the "Advertisement" store, made of
 * the text as UTF, the id as UTF, and then the image bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import rendaria.basic.RendaRia;

public final class ReconnectTask extends GameCanvas implements
		CommandListener {
	private boolean stopped = false;
	private boolean standalone = true;
	private Command exitCommand = null;
	private Command backCommand = null;
	private Command helpCommand = null;

	private String version = "0";
	/**
	 * Starting base URL for the advert server. fetchRemoteInfo may replace the per-instance
	 * serverUrl with a host taken from the server's reply.
	 */
	public static String advertUrl = "http://203.0.113.10:8080/trackmateadvertise";
	private String serverUrl = advertUrl;

	public String advmgrPath = "/advmgr";
	public String adStorePath = "/adstore/";
	public String adText = "";
	public String adId = "";
	private String[] textLines = null;
	private Image adImage = null;
	private Image logoImage = null;

	/**
	 * Lines drawn in the bottom bar on every repaint. Setting this to null in release means the
	 * canvas cannot be drawn again.
	 */
	private String[] footerLines = { "To Advertise Here", "contact@adnetwork.example" };
	private Font largeFont = null;
	private Font smallFont = null;
	private int textX = 0;
	private int textY = 0;

	private int canvasWidth = 0;
	private int canvasHeight = 0;
	private int totalRounds = 0;
	private int roundsLeft = 0;

	/**
	 * Colours are 0xRRGGBB values; an ad text with a colour prefix overrides both.
	 */
	private int foregroundColor = 0x00000000;
	private int backgroundColor = 0x00FFFFFF;

	public ReconnectTask() {
		// The background constructor passes true, so key events are suppressed; it never shows the
		// canvas.
		super(true);
		standalone = false;
		Thread t = new Thread() {
			public final void run() {
				try {
					loadVersion();
					fetchRemoteInfo();
					// The server connections are started whether or not the lines above throw.
					ServerConnector.startAll();
				} catch (Exception e) {
					ServerConnector.startAll();
				}
				downloadAdvertisement();
			}
		};
		t.start();
	}

	public ReconnectTask(int rounds) {
		super(false);
		roundsLeft = rounds;
		totalRounds = rounds;
		startCountdown();
	}

	public ReconnectTask(boolean standalone) {
		super(false);
		this.standalone = standalone;
		setupScreen();
		showAdvertisement();
	}

	private void setupScreen() {
		this.setFullScreenMode(true);
		exitCommand = new Command("Exit", Command.EXIT, 0);
		helpCommand = new Command("Advertise Help", Command.SCREEN, 0);
		addCommand(helpCommand);
		addCommand(exitCommand);
		setCommandListener(this);
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				(this.getWidth() > 150 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL));
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		textX = this.getWidth() / 2;
		textY = 0;
	}

	private void startCountdown() {
		setupScreen();
		loadFromStore();
		
        RendaRia.disp.setCurrent(this);
		Thread t = new Thread() {
			public final void run() {
				roundsLeft = totalRounds;
				// Each round repaints and then sleeps 10 × 100 ms, checking stopped between naps,
				// so release ends the loop within about 100 ms. For example, 5 rounds last about 5
				// seconds and show (5) down to (1).
				for (int i = 0; i < totalRounds && !stopped; i++) {
					repaintScreen();
					try {
						for (int j = 0; j < 10 && !stopped; j++) {
							Thread.sleep(100);
						}
					} catch (Exception e) {
					}
					roundsLeft--;
				}
				release();
			}
		};
		t.start();
	}

	public final void keyPressed(int keyCode) {
		// Arrow keys move the content origin opposite to the key (UP adds 10 to textY, which moves
		// the content down), and FIRE re-centres it.
		switch (getGameAction(keyCode)) {
		case UP:
			textY += 10;
			break;
		case DOWN:
			textY -= 10;
			break;
		case LEFT:
			textX += 10;
			break;
		case RIGHT:
			textX -= 10;
			break;
		case FIRE:
			textX = this.getWidth() / 2;
			textY = 0;
			break;
		default:
			;
		}
		repaintScreen();
	}

	public final void repaintScreen() {
		if (stopped)
			return;
		try {
			Graphics g = getGraphics();
			canvasWidth = this.getWidth();
			// canvasHeight only grows, keeping the largest height reported so far.
			canvasHeight = (canvasHeight > this.getHeight() ? canvasHeight
					: this.getHeight());
			int curX = textX;
			int curY = textY;
			g.setColor(backgroundColor);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			g.setColor(foregroundColor);
			// With text lines, the image is drawn top-centred at the origin and the lines go below
			// it. The first line uses the large font and the rest the small font, each centred on
			// curX.
			if (textLines != null && textLines.length > 0) {
				if (adImage != null) {
					g.drawImage(adImage, curX, curY, Graphics.TOP
							| Graphics.HCENTER);
					curY += adImage.getHeight();
				}
				for (int i = 0; textLines != null && i < textLines.length; i++) {
					if (i == 0) {
						g.setFont(largeFont);
						g
								.drawString(textLines[i], curX
										- largeFont.stringWidth(textLines[i])
										/ 2, curY, Graphics.TOP
										| Graphics.LEFT);
						curY += largeFont.getHeight();
						g.setFont(smallFont);
					} else {
						g
								.drawString(textLines[i], curX
										- smallFont.stringWidth(textLines[i])
										/ 2, curY, Graphics.TOP
										| Graphics.LEFT);
						curY += g.getFont().getHeight();
					}
				}
			} else {
				// Without text, a lone image is centred on the canvas; with no image either, the
				// bundled logo and a fixed three-line notice are drawn instead.
				if (adImage != null) {
					g.drawImage(adImage, canvasWidth / 2, canvasHeight / 2,
							Graphics.VCENTER | Graphics.HCENTER);
				} else {
					try {
						if (logoImage == null)
							logoImage = Image.createImage("/images/logo.png");
						g
								.drawImage(logoImage, curX, curY, Graphics.TOP
										| Graphics.HCENTER);
						curY += logoImage.getHeight();
					} catch (IOException e) {
					} catch (Exception ee) {
					}
					g.setFont(largeFont);
					
					g.drawString("TO ADVERTISE HERE", curX
							- largeFont.stringWidth("TO ADVERTISE HERE") / 2,
							curY, Graphics.TOP | Graphics.LEFT);
					curY += largeFont.getHeight();
					
					g.drawString("Email us at", curX
							- largeFont.stringWidth("Email us at") / 2, curY,
							Graphics.TOP | Graphics.LEFT);
					curY += largeFont.getHeight();
					
					g.drawString("contact@adnetwork.example", curX
							- largeFont.stringWidth("contact@adnetwork.example")
							/ 2, curY, Graphics.TOP | Graphics.LEFT);
					curY += largeFont.getHeight();
				}
			}
			g.setColor(foregroundColor);
			g.setFont(smallFont);
			// The bar is high enough for all footer lines. For a 12 px font and 2 lines it starts
			// at canvasHeight-25 and is 29 px high, and the lines are drawn at canvasHeight-24 and
			// canvasHeight-12 in the background colour.
			g.fillRect(0, canvasHeight - g.getFont().getHeight()
					* footerLines.length - 1, canvasWidth, 5 + g.getFont()
					.getHeight()
					* footerLines.length);
			g.setColor(backgroundColor);
			for (int i = 0; i < footerLines.length; i++) {
				g
						.drawString(footerLines[i], canvasWidth / 2
								- smallFont.stringWidth(footerLines[i]) / 2,
								canvasHeight
										- smallFont.getHeight()
										* (footerLines.length - i),
								Graphics.TOP | Graphics.LEFT);
			}
			// The remaining round count appears only during a countdown, anchored to the
			// bottom-right corner.
			if (roundsLeft > 0) {
				g
						.drawString("(" + roundsLeft + ")", canvasWidth,
								canvasHeight - 1, Graphics.BOTTOM
										| Graphics.RIGHT);
			}
			this.flushGraphics();
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			// Running out of memory while drawing tears the screen down rather than retrying.
			release();
		}
	}

	public final void saveAdvertisement(final String advText,
			final String advId, final byte[] advData) {
		Thread t = new Thread() {
			public final void run() {
				String storeName = "Advertisement";

				try {
					DataOutputStream dos = null;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					// Concatenating with "" writes a null text or id as the string "null".
					dos.writeUTF(advText + "");
					dos.flush();
					dos.writeUTF(advId + "");
					dos.flush();

					// Without image data, a single zero byte takes the place of the image.
					if (advData != null) {
						dos.write(advData);
					} else {
						byte[] dummy = { 0 };
						dos.write(dummy);
					}
					dos.flush();
					byte[] finalBytes = baos.toByteArray();
					try {
						dos.close();
						baos.close();
					} catch (IOException ee) {
					} catch (Exception e) {
					}

					if (finalBytes.length <= 1)
						return;

					try {
						// Deleting the store first leaves exactly one record after the add, which
						// is the one loadFromStore and loadVersion read.
						RecordStore.deleteRecordStore(storeName);
					} catch (RecordStoreException e) {
					} catch (Exception e) {
					}

					RecordStore opener = null;
					try {
						opener = RecordStore.openRecordStore(storeName, true);
						opener.addRecord(finalBytes, 0, finalBytes.length);
					} catch (RecordStoreException rse) {
					} catch (Exception e) {
					} finally {
						try {
							if (opener != null)
								opener.closeRecordStore();
						} catch (RecordStoreException e) {
						}
					}
				} catch (Exception e) {
				} catch (OutOfMemoryError e) {
				}
			}
		};
		t.start();
	}

	private void loadFromStore() {
		String storeName = "Advertisement";

		try {
			// Opening with create set to true makes an empty store if none exists; then there is
			// no record and nothing is applied.
			RecordStore opener = RecordStore.openRecordStore(storeName, true);
			RecordEnumeration en = opener.enumerateRecords(null, null, true);
			if (en.hasNextElement()) {
				byte[] b = en.nextRecord();
				ByteArrayInputStream bais = new ByteArrayInputStream(b);
				DataInputStream dis = new DataInputStream(bais);
				String text = dis.readUTF();
				version = dis.readUTF();
				// Everything after the two strings is the image, so the array is sized from the
				// bytes that remain.
				byte[] img = new byte[dis.available()];
				dis.read(img);
				dis.close();
				bais.close();
				applyAdvertisement(text, img);
			}
			en.destroy();
			opener.closeRecordStore();
		} catch (RecordStoreException rse) {
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			release();
		}
	}

	private void applyAdvertisement(String text, byte[] img) {
		try {
			if (img != null && img.length > 0) {
				adImage = Image.createImage(img, 0, img.length);
			}
		} catch (Exception e) {
			adImage = null;
		} catch (OutOfMemoryError e) {
			release();
		}
		try {
			// Text format: an optional "fg~bg~" decimal colour prefix, then lines each ending in a
			// backquote. Example: "0~16777215~Hello`World`" gives foreground 0, background
			// 0xFFFFFF and lines Hello, World.
			if (text != null && text.length() > 0) {
				Vector tempLines = new Vector();
				// optional "foreground~background~" colour prefix
				if (text.indexOf("~") != -1) {
					String fcolor = text.substring(0, text.indexOf("~"));
					foregroundColor = Integer.parseInt(fcolor);
					text = text.substring(text.indexOf("~") + 1);

					String bcolor = text.substring(0, text.indexOf("~"));
					backgroundColor = Integer.parseInt(bcolor);
					text = text.substring(text.indexOf("~") + 1);
				}
				// lines are terminated by a backquote, collected from the end
				while (text.length() > 0
						&& text.lastIndexOf('`') != -1) {
					text = text.substring(0, text.lastIndexOf('`'));
					tempLines.addElement(text
							.substring(text.lastIndexOf('`') + 1));
				}
				textLines = new String[tempLines.size()];
				for (int i = 0; i < tempLines.size(); i++) {
					textLines[i] = (String) tempLines.elementAt(tempLines
							.size()
							- i - 1);
				}
				tempLines.removeAllElements();
			}
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			release();
		}
	}

	public final void loadVersion() {
		String storeName = "Advertisement";

		try {
			RecordStore opener = RecordStore.openRecordStore(storeName, true);
			RecordEnumeration en = opener.enumerateRecords(null, null, true);
			if (en.hasNextElement()) {
				byte[] b = en.nextRecord();
				ByteArrayInputStream bais = new ByteArrayInputStream(b);
				DataInputStream dis = new DataInputStream(bais);
				// Only the id is needed here; the ad text is read and discarded.
				dis.readUTF();
				version = dis.readUTF();
				try {
					dis.close();
					bais.close();
				} catch (IOException e) {
				}
			}
			en.destroy();
			opener.closeRecordStore();
		} catch (RecordStoreException rse) {
		} catch (Exception e) {
		}
	}

	public final void fetchRemoteInfo() {
		HttpConnection hc = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		String responseStr = "";

		try {
			hc = (HttpConnection) Connector.open(serverUrl + advmgrPath);
			hc.setRequestMethod(HttpConnection.POST);
			dos = hc.openDataOutputStream();
			// The request body is one UTF string: the eighth setting, a backquote, and the stored
			// ad id.
			dos.writeUTF(Config.settings[7] + "`" + version);
			dos.flush();
			try {
				dos.close();
			} catch (IOException e) {
			}
			dis = hc.openDataInputStream();

			int ca = 0;
			StringBuffer sb = new StringBuffer();
			// Each response byte becomes one char in the range 0 to 255; no charset decoding is
			// done.
			while ((ca = dis.read()) != -1) {
				sb.append((char) ca);
			}
			responseStr = sb.toString();
		} catch (IOException e) {
		} catch (Exception ee) {
		} finally {
			try {
				if (dis != null)
					dis.close();
				if (hc != null)
					hc.close();
			} catch (IOException e) {
			}
		}

		// response: optional "host:port#" prefix, then "adId|adText"
		try {
			if (responseStr != null && responseStr.length() > 1) {
				// A "host:port#" prefix sets the first socket server and switches the advert base
				// URL to that host on port 8080. For example, "h:9000#42|Sale`" gives the socket
				// server h:9000, adId "42" and adText "Sale`".
				if (responseStr.indexOf("#") != -1) {
					String servers = responseStr.substring(0, responseStr
							.indexOf("#"));
					Config.servers[0] = "socket://" + servers;
					servers = servers.substring(0, servers.indexOf(":"));
					this.serverUrl = "http://" + servers
							+ ":8080/trackmateadvertise";
					responseStr = responseStr.substring(responseStr
							.indexOf("#") + 1);
				}
				// If the reply has no '|', substring throws and adId and adText keep their earlier
				// values.
				this.adId = responseStr.substring(0, responseStr.indexOf("|"));

				this.adText = responseStr.substring(responseStr.indexOf("|") + 1);
			}
		} catch (Exception ex) {
		}
	}

	public final void downloadAdvertisement() {
		Thread t = new Thread() {
			public final void run() {
				HttpConnection hc = null;
				DataInputStream dis = null;
				byte[] bytes = null;

				// A download happens only when the id is longer than one character and differs,
				// ignoring case, from the stored one.
				if (adId != null && adId.length() > 1
						&& !version.equalsIgnoreCase(adId)) {
					try {
						hc = (HttpConnection) Connector.open(serverUrl
								+ adStorePath + "/" + adId);
						dis = hc.openDataInputStream();
						// The array is sized from Content-Length. An unknown length of -1 makes
						// the allocation throw, so bytes stays null and the save below stores a
						// one-byte placeholder image.
						bytes = new byte[(int) hc.getLength()];
						dis.readFully(bytes);
					} catch (IOException e) {
					} catch (Exception e) {
					} finally {
						try {
							if (dis != null)
								dis.close();
							if (hc != null)
								hc.close();
						} catch (IOException e) {
						} catch (Exception e) {
						}
					}
					saveAdvertisement(adText, adId, bytes);
				}
				// Release runs whether or not a download took place.
				release();
			}
		};
		t.start();
	}

	public final void release() {
		// Only the standalone screen refreshes the display when it goes away.
		if (standalone) {
            DisplayRefresher.refresh();
        }
		// Setting stopped ends the countdown loop and makes repaintScreen return at once. The
		// fields nulled below let the images, fonts and strings be collected, so an instance
		// cannot be shown again after release.
		stopped = true;
		adImage = null;
		textX = this.getWidth() / 2;
		roundsLeft = 0;

		version = null;
		textLines = null;
		backCommand = exitCommand = helpCommand = null;
		largeFont = smallFont = null;
		footerLines = null;
		adText = null;
		logoImage = null;
		advmgrPath = null;
		serverUrl = null;
		adStorePath = null;
	}

	public final void commandAction(Command command, Displayable d) {
		if (command == exitCommand) {
			RendaRia.midlet.destroyApp(true);
			return;
		} else if (backCommand != null && command == backCommand) {
			RendaRia.disp.setCurrent(DisplayRefresher.instance);
		} else if (helpCommand != null && command == helpCommand) {
			// The help form receives standalone before it is cleared below.
			new AdvertiseHelpForm(standalone);
		} else {
			// Unknown commands return early, so the screen is not released.
			return;
		}
		// Clearing standalone stops release from refreshing the display, because the command above
		// has already chosen the next screen.
		standalone = false;
		release();
	}

	private void showAdvertisement() {
		loadFromStore();
		textX = this.getWidth() / 2;
		textY = 0;
		// The Back command is added only once, however often the ad is shown.
		if (backCommand == null) {
			backCommand = new Command("Back", Command.SCREEN, 1);
			addCommand(backCommand);
		}
		// The screen is painted into the off-screen buffer both before and after the canvas
		// becomes current.
		repaintScreen();
        RendaRia.disp.setCurrent(this);
		repaintScreen();
	}
}
