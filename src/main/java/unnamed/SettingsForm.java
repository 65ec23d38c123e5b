/*
 * Edits the stored settings (nickname, GPS use and source, GPS power mode or Bluetooth device,
 * online presence and tracking period) on a form whose items are added and removed as choices
 * change. The constructor fills the controls from Config.settings, then loadSettings overrides
 * them with the record read from the record store. Save builds a new positional array on a
 * background thread, restarts the inbuilt or Bluetooth source as the new and previously saved
 * sources require, writes the record and sends a "#reset" message through ServerLink. Cancel
 * restores the GPS flag from the stored settings and returns to the screen passed in.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import rendaria.basic.RendaRia;

public final class SettingsForm
extends Form
implements CommandListener, ItemStateListener {
    private TextField periodField;
    private TextField nickField;
    private ChoiceGroup presenceChoice;
    private ChoiceGroup powerModeChoice;
    private ChoiceGroup timeZoneChoice;
    private ChoiceGroup sourceChoice;
    private ChoiceGroup useGps;
    public DeviceSearchItem deviceItem;
    private Command exitCommand;
    private Command saveCommand;
    private Command cancelCommand;
    public static boolean active = false;
    public static SettingsForm instance = null;
    /**
     * These are static, so they outlive any one form; the constructor resets both to empty strings
     * before loadSettings fills them from record entries 3 and 4.
     */
    public static String deviceName = null;
    public static String deviceAddress = null;
    /**
     * Holds the last period text picked, "15" by default; power mode changes rewrite it even while
     * the period field is hidden.
     */
    private String periodValue = "";
    /**
     * Mirrors the presence checkbox; the period field is on the form only when this flag and the
     * GPS checkbox are both set.
     */
    private boolean periodEnabled = true;
    private String errorMessage = "";
    private Displayable returnScreen = null;
    /**
     * Null when the record read failed, in which case the constructor leaves the display to the
     * error alert.
     */
    public String[] savedSettings;
    /**
     * Holds the power mode index from the record; Save compares it with the current choice to
     * decide whether the inbuilt GPS checker is stopped before it is started again.
     */
    private int savedGpsMode = 0;
    /**
     * Holds the GPS source picked on this form, 0 for inbuilt and 1 for Bluetooth, and
     * itemStateChanged keeps it in step with the choice.
     */
    private int sourceMode;
    /**
     * The form slot of the power mode choice or device item; the source choice sits one slot
     * before it, after the nickname at 0 and the GPS checkbox at 1.
     */
    private int insertIndex;

    public SettingsForm(Displayable returnScreen) {
        super("[Settings]");
        active = true;
        this.returnScreen = returnScreen;
        SettingsForm.deviceName = new String();
        SettingsForm.deviceAddress = new String();
        // The nickname and GPS flag are first taken from Config.settings as it stands, and
        // loadSettings may overwrite both from the record. A missing GPS flag counts as on.
        this.nickField = new TextField("NickName :", Config.settings[11], 20, TextField.ANY);
        this.presenceChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        this.useGps = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        this.useGps.append("Use GPS", null);
        if (Config.settings[12] != null) {
            if ("0".equalsIgnoreCase(Config.settings[12])) {
                this.useGps.setSelectedIndex(0, false);
                Config.gpsEnabled = false;
            } else if ("1".equalsIgnoreCase(Config.settings[12])) {
                this.useGps.setSelectedIndex(0, true);
                Config.gpsEnabled = true;
            }
        } else {
            this.useGps.setSelectedIndex(0, true);
            Config.gpsEnabled = true;
        }
        this.presenceChoice.append("Online Presence", null);
        this.presenceChoice.setSelectedIndex(0, true);
        this.deviceItem = new DeviceSearchItem();
        this.periodValue = "15";
        this.periodField = new TextField("Tracking Periodicity (sec) :", this.periodValue, 5, TextField.NUMERIC);
        String[] timeZoneLabels = new String[]{"GMT-11:00", "GMT-10:00", "GMT-9:00", "GMT-8:00", "GMT-7:00", "GMT-7:00", "GMT-6:00", "GMT-5:00", "GMT-5:00", "GMT-4:00", "GMT-3:30", "GMT-3:00", "GMT-3:00", "GMT-1:00", "GMT", "GMT+1:00", "GMT+2:00", "GMT+2:00", "GMT+3:00", "GMT+3:30", "GMT+4:00", "GMT+5:00", "GMT+5:30", "GMT+6:00", "GMT+7:00", "GMT+8:00", "GMT+9:00", "GMT+9:30", "GMT+10:00", "GMT+11:00", "GMT+12:00"};
        this.timeZoneChoice = new ChoiceGroup("Select Time Zone :", ChoiceGroup.POPUP, timeZoneLabels, null);
        // Index 14 is "GMT", the default until loadSettings applies the stored index.
        this.timeZoneChoice.setSelectedIndex(14, true);
        String[] powerValues = new String[]{"DEFAULT", "LOW", "MEDIUM", "HIGH"};
        String[] sourceValues = new String[]{"Inbuilt", "Bluetooth"};
        this.powerModeChoice = new ChoiceGroup("GPS Power Mode :", ChoiceGroup.POPUP, powerValues, null);
        // Index 2 is MEDIUM, the default power mode.
        this.powerModeChoice.setSelectedIndex(2, true);
        this.sourceChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, sourceValues, null);
        this.loadSettings();
        this.exitCommand = new Command("Exit", Command.EXIT, 0);
        this.saveCommand = new Command("Save", Command.SCREEN, 0);
        this.cancelCommand = new Command("Cancel", Command.SCREEN, 1);
        this.addCommand(this.exitCommand);
        this.addCommand(this.saveCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
        this.insertIndex = 3;
        this.append(this.nickField);
        this.append(this.useGps);
        // The layout built here is: nickname, GPS checkbox, then (with GPS on) the source choice
        // and, at insertIndex, the power mode for inbuilt or the device item for Bluetooth, then
        // presence, then the period field last when presence and GPS are both on. itemStateChanged
        // depends on this order.
        if (Config.gpsEnabled) {
            this.append(this.sourceChoice);
            if (this.sourceMode == 0) {
                this.append(this.powerModeChoice);
            } else {
                this.append(this.deviceItem);
            }
        }
        this.append(this.presenceChoice);
        if (this.periodEnabled) {
            if (this.useGps.isSelected(0)) {
                this.append(this.periodField);
            }
        }
        instance = this;
        // After a failed load the alert is shown, and the form once it is dismissed.
        if (this.savedSettings != null) {
            RendaRia.disp.setCurrent(this);
        }
        this.setItemStateListener(this);
    }

    private void loadSettings() {
        // The stored record is a positional array: 2 presence flag, 3 and 4 Bluetooth device name
        // and address, 5 period in seconds, 6 time zone index, 9 power mode index, 10 GPS source,
        // 11 nickname, 12 GPS flag; null means nothing could be read and an alert is shown first.
        this.savedSettings = RendaRia.midlet.rmsmgr.readRecords();
        if (this.savedSettings != null) {
            // The whole read array replaces Config.settings, so later reads here, in Cancel and in
            // Save, see the stored values.
            Config.settings = this.savedSettings;
            this.periodEnabled = this.savedSettings[2].equalsIgnoreCase("1");
            this.presenceChoice.setSelectedIndex(0, this.savedSettings[2].equalsIgnoreCase("1"));
            // periodEnabled ends up equal to the presence flag in entry 2, where "1" means on.
            this.periodEnabled = this.presenceChoice.isSelected(0);
            if ("0".equalsIgnoreCase(this.savedSettings[12])) {
                this.useGps.setSelectedIndex(0, false);
                Config.gpsEnabled = false;
            } else if ("1".equalsIgnoreCase(this.savedSettings[12])) {
                this.useGps.setSelectedIndex(0, true);
                Config.gpsEnabled = true;
            }
            SettingsForm.deviceName = this.savedSettings[3];
            SettingsForm.deviceAddress = this.savedSettings[4];
            this.deviceItem.setText("Device : " + deviceName);
            this.periodValue = this.savedSettings[5];
            this.periodField.setString(this.periodValue);
            // Stored indices are parsed directly, so a non-numeric entry throws out of the
            // constructor.
            this.timeZoneChoice.setSelectedIndex(Integer.parseInt(this.savedSettings[6]), true);
            this.savedGpsMode = Integer.parseInt(this.savedSettings[9]);
            this.powerModeChoice.setSelectedIndex(this.savedGpsMode, true);
            this.sourceMode = Integer.parseInt(this.savedSettings[10]);
            this.sourceChoice.setSelectedIndex(this.sourceMode, true);
            return;
        }
        Alert alert = new Alert("ERROR in RMS Loading!..");
        // The form is set as the next screen, so it appears once the alert closes.
        RendaRia.disp.setCurrent(alert, this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.exitCommand) {
            RendaRia.midlet.destroyApp(true);
            return;
        }
        if (command == this.saveCommand) {
            // Saving runs on its own thread, so the record write, source restarts and ServerLink
            // calls happen outside the command callback; the title refreshes follow the save on
            // that same thread.
            new Thread(){

                public final void run() {
                    SettingsForm.this.saveSettings();
                    MainMenu.refreshTitle();
                    ChatForm.updateTitle();
                }
            }.start();
            return;
        }
        if (command == this.cancelCommand) {
            // Toggling the GPS checkbox changes Config.gpsEnabled at once, so Cancel puts it back
            // from stored entry 12.
            if (Config.settings[12] != null) {
                Config.gpsEnabled = Config.settings[12].equalsIgnoreCase("1");
            }
            active = false;
            RendaRia.disp.setCurrent(this.returnScreen);
        }
    }

    public final void saveSettings() {
        // Entries 0, 1, 7 and 8 carry over from Config.settings unchanged; the rest come from the
        // form.
        String[] values = new String[Config.settingsCount];
        values[0] = Config.settings[0];
        values[1] = Config.settings[1];
        values[7] = Config.settings[7];
        values[8] = Config.settings[8];
        values[2] = this.presenceChoice.isSelected(0) ? "1" : "0";
        // For the inbuilt source, a null device name or address is stored as an empty string; for
        // Bluetooth they are stored as they are.
        if (this.sourceMode == 0) {
            values[3] = deviceName == null ? "" : deviceName;
            values[4] = deviceAddress == null ? "" : deviceAddress;
        }
        if (this.sourceMode == 1) {
            values[3] = deviceName;
            values[4] = deviceAddress;
        }
        if (this.periodField.getString() == null) {
            this.periodField.setString("15");
        }
        // A null or "0" period is replaced by "15", while an empty one is left for
        // validateSettings to reject.
        if (this.periodField.getString().equalsIgnoreCase("0")) {
            this.periodField.setString("15");
        }
        values[5] = this.periodField.getString();
        values[6] = "" + this.timeZoneChoice.getSelectedIndex();
        values[9] = "" + this.powerModeChoice.getSelectedIndex();
        values[10] = "" + this.sourceChoice.getSelectedIndex();
        values[11] = "" + this.nickField.getString();
        values[12] = this.useGps.isSelected(0) ? "1" : "0";
        Alert alert = null;
        // An empty nickname stops the save before validation: nothing is written, and the display
        // returns to the form after the alert.
        if (this.nickField.getString() == null || this.nickField.getString().length() == 0) {
            alert = new Alert("::INVALID DATA::", "Please Insert Your NickName", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            RendaRia.disp.setCurrent(alert);
            System.gc();
            return;
        }
        if (!this.validateSettings(values)) {
            alert = new Alert("::INVALID DATA::", this.errorMessage, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            RendaRia.disp.setCurrent(alert);
            System.gc();
            return;
        }
        try {
            // settings[10] still holds the previously saved GPS source: 0 inbuilt, 1 Bluetooth
            if (Config.gpsEnabled) {
                // From inbuilt to inbuilt, the GPS checker is created if needed, stopped only when
                // the power mode changed, and started after the record is written.
                if (this.sourceChoice.getSelectedIndex() == 0) {
                    if (Integer.parseInt(Config.settings[10]) == 0) {
                        try {
                            if (GpsChecker.instance == null) {
                                // If creating the checker throws NoClassDefFoundError, the warning
                                // is shown and the save ends before anything is written.
                                new GpsChecker(true);
                            }
                        }
                        catch (NoClassDefFoundError error) {
                            alert = new Alert("GPS Not Supported", "Disable GPS from Settings", null, AlertType.WARNING);
                            alert.setTimeout(Alert.FOREVER);
                            RendaRia.disp.setCurrent(alert);
                            return;
                        }
                        if (this.savedGpsMode != this.powerModeChoice.getSelectedIndex()) {
                            try {
                                if (GpsChecker.instance != null) {
                                    GpsChecker.instance.stop();
                                }
                            }
                            catch (NoClassDefFoundError error) {
                                alert = new Alert("GPS Not Supported", "Disable GPS from Settings", null, AlertType.WARNING);
                                alert.setTimeout(Alert.FOREVER);
                                RendaRia.disp.setCurrent(alert);
                                return;
                            }
                        }
                        RendaRia.midlet.rmsmgr.writeRecords(values);
                        try {
                            if (GpsChecker.instance != null) {
                                // At this point the record is already written, so a failure here
                                // leaves the new settings stored while the form stays open.
                                GpsChecker.instance.start();
                            }
                        }
                        catch (NoClassDefFoundError error) {
                            alert = new Alert("GPS Not Supported", "Disable GPS from Settings", null, AlertType.WARNING);
                            alert.setTimeout(Alert.FOREVER);
                            RendaRia.disp.setCurrent(alert);
                            return;
                        }
                    } else if (Integer.parseInt(Config.settings[10]) == 1) {
                        try {
                            if (GpsChecker.instance == null) {
                                new GpsChecker(true);
                            }
                        }
                        catch (NoClassDefFoundError error) {
                            alert = new Alert("GPS Not Supported", "Disable GPS from Settings", null, AlertType.WARNING);
                            alert.setTimeout(Alert.FOREVER);
                            RendaRia.disp.setCurrent(alert);
                            return;
                        }
                        if (LocationStore.bluetoothOn) {
                            if (BluetoothGps.instance == null) {
                                new BluetoothGps(true);
                            }
                            BluetoothGps.instance.stop();
                        }
                        RendaRia.midlet.rmsmgr.writeRecords(values);
                        try {
                            if (GpsChecker.instance != null) {
                                GpsChecker.instance.start();
                            }
                        }
                        catch (NoClassDefFoundError error) {
                            alert = new Alert("GPS Not Supported", "Disable GPS from Settings", null, AlertType.WARNING);
                            alert.setTimeout(Alert.FOREVER);
                            RendaRia.disp.setCurrent(alert);
                            return;
                        }
                    }
                } else if (this.sourceChoice.getSelectedIndex() == 1) {
                    // From inbuilt to Bluetooth, a running GPS checker is stopped, the record is
                    // written, and then the Bluetooth reader is created if needed and started.
                    if (Integer.parseInt(Config.settings[10]) == 0) {
                        if (LocationStore.gpsOn) {
                            try {
                                if (GpsChecker.instance == null) {
                                    new GpsChecker(true);
                                }
                            }
                            catch (NoClassDefFoundError error) {
                                alert = new Alert("GPS Not Supported", "Disable GPS from Settings", null, AlertType.WARNING);
                                alert.setTimeout(Alert.FOREVER);
                                RendaRia.disp.setCurrent(alert);
                                return;
                            }
                            try {
                                if (GpsChecker.instance != null) {
                                    GpsChecker.instance.stop();
                                }
                            }
                            catch (NoClassDefFoundError error) {
                                alert = new Alert("GPS Not Supported", "Disable GPS from Settings", null, AlertType.WARNING);
                                alert.setTimeout(Alert.FOREVER);
                                RendaRia.disp.setCurrent(alert);
                                return;
                            }
                        }
                        RendaRia.midlet.rmsmgr.writeRecords(values);
                        if (BluetoothGps.instance == null) {
                            new BluetoothGps(true);
                        }
                        BluetoothGps.instance.start();
                    } else if (Integer.parseInt(Config.settings[10]) == 1) {
                        RendaRia.midlet.rmsmgr.writeRecords(values);
                        if (BluetoothGps.instance == null) {
                            new BluetoothGps(true);
                        }
                        BluetoothGps.instance.start();
                    }
                }
                // The message carries presence (blank becomes "0"), period and nickname with
                // spaces turned into '~', for example "#reset 1 15 Blue~Fox "; a new ServerLink is
                // constructed only on this GPS-on path.
                String presence = Config.settings[2] == null || Config.settings[2].length() < 1 ? "0" : Config.settings[2];
                ServerLink.sendAsync("#reset " + presence + " " + Config.settings[5] + " " + Config.settings[11].replace(' ', '~') + " ");
                new ServerLink();
            } else {
                // With GPS turned off, whichever source the previous record used is stopped if it
                // is on, then the record is written and the same reset message is sent.
                if (Integer.parseInt(Config.settings[10]) == 0) {
                    if (LocationStore.gpsOn) {
                        try {
                            if (GpsChecker.instance == null) {
                                new GpsChecker(true);
                            }
                        }
                        catch (NoClassDefFoundError error) {
                            alert = new Alert("GPS Not Supported", "Disable GPS from Settings", null, AlertType.WARNING);
                            alert.setTimeout(Alert.FOREVER);
                            RendaRia.disp.setCurrent(alert);
                            return;
                        }
                        try {
                            if (GpsChecker.instance != null) {
                                GpsChecker.instance.stop();
                            }
                        }
                        catch (NoClassDefFoundError error) {
                            alert = new Alert("GPS Not Supported", "Disable GPS from Settings", null, AlertType.WARNING);
                            alert.setTimeout(Alert.FOREVER);
                            RendaRia.disp.setCurrent(alert);
                            return;
                        }
                    }
                } else if (Integer.parseInt(Config.settings[10]) == 1 && LocationStore.bluetoothOn) {
                    if (BluetoothGps.instance == null) {
                        new BluetoothGps(true);
                    }
                    BluetoothGps.instance.stop();
                }
                RendaRia.midlet.rmsmgr.writeRecords(values);
                String presence = Config.settings[2] == null || Config.settings[2].length() < 1 ? "0" : Config.settings[2];
                ServerLink.sendAsync("#reset " + presence + " " + Config.settings[5] + " " + Config.settings[11].replace(' ', '~') + " ");
            }
            // Reached only when no branch returned early; it closes the form back to returnScreen.
            active = false;
            RendaRia.disp.setCurrent(this.returnScreen);
        }
        catch (Exception exception) {
            alert = new Alert("::ERROR::", exception.toString(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            RendaRia.disp.setCurrent(alert);
        }
        System.gc();
    }

    private boolean validateSettings(String[] values) {
        boolean valid = true;
        this.errorMessage = "";
        // Because && binds tighter than ||, the "Please Enter" prefix appears for an empty entry 0
        // or 1, or for an empty period while periodEnabled is set; an empty entry 0 or 1 on its
        // own sets only the prefix and leaves the result true.
        if (values[0].length() == 0 || values[1].length() == 0 || values[5].length() == 0 && this.periodEnabled) {
            this.errorMessage = "Please Enter";
        }
        // For example, with presence on and an empty period, the message becomes "Please Enter
        // PERIOD\n" and the result is false.
        if (values[5].length() == 0 && this.periodEnabled) {
            valid = false;
            this.errorMessage += " PERIOD\n";
        }
        // For Bluetooth with GPS checked, an empty device address in entry 4 or an empty period
        // fails validation.
        if (this.sourceMode == 1) {
            if (this.useGps.isSelected(0)) {
                if (values[4].length() == 0 || values[5].length() == 0) {
                    valid = false;
                    this.errorMessage += "\nPlease Select Bluetooth Device\n";
                }
            }
        }
        if (!AccountForm.isValidText(values[11], true)) {
            valid = false;
            this.errorMessage += "\n Special Characters not allowed in Nick Name";
        }
        return valid;
    }

    public final void itemStateChanged(Item item) {
        if (item == this.sourceChoice) {
            // Only the slot at insertIndex is swapped, between the device item for Bluetooth and
            // the power mode choice for inbuilt; the source choice before it stays in place.
            this.sourceMode = this.sourceChoice.getSelectedIndex();
            if (this.sourceMode == 1) {
                this.set(this.insertIndex, this.deviceItem);
            }
            if (this.sourceMode == 0) {
                this.set(this.insertIndex, this.powerModeChoice);
            }
        }
        if (item == this.powerModeChoice) {
            // The suggestion depends on the stored period in Config.settings[5], not on the field.
            // LOW (index 1) keeps a stored value above 60 and otherwise uses 60; any other mode
            // keeps a stored value below 60 and otherwise uses 15. With "30" stored, LOW gives
            // "60" and HIGH gives "30"; with "60" stored, LOW gives "60" and MEDIUM gives "15".
            // The field itself is rewritten only while periodEnabled is set.
            int powerMode = this.powerModeChoice.getSelectedIndex();
            if (powerMode == 1) {
                if (Config.settings[5] == null) {
                    this.periodValue = "60";
                    if (this.periodEnabled) {
                        this.periodField.setString(this.periodValue);
                    }
                } else if (Integer.parseInt(Config.settings[5]) > 60) {
                    this.periodValue = Config.settings[5];
                    if (this.periodEnabled) {
                        this.periodField.setString(this.periodValue);
                    }
                } else {
                    this.periodValue = "60";
                    if (this.periodEnabled) {
                        this.periodField.setString(this.periodValue);
                    }
                }
            }
            if (powerMode != 1) {
                if (Config.settings[5] == null) {
                    this.periodValue = "15";
                    if (this.periodEnabled) {
                        this.periodField.setString(this.periodValue);
                    }
                } else if (Integer.parseInt(Config.settings[5]) < 60) {
                    this.periodValue = Config.settings[5];
                    if (this.periodEnabled) {
                        this.periodField.setString(this.periodValue);
                    }
                } else {
                    this.periodValue = "15";
                    if (this.periodEnabled) {
                        this.periodField.setString(this.periodValue);
                    }
                }
            }
        }
        if (item == this.useGps) {
            // size is taken before any change, so the period field, last on the form, can be
            // removed by its old position.
            int size = this.size();
            if (this.useGps.isSelected(0)) {
                Config.gpsEnabled = true;
                // Turning GPS on reinserts the source choice at slot 2 and the power or device
                // item at slot 3, pushing presence down, and appends the period field when
                // presence is checked.
                this.insert(this.insertIndex - 1, this.sourceChoice);
                if (this.sourceMode == 0) {
                    this.insert(this.insertIndex, this.powerModeChoice);
                } else {
                    this.insert(this.insertIndex, this.deviceItem);
                }
                if (this.presenceChoice.isSelected(0)) {
                    this.append(this.periodField);
                }
            }
            if (!this.useGps.isSelected(0)) {
                Config.gpsEnabled = false;
                // Turning GPS off removes the period field first, while it is still last, then
                // slot 3 and then slot 2; removing slot 2 first would shift the power or device
                // item into it.
                if (this.periodEnabled) {
                    this.delete(size - 1);
                }
                this.delete(this.insertIndex);
                this.delete(this.insertIndex - 1);
            }
        }
        if (item == this.presenceChoice) {
            this.updatePeriodVisibility();
        }
    }

    private void updatePeriodVisibility() {
        boolean present = this.presenceChoice.isSelected(0);
        // The period field is added or removed only while GPS is checked, because otherwise it is
        // not on the form; it sits last, so removal deletes size() - 1.
        if (present) {
            this.periodEnabled = true;
            if (this.useGps.isSelected(0)) {
                this.append(this.periodField);
                // The field is refilled with periodValue, which power mode changes may have set
                // while the field was hidden.
                this.periodField.setString(this.periodValue);
            }
        } else if (!present) {
            this.periodEnabled = false;
            if (this.useGps.isSelected(0)) {
                this.delete(this.size() - 1);
            }
        }
    }

}
