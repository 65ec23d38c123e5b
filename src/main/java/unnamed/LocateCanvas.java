/*
 * Shows one mate on the map by overriding the MapCanvas2 hooks. It swaps two base commands for
 * "Locate Me" and "Track Mates". Position, bearing, speed, date and time are parsed from text
 * fields held in PeriodicTracker. stopAll must run before leaving the screen: it clears the
 * MapCanvas2 flags and commands, resets PeriodicTracker, stops Locator and drops the static
 * instance reference.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import rendaria.basic.RendaRia;

/**
 * Map view of a single tracked mate, backed by PeriodicTracker's static state; the calls that start and
 * stop following toggle tracking flags.
 */
public final class LocateCanvas extends MapCanvas2 implements CommandListener {
  /**
   * Passed to StatusIcons.getIcon to choose the status icon drawn next to the tracker name.
   */
  private int iconIndex;
  private Command locateCommand;
  private Command trackCommand;
  /**
   * Set by the constructor and cleared by stopAll, so it is non-null only while this map view is
   * active.
   */
  public static LocateCanvas instance2 = null;

  public LocateCanvas(int index) {
    super();
    // remove base commands, we will use our own
    removeCommand(gpsDetailsCommand);
    removeCommand(trackMatesCommand);
    locateCommand = new Command("Locate Me", Command.SCREEN, 0);
    trackCommand = new Command("Track Mates", Command.SCREEN, 1);
    addCommand(locateCommand);
    addCommand(trackCommand);
    setCommandListener(this);
    iconIndex = index;
    instance2 = this;
  }

  /**
   * Right-aligns a label ending at xBase. For example, with textW 40, icon width 12 and xBase 176,
   * the box starts at 120 and is 56 wide, the icon's right edge is at 134, and the text's right
   * edge is at 175.
   */
  public final void drawExtras(Graphics g, int xBase) {
    int fontHeight = g.getFont().getHeight();
    int textW = g.getFont().stringWidth(getTrackerName());
    // draw small status bar right aligned
    g.setColor(0x3366);
    g.fillRect(xBase - textW - 4 - StatusIcons.greenIcon.getWidth(), 0,
        textW + 4 + StatusIcons.greenIcon.getWidth(), fontHeight);
    g.setColor(0xFFFFFF);
    g.drawImage(StatusIcons.getIcon(iconIndex), xBase - textW - 2, fontHeight / 2,
        Graphics.RIGHT | Graphics.VCENTER);
    g.drawString(getTrackerName(), xBase - 1, 1, Graphics.TOP | Graphics.RIGHT);
  }

  /**
   * Only writes the shared PeriodicTracker.paused flag.
   */
  public final void setSuppressed(boolean value) {
    PeriodicTracker.paused = value;
  }

  public final void startFollowing() {
    PeriodicTracker.trackingEnabled = true;
  }

  public final void startFlashing() {
    PeriodicTracker.trackingEnabled = true;
  }

  public final void stopFollowing() {
    PeriodicTracker.trackingEnabled = false;
  }

  public final boolean isFollowing() {
    return PeriodicTracker.trackingEnabled;
  }

  /**
   * Double.parseDouble throws NumberFormatException when the stored text is not numeric; the
   * longitude getter below behaves the same.
   */
  public final double getLatitude() {
    return Double.parseDouble(PeriodicTracker.latitudeText);
  }

  public final double getLongitude() {
    return Double.parseDouble(PeriodicTracker.longitudeText);
  }

  /**
   * The fraction is truncated, so "123.7" gives 123.
   */
  public final int getBearing() {
    return (int) Float.parseFloat(PeriodicTracker.bearingText);
  }

  public final String getSpeed() {
    return PeriodicTracker.speedText;
  }

  /**
   * Splits the stored text after 2 and 4 characters, so "050324" becomes "05/03/24"; text shorter
   * than 4 characters throws.
   */
  public final String getDate() {
    return PeriodicTracker.dateText.substring(0, 2) + "/"
        + PeriodicTracker.dateText.substring(2, 4) + "/"
        + PeriodicTracker.dateText.substring(4);
  }

  /**
   * The same split with colons, so "153045" becomes "15:30:45".
   */
  public final String getTime() {
    return PeriodicTracker.timeText.substring(0, 2) + ":"
        + PeriodicTracker.timeText.substring(2, 4) + ":"
        + PeriodicTracker.timeText.substring(4);
  }

  private static String getTrackerName() {
    return PeriodicTracker.name;
  }

  /**
   * Stops the map loop and marks it as clearing, drops the base commands, resets the tracker state
   * and stops Locator, so that a later screen starts from fresh shared state.
   */
  public final void stopAll() {
    MapCanvas2.running = false;
    MapCanvas2.clearing = true;
    // null out commands
    exitCommand = null;
    clearMapsCommand = null;
    gpsDetailsCommand = null;
    keyTipsCommand = null;
    trackMatesCommand = null;
    PeriodicTracker.resetState();
    Locator.stop();
    instance2 = null;
  }

  public final void exitApp() {
    stopAll();
    RendaRia.midlet.destroyApp(true);
  }

  public final void commandAction(Command cmd, Displayable d) {
    if (cmd == trackCommand) {
      stopAll();
      MainMenu.refreshTitle();
      RendaRia.disp.setCurrent(MainMenu.menuList);
    } else if (cmd == locateCommand) {
      // The old view is torn down before a new Locator is created.
      stopAll();
      // create a new locator instance
      new Locator();
    } else {
      // All other commands, including those from MapCanvas2, are handled by the base class.
      super.commandAction(cmd, d);
    }
  }

  /**
   * An empty override, so this view draws no status line.
   */
  public final void drawStatus(Graphics g) {
  }

  /**
   * Gives one of two fixed colors depending on the flag.
   */
  public final int colorFor(boolean flag) {
    if (flag) {
      return 0x66B3;
    }
    return 0x487D;
  }
}
