/*
 * A button-style string item whose default command opens the Bluetooth device search form, or
 * shows a warning alert when the classes that form needs cannot be loaded.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

import rendaria.basic.RendaRia;
import rendaria.basic.Welcome;

public final class DeviceSearchItem
extends StringItem
implements ItemCommandListener {
    public Command searchCommand = new Command("Search", Command.ITEM, 0);
    public static DeviceSearchItem instance = null;

    public DeviceSearchItem() {
        super("Search Device", "", Item.BUTTON);
        this.setDefaultCommand(this.searchCommand);
        this.setItemCommandListener(this);
        // The shared static field is pointed at each newly built item, and the item's preferred
        // width follows Welcome's screen width with a fixed height of 40.
        instance = this;
        instance.setPreferredSize(Welcome.screenWidth, 40);
    }

    public final void commandAction(Command command, Item item) {
        if (command == this.searchCommand) {
            try {
                new BluetoothSearchForm();
                return;
            }
            catch (NoClassDefFoundError error) {
                Alert alert = new Alert("Bluetooth Not Supported", "Disable GPS from Settings", null, AlertType.WARNING);
                alert.setTimeout(Alert.FOREVER);
                RendaRia.disp.setCurrent(alert);
                return;
            }
        }
    }
}
