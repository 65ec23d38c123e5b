/*
 * Shows the latest LocationStore values on a full-screen canvas and sends its menu commands to the
 * map, mates, chat, settings, advert and exit screens. refresh builds the one canvas on first use,
 * together with a thread that repaints it each second while it is on screen. That thread runs only
 * while the static instance still points to its canvas. Setting the instance to null ends it
 * within a second, and the next refresh then builds a fresh canvas and thread.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import rendaria.basic.RendaRia;

/**
 * The home screen: GPS details from LocationStore, redrawn every second while shown, until
 * AppCleanup lets it go.
 */
public final class DisplayRefresher extends Canvas implements CommandListener, Runnable {
    /**
     * The shared canvas, and also the stop signal of its redraw thread.
     */
    public static DisplayRefresher instance = null;
    /**
     * Kept by the constructor and sizeChanged, and used by paint to fill and align.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    private Command mapCommand = new Command("Map", Command.SCREEN, 0);
    private Command trackCommand = new Command("Track Mates", Command.SCREEN, 1);
    private Command chatCommand = new Command("Chat", Command.SCREEN, 2);
    private Command settingsCommand = new Command("Settings", Command.SCREEN, 3);
    private Command advertCommand = new Command("Advertisement", Command.SCREEN, 4);
    private Command exitCommand = new Command("Exit", Command.EXIT, 0);

    private DisplayRefresher() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        addCommand(mapCommand);
        addCommand(trackCommand);
        addCommand(chatCommand);
        addCommand(settingsCommand);
        addCommand(advertCommand);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    /** Brings the home screen forward, unless the trial check was refused or the MIDlet exits. */
    public static synchronized void refresh() {
        if (!ServerLink.enabled) {
            return;
        }
        if (instance == null) {
            instance = new DisplayRefresher();
            new Thread(instance).start();
        }
        RendaRia.disp.setCurrent(instance);
        instance.repaint();
    }

    public final void run() {
        while (instance == this) {
            // Repaints are skipped while another screen is current, but the loop still wakes each
            // second.
            if (isShown()) {
                repaint();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    protected final void paint(Graphics g) {
        String[][] rows = {
            {"Status", LocationStore.fetchStatus},
            {"Latitude", LocationStore.savedLatitude},
            {"Longitude", LocationStore.savedLongitude},
            {"Speed", LocationStore.speed + " km/h"},
            {"Top Speed", LocationStore.topSpeed + " km/h"},
            {"Course", LocationStore.bearing},
            {"Date", LocationStore.date},
            {"Time", LocationStore.time}
        };
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The row pitch is the font height plus 4. With a 12-pixel font the title sits at 16 and
        // the eight rows at 48, 64 and so on up to 160.
        int line = font.getHeight() + 4;
        g.setColor(0x003366);
        // The whole canvas is cleared on every paint.
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString("GPS Details", screenWidth / 2, line, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < rows.length; i++) {
            g.drawString(rows[i][0] + ":", 4, line * (i + 3), Graphics.TOP | Graphics.LEFT);
            // Labels start 4 pixels from the left edge and values end 4 pixels from the right
            // edge.
            g.drawString(rows[i][1], screenWidth - 4, line * (i + 3), Graphics.TOP | Graphics.RIGHT);
        }
        // Drawn last so the chat notice lies over the details.
        ChatForm.drawNotice(g);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == mapCommand) {
            new Locator();
        } else if (c == trackCommand) {
            new MatesForm(1, 2);
        } else if (c == chatCommand) {
            new MatesForm(1, 1);
        } else if (c == settingsCommand) {
            new SettingsForm(this);
        } else if (c == advertCommand) {
            new ReconnectTask(true);
        } else if (c == exitCommand) {
            RendaRia.midlet.destroyApp(true);
        }
    }
}
