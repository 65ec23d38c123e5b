/*
 * Draws an animated splash screen and sends its commands on to the account, about, server and GPS
 * code. A background thread moves a lens across the logo and slides two stripes in opposite
 * directions. It advances both offsets every 40 ms and repaints, stopping once a command clears
 * running. The commands offered depend on whether saved settings exist in RMSMgr, so RMSMgr must
 * be built first, as RendaRia does. The static screen size is written by the animation thread each
 * frame and read by paint.
 */
package rendaria.basic;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AboutForm;
import unnamed.AccountForm;
import unnamed.BluetoothGps;
import unnamed.Config;
import unnamed.DisplayRefresher;
import unnamed.GpsChecker;
import unnamed.ServerLink;

public class Welcome extends Canvas implements CommandListener {

    private Command startCommand;
    private Command settingsCommand;
    private Command signupCommand;
    private Command exitCommand;
    private Command aboutCommand;

    private Image logoImage;
    private Image mapImage;
    private Image lenseImage;

    /**
     * Written by the command handler and read by the animation thread; volatile makes the loop see
     * the stop.
     */
    private volatile boolean running = true;
    private int lineColor = 0x3399;
    private int bandColor = 0x3366;

    private int logoHeight;
    private int logoWidth;

    // offsets for moving animation of lens and lines in logo
    private int stripeOffset = 0;
    private int lenseOffset = 0;

    /**
     * Static, so both constructors and paint share one size, refreshed each frame in case the
     * canvas is resized.
     */
    public static int screenWidth;
    public static int screenHeight;

    // ------------------------------------------------------------------------

    public Welcome() {

        // initialise commands: set commands for initial screen

        exitCommand = new Command("Exit", Command.EXIT, 0);
        signupCommand = new Command("Signup", Command.SCREEN, 0);
        startCommand = new Command("Start", Command.SCREEN, 1);
        settingsCommand = new Command("Settings", Command.SCREEN, 2);
        aboutCommand = new Command("About RendaRia", Command.SCREEN, 3);

        // register commands

        addCommand(exitCommand);
		// With no stored record (count zero or below) only Signup is offered; once settings exist,
		// Settings and Start replace it.
		if (RMSMgr.recordCount <= 0) {
			addCommand(signupCommand);
		} else {
			addCommand(settingsCommand);
			addCommand(startCommand);
		}
		addCommand(aboutCommand);
                
                setCommandListener(this);

        // If any image fails to load it stays null and paint skips all three drawImage calls;
        // logoWidth and logoHeight keep 0 if the logo itself is missing.
        try {
            // load images for the logo
            logoImage = Image.createImage("/images/logo.png");
            mapImage = Image.createImage("/images/map.png");
            lenseImage = Image.createImage("/images/lense.png");

            logoWidth = logoImage.getWidth();                   // logo width
            logoHeight = logoImage.getHeight();                 // logo height
        } catch (IOException e) {
        }

        screenWidth = this.getWidth();
        screenHeight = this.getHeight();

        // create a thread for the movement of the lens and the stripes in the logo
        Thread welcomeThread = new Thread() {

            public final void run() {
                running = true;        // start the animation
                // The lens wraps after the logo width plus 40: with a 120 pixel logo the limit is
                // 160, so the offset runs 2, 4, ... 160, then 160 % 160 + 2 gives 2 again.
                int lenseLimit = logoImage.getWidth() + 40;

                while (running) {
                    screenWidth = Welcome.this.getWidth();
                    screenHeight = Welcome.this.getHeight();

                    // increase the sizes of the offsets of lens and stripes

                    lenseOffset = (lenseOffset % lenseLimit) + 2;
                    // Stripes move 4 pixels per frame and wrap at screen width plus logo width. On
                    // a 240 pixel screen with a 120 pixel logo that is 360, so the top stripe's
                    // left edge, drawn at stripeOffset - logoWidth, travels from -116 to 240.
                    stripeOffset = (stripeOffset % (screenWidth + logoWidth)) + 4;
                    repaint();

                    try {
                        // 40 ms per frame gives roughly 25 repaints per second.
                        sleep(40);
                    } catch (InterruptedException ie) {

                        break;            // exit loop if sleep is interrupted
                    }
                }

                // Puts the lens back at its start position for the final frame drawn after the
                // loop ends.
                lenseOffset = 0;        // reset lens offset, for smooth operation
                repaint();
            }
        };

        // The canvas is made current before the thread starts, so the first repaints land on a
        // visible screen.
        RendaRia.disp.setCurrent(this);
        welcomeThread.start();          // start the thread
    }

	/**
	 * Same setup as the no-argument constructor but never calls setCurrent; the caller decides
	 * when to show it.
	 */
	public Welcome(boolean b) {

		// initialise commands: set commands for initial screen

		exitCommand = new Command("Exit", Command.EXIT, 0);
		signupCommand = new Command("Signup", Command.SCREEN, 0);
		startCommand = new Command("Start", Command.SCREEN, 1);
		settingsCommand = new Command("Settings", Command.SCREEN, 2);
		aboutCommand = new Command("About RendaRia", Command.SCREEN, 3);

		// register commands

		addCommand(exitCommand);
		if (RMSMgr.recordCount <= 0) {
			addCommand(signupCommand);
		} else {
			addCommand(settingsCommand);
			addCommand(startCommand);
		}
		addCommand(aboutCommand);
                
                setCommandListener(this);

		try {
			// load images for the logo

			logoImage = Image.createImage("/images/logo.png");
			mapImage = Image.createImage("/images/map.png");
			lenseImage = Image.createImage("/images/lense.png");

			logoWidth = logoImage.getWidth();                   // logo width
			logoHeight = logoImage.getHeight();                 // logo height
		} catch (IOException ioe) {
		}

		screenWidth = this.getWidth();
		screenHeight = this.getHeight();

		Thread welcomeThread = new Thread() {

			public final void run() {
				running = true;        // start the animation
				int lenseLimit = logoImage.getWidth() + 40;

				while (running) {
					screenWidth = Welcome.this.getWidth();
					screenHeight = Welcome.this.getHeight();

					// increase the sizes of the offsets of lens and stripes

					lenseOffset = (lenseOffset % lenseLimit) + 2;
					stripeOffset = (stripeOffset % (screenWidth + logoWidth)) + 4;
					repaint();

					try {
						sleep(40);
					} catch (InterruptedException ie) {
						break;  // exit loop if sleep is interrupted
					}
				}

				lenseOffset = 0;        // reset lens offset, for smooth operation
				repaint();
			}
		};
                
		welcomeThread.start();          // start the thread
	}

    // ------------------------------------------------------------------------

    public void paint(Graphics g) {
        g.setColor(0x0);          // black background
        g.fillRect(0, 0, screenWidth, screenHeight);


        if (mapImage != null && lenseImage != null && logoImage != null) {
            // draw map, lens and logo
            g.drawImage(mapImage, screenWidth / 2, screenHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
            // The lens centre starts 15 pixels left of the logo's left edge and sweeps right by
            // lenseOffset, passing behind the logo drawn next.
            g.drawImage(lenseImage, screenWidth / 2 - logoWidth / 2 +
                    lenseOffset - 15, screenHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(logoImage, screenWidth / 2, screenHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
        }

        // paint the remaining screen black, except the section for the band

        g.fillRect(0, 0, screenWidth / 2 - logoWidth / 2, screenHeight);
        // The width runs past the screen edge; Graphics clips the excess, so this covers
        // everything right of the logo.
        g.fillRect(screenWidth / 2 + logoWidth / 2, 0, screenWidth, screenHeight);

        // paint the remaining screen in line colour

        g.setColor(lineColor);
        // This leaves an uncovered strip twice the logo height around the centre. For example,
        // with a 320 pixel screen and a 60 pixel logo, the top fill ends at 100 and the bottom one
        // starts at 220.
        g.fillRect(0, 0, screenWidth, (screenHeight / 2) - logoHeight);
        g.fillRect(0, screenHeight / 2 + logoHeight,
          screenWidth, screenHeight);

        // paint the band

        g.setColor(bandColor);
        // The band is a logo-wide column over the line-coloured areas, above and below that centre
        // strip.
        g.fillRect(screenWidth / 2 - logoWidth / 2, 0, logoWidth,
          (screenHeight / 2) - logoHeight);
        g.fillRect(screenWidth / 2 - logoWidth / 2,
          screenHeight / 2 + logoHeight, logoWidth, screenHeight);

        // paint stripes

        g.setColor(lineColor);
        // The top stripe enters from the left, while the bottom one at screenWidth - stripeOffset
        // enters from the right. With the numbers above the top stripe sits at y = 160 - 60 + 15 =
        // 115, 10 pixels high.
        g.fillRect(stripeOffset - logoWidth,
          (screenHeight / 2) - (logoHeight) + (logoHeight / 4),
          logoWidth, logoHeight / 6);
        g.fillRect(screenWidth - stripeOffset,
          (screenHeight / 2) + (logoHeight) - (logoHeight / 4) -
          (logoHeight / 6) + 2, logoWidth, logoHeight / 6);
    }

    // ------------------------------------------------------------------------
    
    public void commandAction(Command c, Displayable d) {

        if (c == exitCommand) {
            RendaRia.midlet.destroyApp(true);

        } else if (c == signupCommand) {
            // Each of the three leaving commands stops the animation loop before the next screen
            // takes over.
            running = false;
            new AccountForm(true);

        } else if (c == settingsCommand) {

            running = false;
            new AccountForm(false);

        } else if (c == startCommand) {
            running = false;

            try {
                // Sends settings 0 and 7 in a validity query; any exception is ignored so the
                // start sequence still runs.
                String[] querySettings = new String[2];
                querySettings[0] = Config.settings[0];
                querySettings[1] = Config.settings[7];
                ServerLink.sendAsync("#isvalid " + querySettings[0] +
                        " " + querySettings[1]);
            } catch(Exception e) {

            }

            // Setting 12 equal to "1" turns GPS on; setting 10 then picks the source, 0 for
            // built-in and 1 for Bluetooth.
            if ("1".equalsIgnoreCase(Config.settings[12])) {

                if (Integer.parseInt(Config.settings[10]) == 0) {

                    try {
                        // start the built-in GPS
                        new GpsChecker();

                    } catch (NoClassDefFoundError nc) {
                        // NoClassDefFoundError is caught because GpsChecker fails to load where
                        // the device lacks the classes it needs; the alert stays until dismissed.
                        Alert coreWarn = new Alert("GPS Not Supported",
                                "Disable GPS from Settings", null,
                                AlertType.WARNING);
                        coreWarn.setTimeout(Alert.FOREVER);
                        RendaRia.disp.setCurrent(coreWarn);
                    }

                }

                if (Integer.parseInt(Config.settings[10]) == 1) {

                    new BluetoothGps();
                }

            } else {

                // With GPS off, the display is refreshed directly instead.
                DisplayRefresher.refresh();
            }
            
        } else if (c == this.aboutCommand) {
            // About leaves running true, so the animation keeps going behind the form.
            new AboutForm(this);
        }

    }

    //------------------------------------------------------------------------------

    public final void releaseImages() {
        // release images
        mapImage = null;
        // After this paint skips the images but still uses the cached logo sizes for the bands and
        // stripes.
        logoImage = null;
        lenseImage = null;
    }

    //------------------------------------------------------------------------------
}
