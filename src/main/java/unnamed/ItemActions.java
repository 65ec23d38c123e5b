package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import rendaria.basic.RendaRia;

/**
 * Answers the choice of a mate who has sent no position yet.
 */
public final class ItemActions {
    public static void performAction(int index) {
        Alert alert = new Alert("No Location", ((String[]) MateList.mates.elementAt(index))[0]
            + " has not sent a location yet", null, AlertType.INFO);
        // The alert stays until dismissed, then the display returns to MainMenu.menuList.
        alert.setTimeout(Alert.FOREVER);
        RendaRia.disp.setCurrent(alert, MainMenu.menuList);
    }
}
