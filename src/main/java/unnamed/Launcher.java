/*
 * Keeps one mate index, and for it either opens a LocateCanvas map view or starts a
 * PeriodicTracker.
 */
package unnamed;

public final class Launcher extends Locator {
  private int mode;

  public Launcher(int index) {
    mode = index;
  }

  public final void showLocate() {
    selectedIndex = mode;
    PeriodicTracker.loadRecord(mode);
    canvas = new LocateCanvas(mode);
  }

  public final void showTrack() {
    new PeriodicTracker(mode);
  }
}
