/*
 * A full-screen canvas that never shows a map itself: it serves as the surface for a
 * delete-all-maps prompt and a memory-full notice, and owns a map-view list and a key-tips form.
 * Most commands hand the display back to MapCanvas2.instance or call into it, so MapCanvas2 must
 * exist before those commands arrive. The prompt and the notice draw straight into the canvas's
 * off-screen buffer and swap the soft commands on it to match. The memory-full path also starts a
 * delayed thread that reopens either a Locator or a Launcher.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.GameCanvas;

import rendaria.basic.RendaRia;

public final class MapCanvas extends GameCanvas
        implements CommandListener {
    public static MapCanvas instance = null;

    private Command backCommand = new Command("Back", Command.SCREEN, 0);
    private Command yesCommand = new Command("Yes", Command.SCREEN, 0);
    private Command noCommand = new Command("No", Command.EXIT, 0);
    private Command setViewCommand = new Command("Set View", Command.ITEM, 0);
    private Command mapBackCommand = new Command("Back", Command.BACK, 0);
    private Command exitCommand = new Command("Exit", Command.EXIT, 0);
    private List mapList;
    private Form tipsForm;

    public MapCanvas() {

        super(false);
        // Entry order follows Locator.mapNames, and selectMap later gets the chosen position as
        // its index.
        this.mapList = new List("Map View", List.IMPLICIT, Locator.mapNames, null);
        mapList.setSelectCommand(setViewCommand);
        mapList.addCommand(mapBackCommand);
        mapList.setCommandListener(this);
        this.setCommandListener(this);
        instance = this;
        buildTips();
    }

    private void buildTips() {
        tipsForm = new Form("Key Tips");
        tipsForm.setCommandListener(this);
        tipsForm.addCommand(backCommand);
        // The " " entries become blank items between tips, spacing them out on the form.
        String[] tips = new String[]{
                "(#)  Switch View: This key can be used for switching between Map and Satellite views", " ",
                "(0)  Current Location: After hitting this key and until you hit any other key, the map moves as you (or your rendaria) move with the current location arrow at the centre of the screen", " ",
                "(OK/5)  Show Details: By pressing this key on the blue location arrow, you can see the GPS details of your current location", " ",
                "(1)  Zoom Out: Will allow you to Zoom out on the map. You can press this key multiple times for a much lower zoom level", " ",
                "(3)  Zoom In: Will allow you to Zoom in on the map. You can press this key multiple times for a much higher zoom level", " ",
                "(7)  Add Flag: Will allow you to add a flag at the present position of the cursor", " ",
                "(9)  Hide/Show Flags: You can hide or show the flags as well as the flag name by hitting this key", " ",
                "(*)  Switch Flags: This key allows you to switch between all your public and  private flags, as well as the flags created by your rendaria", " ",
                "(UP/2)  Move UP: This keys allows you to move up on the map", " ",
                "(DOWN/8)  Move DOWN: This keys allows you to move down on the map", " ",
                "(RIGHT/6)  Move RIGHT: This keys allows you to move right on the map", " ",
                "(LEFT/4)  Move LEFT: This keys allows you to move left on the map"

        };

        StringItem[] tipItems = new StringItem[tips.length];
        for (int i = 0; i < tips.length; i++) {
            tipItems[i] = new StringItem("", tips[i]);
            tipItems[i].setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            tipItems[i].setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            tipsForm.append(tipItems[i]);
        }
    }

    public final void showTips() {
        RendaRia.disp.setCurrent(tipsForm);
    }

    /**
     * Back and Exit come off before Yes and No go on, so the prompt offers only the two answers;
     * the text is painted once into the off-screen buffer and pushed with flushGraphics.
     */
    public final void showDeleteConfirm() {
        RendaRia.disp.setCurrent(this);
        removeCommand(backCommand);
        removeCommand(exitCommand);
        addCommand(yesCommand);
        addCommand(noCommand);
        setCommandListener(this);

        Graphics g = getGraphics();
        int w = getWidth();
        int h = getHeight();

        g.setColor(0xeeeeee);
        g.fillRect(0, 0, w, h);
        g.setColor(0xcccccc);
        // The left half stays light grey and the right half is painted darker, splitting the
        // background down the middle.
        g.fillRect(w / 2, 0, w, h);

        g.setColor(0x000000);
        Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int fh = f.getHeight();
        // The black box is sized from the widest line, "All The Maps?", plus 10 px on each side
        // and starts 1.5 line heights above centre; with a 16 px font on a 320 px screen it starts
        // at y 136, is 68 px tall, and holds lines at y 144, 160 and 176.
        g.fillRect((w / 2) - (f.stringWidth("All The Maps?") / 2) - 10, h / 2 - (3 * fh / 2), f.stringWidth("All The Maps?") + 20, (fh * 3) + 20);
        g.setColor(0xffffff);

        g.setFont(f);

        String t = "Do You Really";
        g.drawString(t, (w / 2) - (f.stringWidth(t) / 2), (h / 2) - fh, Graphics.TOP | Graphics.LEFT);

        t = "Want To Delete";
        g.drawString(t, (w / 2) - (f.stringWidth(t) / 2), (h / 2), Graphics.TOP | Graphics.LEFT);

        t = "All The Maps?";
        g.drawString(t, (w / 2) - (f.stringWidth(t) / 2), (h / 2) + fh, Graphics.TOP | Graphics.LEFT);

        flushGraphics(0, 0, w, h);
    }

    /**
     * Back and map Back only switch screens when MapCanvas2.instance exists; otherwise they do
     * nothing.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand && MapCanvas2.instance != null)
            RendaRia.disp.setCurrent(MapCanvas2.instance);
        else if (c == yesCommand) {
            // Yes only asks MapCanvas2 to clear its maps and leaves the choice of next screen to
            // it.
            MapCanvas2.instance.clearMaps();
        } else if (c == noCommand) {
            RendaRia.disp.setCurrent(MapCanvas2.instance);
        } else if (c == setViewCommand) {
            RendaRia.disp.setCurrent(MapCanvas2.instance);
            MapCanvas2.instance.selectMap(mapList.getSelectedIndex());
        } else if (c == mapBackCommand && MapCanvas2.instance != null) {
            RendaRia.disp.setCurrent(MapCanvas2.instance);
        } else if (c == exitCommand) {
            // The server link is closed before the MIDlet is destroyed.
            ServerLink.disconnect();
            RendaRia.midlet.destroyApp(true);
        }
    }

    /**
     * Resets Locator state, leaves Exit as the only command, shows a "Clearing Cache" message, and
     * after a delay reopens a map screen on a background thread.
     */
    public final void showMemoryFull() {
        Locator.resetState();

        if (backCommand != null)
            removeCommand(backCommand);
        if (mapBackCommand != null)
            removeCommand(mapBackCommand);
        if (noCommand != null)
            removeCommand(noCommand);
        if (setViewCommand != null)
            removeCommand(setViewCommand);
        if (yesCommand != null)
            removeCommand(yesCommand);
        if (exitCommand != null)
            addCommand(exitCommand);

        Graphics g = getGraphics();
        g.setColor(0xeeeeee);
        // Heights here come from DisplayRefresher.screenHeight rather than getHeight().
        g.fillRect(0, 0, this.getWidth(), DisplayRefresher.screenHeight);
        g.setColor(0xcccccc);
        g.fillRect(this.getWidth() / 2, 0, this.getWidth(), DisplayRefresher.screenHeight);


        g.setColor(0x000000);
        g.drawString("Memory Full", (this.getWidth() / 2) - (g.getFont().stringWidth("Memory Full") / 2), DisplayRefresher.screenHeight / 3, Graphics.TOP | Graphics.LEFT);
        g.drawString("Clearing Cache...", (this.getWidth() / 2) - (g.getFont().stringWidth("Clearing Cache...") / 2), DisplayRefresher.screenHeight / 2, Graphics.TOP | Graphics.LEFT);

        RendaRia.disp.setCurrent(this);

        // The sleep keeps the message visible for 8 seconds; then a negative Locator.selectedIndex
        // opens a new Locator, and any other value relaunches that index.
        Thread t = new Thread() {
            public final void run() {
                try {
                    Thread.sleep(8000);
                } catch (InterruptedException e) {
                }
                if (Locator.selectedIndex < 0)
                    new Locator();
                else
                    new Launcher(Locator.selectedIndex);
            }
        };
        t.start();

        // Runs after the thread starts, so the collector can work while the message shows.
        Runtime.getRuntime().gc();
    }
}
