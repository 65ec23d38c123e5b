/*
 * Runs a Bluetooth device search screen: the constructor shows the form and starts a search, and a
 * background thread animates the status label while the static searching or connecting flag is
 * set. Results arrive through the static addDevice and populateDeviceList methods, which write
 * into shared static vectors and the device ChoiceGroup. Picking a device stops the search and
 * asks the BluetoothScanner to find its services. Cancel returns to the settings or account
 * screen.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

import rendaria.basic.RendaRia;
import rendaria.basic.Welcome;

public final class BluetoothSearchForm extends Form implements CommandListener,
        ItemCommandListener, ItemStateListener {

    private BluetoothScanner searcher = null;
    public static BluetoothSearchForm instance = null;
    /**
     * Both flags are volatile because the spinner threads poll them while UI callbacks change
     * them; clearing one ends its spinner within about 250 ms.
     */
    public static volatile boolean searching = false;
    public static volatile boolean connecting = false;
    /**
     * Index 0 of both vectors holds a "No Device Selected" placeholder, so an index here matches
     * the same index in deviceList.
     */
    public static Vector foundDevices;
    public static Vector deviceNames;
    public static StringItem statusItem;
    public static ChoiceGroup deviceList;
    /**
     * Element 0 is a fixed prefix; the spinner threads only ever pick frames 1 to 11 and append
     * them to a prefix.
     */
    private String[] spinnerFrames = {"Searching    ", "    ", ">   ", ">>  ",
        " >> ", "  >>", "   >", "   <", "  <<", " << ", "<<  ", "<   "};
    private Command cancelCommand;
    private Command selectCommand;

    public BluetoothSearchForm() {
        super(":: BT Search ::");
        this.statusItem = new StringItem("Search BT Devices", "",
                StringItem.BUTTON);
        this.statusItem.setPreferredSize(Welcome.screenWidth, 40);
        this.deviceList = new ChoiceGroup("::Select BT Device::", ChoiceGroup.EXCLUSIVE);
        this.selectCommand = new Command("Select", Command.ITEM, 0);
        this.statusItem.setDefaultCommand(this.selectCommand);
        this.statusItem.setItemCommandListener(this);
        this.setItemStateListener(this);
        this.cancelCommand = new Command("Cancel", Command.SCREEN, 0);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
        this.append(statusItem);
        this.append(deviceList);
        // The form is made current and published as instance before the search starts, so anything
        // reaching it through the static instance field already finds it set up.
        RendaRia.disp.setCurrent(this);
        this.instance = this;
        this.startSearch();
    }

    private void startSearch() {
        this.resetFlags();
        this.searching = true;
        // Fresh vectors on each search drop the results of any earlier search.
        this.foundDevices = new Vector();
        this.foundDevices.addElement("No Device Selected");
        this.deviceNames = new Vector();
        this.deviceNames.addElement("No Device Selected");
        this.deviceList.deleteAll();
        this.deviceList.append("No Device Selected", null);
        // count steps 0, 1, 2 … 11, then 11 % 11 + 1 gives 1 again, so the label cycles through
        // frames 1 to 11.
        Thread t = new Thread() {

            public final void run() {
                statusItem.setText("");
                int count = 0;
                while (searching) {
                    count = (count % 11) + 1;
                    statusItem.setLabel(spinnerFrames[0]
                            + spinnerFrames[count]);
                    try {
                        sleep(250);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        };
        t.start();
        // The scanner is created only after searching is true and the vectors exist, so device
        // data has somewhere to go.
        this.searcher = new BluetoothScanner();
    }

    /**
     * Stops the spinner by clearing searching, and stops the scanner only when it reports it is
     * still searching.
     */
    public static void stopSearch() {
        searching = false;
        if (BluetoothScanner.searching) {
            BluetoothScanner.stopSearch();
        }
    }

    public static void resetFlags() {
        connecting = false;
    }

    /**
     * Appends to both vectors together so names and devices stay at matching indices; total is
     * shown as given, not counted here.
     */
    public static void addDevice(String name, RemoteDevice dev, int total) {
        foundDevices.addElement(dev);
        deviceNames.addElement(name);
        statusItem.setText("\n" + total + " Devices Found");
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == this.cancelCommand) {
            this.stopSearch();
            this.resetFlags();
            this.instance = null;
            // SettingsForm.active decides which screen gets control back; otherwise the account
            // form is shown.
            if (SettingsForm.active) {
                RendaRia.disp.setCurrent(SettingsForm.instance);
            } else {
                RendaRia.disp.setCurrent(AccountForm.instance);
            }
        }
    }

    /**
     * Switches the spinner to connecting mode and stops the search before the service lookup
     * starts.
     */
    private void connectDevice(RemoteDevice dev) {
        this.startConnecting();
        if (searching) {
            this.stopSearch();
        }
        this.searcher.findServices(dev);
    }

    public final void commandAction(Command c, Item item) {
        if (c == this.selectCommand && this.deviceList.getSelectedIndex() > 0
                && !this.connecting && item == this.deviceList) {
            RemoteDevice dev = (RemoteDevice) this.foundDevices.elementAt(
                    this.deviceList.getSelectedIndex());
            this.connectDevice(dev);
            return;
        }
        // Pressing the status item when idle clears this form's state and hands control to
        // DeviceSearchItem's own search command handler.
        if (c == this.selectCommand && item == this.statusItem && !searching
                && !connecting) {
            this.stopSearch();
            this.resetFlags();
            this.instance = null;
            DeviceSearchItem.instance.commandAction(DeviceSearchItem.instance.searchCommand,
                    DeviceSearchItem.instance);
        }
    }

    /**
     * Choosing any entry other than the placeholder at index 0 starts a connection at once, unless
     * one is already running; a null stored device only shows a message.
     */
    public final void itemStateChanged(Item item) {
        if (item == this.deviceList && this.deviceList.getSelectedIndex() > 0 && !this.connecting) {
            RemoteDevice dev = (RemoteDevice) this.foundDevices.elementAt(
                    this.deviceList.getSelectedIndex());
            if (dev != null) {
                this.connectDevice(dev);
            } else {
                this.statusItem.setText("Sorry Invalid Device");
            }
        }
    }

    /**
     * Starts at index 1 because the placeholder is already the first ChoiceGroup entry; appending
     * "" turns each stored name into a String.
     */
    public static void populateDeviceList() {
        if (deviceNames.size() > 1) {
            for (int i = 1; i < deviceNames.size(); i++) {
                deviceList.append(deviceNames.elementAt(i) + "", null);
            }
        }
    }

    private void startConnecting() {
        this.connecting = true;
        // stopSearch runs after connecting is set, so the search spinner stops while the
        // connecting spinner below takes over the label.
        this.stopSearch();
        Thread t = new Thread() {

            public final void run() {
                statusItem.setText("");
                int count = 0;
                while (connecting) {
                    count = (count % 11) + 1;
                    statusItem.setLabel("Searching    "
                            + spinnerFrames[count]);
                    try {
                        sleep(250);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        };
        t.start();
    }
}
