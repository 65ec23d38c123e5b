/*
 * Builds one screen that serves as both the signup form and the settings form, chosen by the
 * constructor flag. In settings mode the constructor loads the stored record into the fields. In
 * both modes the GPS checkbox, GPS source, presence and period controls are added or removed at
 * fixed positions as the user changes them. Save gathers the fields into a settings array by fixed
 * slot and validates it; signup then sends a command and waits for onServerResponse, while
 * settings mode writes the record, notifies the server and starts the chosen location source.
 * Config.settings and Config.gpsEnabled are shared with the rest of the program and are read and
 * changed here.
 */
package unnamed;

import java.util.Random;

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
import rendaria.basic.Welcome;

/**
 *
 * this class is used to display the signup form and the settings form
 */
public final class AccountForm extends Form implements CommandListener, ItemStateListener {

    /**
     * Set to the most recently built form; onServerResponse returns to it after an error alert.
     */
    public static AccountForm instance = null;
    /**
     * Bluetooth device name and address; loaded from stored slots 3 and 4, and copied back to
     * those slots on save when the Bluetooth source is chosen.
     */
    public static String deviceName;
    public static String deviceAddress;
    /**
     * Set by signUp to the entered password (slot 1); onServerResponse treats a reply equal to it,
     * ignoring case, as a successful signup.
     */
    public static String signupUser = "";
    private TextField userNameField;
    private TextField passwordField;
    private TextField confirmField;
    private TextField periodField;
    private TextField nickNameField;
    private ChoiceGroup presenceGroup;
    private ChoiceGroup timeZoneGroup;
    private ChoiceGroup gpsPowerGroup;
    private ChoiceGroup sourceGroup;
    private ChoiceGroup gpsGroup;
    /**
     * Shows the chosen Bluetooth device and shares the position at gpsIndex with gpsPowerGroup,
     * one of the two being shown at a time.
     */
    public DeviceSearchItem deviceInfoItem;
    private Command exitCommand;
    private Command saveCommand;
    private Command cancelCommand;
    /**
     * Rebuilt on each validate call and shown in the error alert.
     */
    private String errorMessage = "";
    /**
     * Static, so the last constructed form decides whether submit signs up or saves settings.
     */
    public static boolean signupMode = false;
    /**
     * Record read from storage in settings mode; stays null on signup or after a failed load,
     * which keeps the constructor from showing the form directly.
     */
    public String[] rmsData;
    /**
     * Settings array waiting for the server's signup reply; written to storage only when that
     * reply matches.
     */
    public String[] pendingData;
    /**
     * 0 for the built-in receiver, 1 for Bluetooth; follows sourceGroup and decides both which
     * item sits at gpsIndex and what goes into slots 3 and 4.
     */
    private int sourceIndex;
    /**
     * Position of the power-mode or device item; the source group sits one position before it.
     */
    private int gpsIndex;
    /**
     * Period proposed for the current power mode, put back into periodField when presence is
     * switched on again.
     */
    private String periodValue = "";
    /**
     * Follows the presence checkbox; the period field is shown and required only while this is
     * true.
     */
    private boolean periodEnabled = true;

    public AccountForm(boolean signup) {
        super("[ " + (signup ? "SIGNUP FORM" : "SETTINGS") + " ]");
        signupMode = signup;
        deviceName = new String();
        deviceAddress = new String();
        userNameField = new TextField("User Name (Min 5 chars):", "", 20, TextField.ANY);
        passwordField = new TextField("Password (Min 5 chars):", "", 20, TextField.ANY | TextField.PASSWORD);
        confirmField = new TextField("Confirm Password:", "", 20, TextField.ANY | TextField.PASSWORD);
        // Nickname is preset from shared settings slot 11 even in signup mode.
        nickNameField = new TextField("NickName:", Config.settings[11], 20, TextField.ANY);
        presenceGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        gpsGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        gpsGroup.append("Use GPS", null);
        // Slot 12 holds "1" for GPS on and "0" for off; a missing value means on, and any other
        // value leaves the checkbox and Config.gpsEnabled untouched.
        if (Config.settings[12] != null) {
            if ("0".equalsIgnoreCase(Config.settings[12])) {
                gpsGroup.setSelectedIndex(0, false);
                Config.gpsEnabled = false;
            } else if ("1".equalsIgnoreCase(Config.settings[12])) {
                gpsGroup.setSelectedIndex(0, true);
                Config.gpsEnabled = true;
            }
        } else {
            gpsGroup.setSelectedIndex(0, true);
            Config.gpsEnabled = true;
        }
        presenceGroup.append("Online Presence", null);
        presenceGroup.setSelectedIndex(0, true);
        deviceInfoItem = new DeviceSearchItem();
        // Default period of 15 seconds; choosing the LOW power mode raises it to 60, see
        // itemStateChanged.
        periodValue = "15";
        periodField = new TextField("Tracking Periodicity (sec):", periodValue, 5, TextField.NUMERIC);
        String[] timeZoneLabels = {"GMT-11:00", "GMT-10:00", "GMT-9:00", "GMT-8:00", "GMT-7:00", "GMT-7:00", "GMT-6:00", "GMT-5:00", "GMT-5:00", "GMT-4:00",
            "GMT-3:30", "GMT-3:00", "GMT-3:00", "GMT-1:00", "GMT", "GMT+1:00", "GMT+2:00", "GMT+2:00", "GMT+3:00", "GMT+3:30",
            "GMT+4:00", "GMT+5:00", "GMT+5:30", "GMT+6:00", "GMT+7:00", "GMT+8:00", "GMT+9:00", "GMT+9:30", "GMT+10:00", "GMT+11:00", "GMT+12:00"
        };
        timeZoneGroup = new ChoiceGroup("Select Time Zone:", ChoiceGroup.POPUP, timeZoneLabels, null);
        // Index 14 is the "GMT" label.
        timeZoneGroup.setSelectedIndex(14, true);

        String[] powerValues = {"DEFAULT", "LOW", "MEDIUM", "HIGH"};
        String[] sourceValues = {"Inbuilt", "Bluetooth"};
        gpsPowerGroup = new ChoiceGroup("GPS Power Mode :", ChoiceGroup.POPUP, powerValues, null);
        // Index 2 is MEDIUM.
        gpsPowerGroup.setSelectedIndex(2, true);
        sourceGroup = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, sourceValues, null);

        // Settings mode overwrites the defaults above with the stored record, so loadRms must run
        // after all the items exist and before they are appended.
        if (!signup) {
            loadRms();
        }

        exitCommand = new Command("Exit", Command.EXIT, 0);
        saveCommand = new Command("Save", Command.SCREEN, 0);
        cancelCommand = new Command("Cancel", Command.SCREEN, 1);

        this.addCommand(exitCommand);
        this.addCommand(saveCommand);
        this.addCommand(cancelCommand);

        this.setCommandListener(this);

        // The three credential fields appear only on signup, which shifts every later item by
        // three positions.
        if (signup) {
            this.append(userNameField);
            this.append(passwordField);
            this.append(confirmField);
            sourceIndex = 0;
        }
        // Signup layout is three credential fields, nickname, GPS checkbox, then the source group
        // at 5 and the power or device item at 6; settings layout drops the credentials, giving 2
        // and 3. itemStateChanged inserts and deletes at these positions, so any change to the
        // append order must update these numbers.
        gpsIndex = signup ? 6 : 3;

        this.append(nickNameField);
        this.append(gpsGroup);
        // In settings mode the stored source decides between power group and device item; on
        // signup sourceIndex was just set to 0, so the power group is shown.
        if (Config.gpsEnabled) {
            this.append(sourceGroup);
            if (sourceIndex == 0) {
                this.append(gpsPowerGroup);
            } else {
                this.append(deviceInfoItem);
            }
        }
        this.append(presenceGroup);
        // The period field goes last, and only when presence and GPS are both on; updatePresence
        // and itemStateChanged delete the last item on the assumption that it is this field.
        if (periodEnabled) {
            if (gpsGroup.isSelected(0)) {
                this.append(periodField);
            }
        }

        // After a failed load the alert is shown, and the form once it is dismissed.
        if (signup || rmsData != null) {
            RendaRia.disp.setCurrent(this);
        }
        instance = this;
        this.setItemStateListener(this);
    }

    /**
     * Record slots map to controls the same way submit writes them: 0 user, 1 password, 2
     * presence, 3 and 4 Bluetooth device, 5 period, 6 time zone, 9 power mode, 10 source, 12 GPS
     * flag.
     */
    private void loadRms() {
        rmsData = RendaRia.midlet.rmsmgr.readRecords();
        if (rmsData != null) {
            // The loaded array becomes the shared settings, so later reads of Config.settings in
            // this class see the stored values.
            Config.settings = rmsData;
            userNameField.setString(rmsData[0]);
            passwordField.setString(rmsData[1]);
            // The stored password also fills the confirm field, so validate's comparison of the
            // two passes unless the user edits one.
            confirmField.setString(rmsData[1]);
            periodEnabled = rmsData[2].equalsIgnoreCase("1");
            presenceGroup.setSelectedIndex(0, rmsData[2].equalsIgnoreCase("1"));
            // periodEnabled ends up true exactly when slot 2 is "1".
            periodEnabled = presenceGroup.isSelected(0);
            if ("0".equalsIgnoreCase(rmsData[12])) {
                gpsGroup.setSelectedIndex(0, false);
                Config.gpsEnabled = false;
            } else if ("1".equalsIgnoreCase(rmsData[12])) {
                gpsGroup.setSelectedIndex(0, true);
                Config.gpsEnabled = true;
            }

            deviceName = rmsData[3];
            deviceAddress = rmsData[4];
            deviceInfoItem.setText("Device : " + deviceName);
            periodValue = rmsData[5];
            periodField.setString(periodValue);
            // Slots 6, 9 and 10 are stored as decimal indexes and must parse as numbers within
            // each group's range.
            int selected = Integer.parseInt(rmsData[6]);
            timeZoneGroup.setSelectedIndex(selected, true);
            int powerIndex = Integer.parseInt(rmsData[9]);
            gpsPowerGroup.setSelectedIndex(powerIndex, true);
            sourceIndex = Integer.parseInt(rmsData[10]);
            sourceGroup.setSelectedIndex(sourceIndex, true);
        } else {
            Alert alert = new Alert("ERROR in RMS Loading!..");
            RendaRia.disp.setCurrent(alert, this);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            RendaRia.midlet.destroyApp(true);
        } else if (c == saveCommand) {
            submit();
        } else if (c == cancelCommand) {
            // Toggling the GPS checkbox changes Config.gpsEnabled at once, so Cancel puts back the
            // saved flag before returning to the welcome screen.
            if (Config.settings[12] != null) {
                Config.gpsEnabled = Config.settings[12].equalsIgnoreCase("1");
            }
            RendaRia.disp.setCurrent(RendaRia.midlet.welcome);
        }
    }

    /**
     * Builds a 15-character id, "6" followed by 14 decimal digits each drawn separately with
     * nextInt(10); submit stores it in slot 7 on signup.
     */
    private static String randomId() {
        String id = "6";
        Random r = new Random();
        for (int i = 0; i < 14; i++) {
            id += r.nextInt(10);
        }
        return id;
    }

    private void submit() {
        String[] form = new String[Config.settingsCount];
        // Settings mode keeps user, password, id and slot 8 from the stored settings, so those
        // values are not changed here; signup takes them from the fields and creates a fresh id.
        if (!signupMode) {
            form[0] = Config.settings[0];
            form[1] = Config.settings[1];
            form[7] = Config.settings[7];
            form[8] = Config.settings[8];
        } else {
            form[0] = "" + userNameField.getString();
            form[1] = "" + passwordField.getString();
            form[7] = randomId();
            form[8] = "";
        }

        //online presence
        form[2] = presenceGroup.isSelected(0) ? "1" : "0";

        // The built-in source clears the device slots; Bluetooth copies the static device name and
        // address.
        if (sourceIndex == 0) {//Inbuilt
            form[3] = "";
            form[4] = "";
        }
        if (sourceIndex == 1) {//BT
            form[3] = deviceName;
            form[4] = deviceAddress;
        }

        // A null or "0" period becomes 15 seconds and is also written back into the field.
        if (periodField.getString() == null) {
            periodField.setString("15");
        }
        if (periodField.getString().equalsIgnoreCase("0")) {
            periodField.setString("15");
        }

        form[5] = (periodField.getString());
        // Choice indexes are stored as decimal strings, e.g. the GMT entry at 14 becomes "14".
        form[6] = "" + (timeZoneGroup.getSelectedIndex());
        form[9] = "" + gpsPowerGroup.getSelectedIndex();
        form[10] = "" + sourceGroup.getSelectedIndex();
        form[11] = "" + nickNameField.getString();
        form[12] = gpsGroup.isSelected(0) ? "1" : "0";

        Alert alert = null;
        // The nickname is checked before validate, so an empty nickname shows only this alert and
        // none of validate's messages.
        if (nickNameField.getString() == null || nickNameField.getString().length() == 0) {
            alert = new Alert("::INVALID DATA::", "Please Enter Your NickName", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            RendaRia.disp.setCurrent(alert);
            return;
        }

        if (validate(form)) { // Successful validation
            if (signupMode) {
                pendingData = form;
                signUp();
            } else {
                // Asks the server to check the stored user and id, stores the new record, then
                // sends "#reset" with presence (default "0"), period and nickname. Spaces separate
                // the command's fields, so nickname spaces become '~', a character isValidText
                // forbids in the nickname itself.
                ServerLink.send("#isvalid " + Config.settings[0] + " " + Config.settings[7]);
                RendaRia.midlet.rmsmgr.writeRecords(form);
                ServerLink.send("#reset " + (Config.settings[2] == null || Config.settings[2].length() < 1 ? "0" : Config.settings[2])
                        + " " + Config.settings[5] + " " + Config.settings[11].replace(' ', '~') + " ");
                // With GPS off only the display is refreshed; otherwise slot 10 chooses the
                // source, 0 starting GpsChecker and 1 starting BluetoothGps.
                if (!Config.gpsEnabled) {
                    DisplayRefresher.refresh();
                } else {
                    if (Integer.parseInt(Config.settings[10]) == 0) {
                        try {
                            new GpsChecker();
                        } catch (NoClassDefFoundError ex) {
                            Alert alert2 = new Alert("GPS Not Supported", "Disable GPS from Settings", null, AlertType.WARNING);
                            alert2.setTimeout(Alert.FOREVER);
                            RendaRia.disp.setCurrent(alert2);
                        }
                    }
                    if (Integer.parseInt(Config.settings[10]) == 1) {
                        new BluetoothGps();
                    }
                }
            }
        } else { // validation error
            alert = new Alert("::INVALID DATA::", errorMessage, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            RendaRia.disp.setCurrent(alert);
        }
    }

    /**
     * Collects every failing rule into errorMessage instead of stopping at the first, and returns
     * false if any rule fails. Example: user "abc" with a valid password gives "Please Enter USER
     * NAME (Minimum 5 characters) ".
     */
    private boolean validate(String[] form) {
        boolean valid = true;
        this.errorMessage = "";

        if (form[0].length() < 5 || form[1].length() == 0 || (form[5].length() == 0 && periodEnabled)) {
            this.errorMessage = "Please Enter";
        }
        if (form[0].length() < 5) {
            valid = false;
            this.errorMessage += " USER NAME (Minimum 5 characters) ";
        }
        if (form[1].length() < 5) {
            valid = false;
            this.errorMessage += " PASSWORD (Minimum 5 characters) ";
        }
        if (form[5].length() == 0 && periodEnabled) {
            valid = false;
            this.errorMessage += " PERIOD" + "\n";
        }

        // Compares the fields, not the form array; in settings mode both were filled from the
        // stored password by loadRms.
        if (!passwordField.getString().equals(confirmField.getString())) {
            valid = false;
            this.errorMessage += "\nPassword & Confirm Password Not Matching" + "\n";
        }

        // With Bluetooth chosen and GPS on, a device address (slot 4) and a period (slot 5) are
        // both required.
        if (sourceIndex == 1 && gpsGroup.isSelected(0)) {
            if (form[4].length() == 0 || form[5].length() == 0) {
                valid = false;
                this.errorMessage += "\nPlease Select Bluetooth Device" + "\n";
            }
        }

        // User name and password reject spaces; the nickname allows them.
        if (!isValidText(form[0], false)) {
            valid = false;
            errorMessage += "\n" + " Special Characters and Space not allowed in User Name";
        }
        if (!isValidText(form[1], false)) {
            valid = false;
            errorMessage += "\n" + " Special Characters and Space not allowed in Password";
        }
        if (!isValidText(form[11], true)) {
            valid = false;
            errorMessage += "\n" + " Special Characters not allowed in Nick Name";
        }

        return valid;
    }

    public final void itemStateChanged(Item item) {
        if (item == sourceGroup) {
            // set replaces whatever is at gpsIndex, switching between device item and power group
            // without moving any other item.
            sourceIndex = sourceGroup.getSelectedIndex();
            if (sourceIndex == 1) {
                set(gpsIndex, deviceInfoItem);
            }
            if (sourceIndex == 0) {
                set(gpsIndex, gpsPowerGroup);
            }
        }

        if (item == gpsPowerGroup) {
            int powerMode = gpsPowerGroup.getSelectedIndex();
            // Index 1 is LOW, which keeps the period at 60 seconds or more; other modes keep it
            // under 60. With stored period 30, LOW gives "60" and MEDIUM keeps "30"; with stored
            // 120, LOW keeps "120" and HIGH gives "15"; with none stored, 60 or 15. periodValue
            // changes in every case, the field only while the period is shown.
            if (powerMode == 1) {
                if (Config.settings[5] == null) {
                    periodValue = "60";
                    if (periodEnabled) {
                        periodField.setString(periodValue);
                    }
                } else if (Integer.parseInt(Config.settings[5]) <= 60) {
                    periodValue = "60";
                    if (periodEnabled) {
                        periodField.setString(periodValue);
                    }
                } else {
                    periodValue = Config.settings[5];
                    if (periodEnabled) {
                        periodField.setString(periodValue);
                    }
                }
            }
            if (powerMode != 1) {
                if (Config.settings[5] == null) {
                    periodValue = "15";
                    if (periodEnabled) {
                        periodField.setString(periodValue);
                    }
                } else if (Integer.parseInt(Config.settings[5]) >= 60) {
                    periodValue = "15";
                    if (periodEnabled) {
                        periodField.setString(periodValue);
                    }
                } else {
                    periodValue = Config.settings[5];
                    if (periodEnabled) {
                        periodField.setString(periodValue);
                    }
                }
            }
        }

        if (item == gpsGroup) {
            // Size is taken before any deletion, so count - 1 points at the trailing period field.
            int count = this.size();
            if (gpsGroup.isSelected(0)) {
                Config.gpsEnabled = true;
                // Inserting the source group first at gpsIndex - 1 leaves gpsIndex for its
                // dependent item, restoring the constructor's layout; the period field is then
                // appended after them.
                this.insert(gpsIndex - 1, sourceGroup);
                if (sourceIndex == 0) {
                    this.insert(gpsIndex, gpsPowerGroup);
                } else {
                    this.insert(gpsIndex, deviceInfoItem);
                }
                if (presenceGroup.isSelected(0)) {
                    this.append(periodField);
                }
            }
            if (!gpsGroup.isSelected(0)) {
                Config.gpsEnabled = false;
                // Deletes from the end first, then gpsIndex before gpsIndex - 1, so each deletion
                // leaves the next index pointing at the intended item. In the signup layout with
                // the period shown this removes the last item, then position 6, then 5.
                if (periodEnabled) {
                    this.delete(count - 1);
                }
                this.delete(gpsIndex);
                this.delete(gpsIndex - 1);
            }
        }
        if (item == presenceGroup) {
            updatePresence();
        }
    }

    /**
     * Adds or removes the trailing period field when presence changes, only while GPS is on,
     * because without GPS the field is not shown.
     */
    private void updatePresence() {
        if (presenceGroup.isSelected(0)) {
            periodEnabled = true;
            if (gpsGroup.isSelected(0)) {
                this.append(periodField);
                // Restores the period last proposed for the current power mode.
                periodField.setString(periodValue);
            }
        } else if (!presenceGroup.isSelected(0)) {
            periodEnabled = false;
            if (gpsGroup.isSelected(0)) {
                this.delete(this.size() - 1);
            }
        }
    }

    /**
     * Shows a progress screen and sends "#signup" with id, user name, password, nickname ('~' for
     * spaces) and period, separated by spaces; the reply comes back through onServerResponse.
     * Exceptions while building or sending are ignored.
     */
    private void signUp() {
        ScreenManager.instance.show("Signing Up...");
        try {
            // pendingData must already be set, as submit does just before calling this.
            signupUser = pendingData[1];
            ServerLink.send("#signup "
                    + pendingData[7] + " "
                    + pendingData[0] + " "
                    + pendingData[1] + " "
                    + pendingData[11].replace(' ', '~') + " "
                    + pendingData[5] + " ");
        } catch (Exception e) {
        }
    }

    public final void onServerResponse(String response) {

        // A null reply is treated as a failed connection and the user is returned to the form.
        ScreenManager.hide(null);
        if (response == null) {
            Alert alert = new Alert("Connection Error!", "Cannot Connect To Server...", null, AlertType.WARNING);
            alert.setTimeout(Alert.FOREVER);

            RendaRia.disp.setCurrent(alert, instance);
            return;
        }

        // On success pendingData is saved first; "#init" is then sent only if the shared settings
        // hold a non-empty user, id and nickname and a period.
        if (signupUser.equalsIgnoreCase(response)) {
            //user signed up OK, save the record immediately
            RendaRia.midlet.rmsmgr.writeRecords(pendingData);
            // Register user id on server.
            try {
                if (Config.settings != null && Config.settings[0] != null && Config.settings[7] != null && Config.settings[11] != null
                        && Config.settings[5] != null && Config.settings[0].length() > 0
                        && Config.settings[7].length() > 0 && Config.settings[11].length() > 0) {
                    ServerLink.send("#init " + Config.settings[0] + " " + Config.settings[7] + " " + Config.settings[11].replace(' ', '~') + " " + Config.settings[5] + " "
                            + (Config.settings[2] == null || Config.settings[2].length() < 1 ? "0" : Config.settings[2]));

                }
            } catch (Exception ee) {
            }
            try {
                LocationStore.fetchGeoLocation();
            } catch (Exception ee) {
            }
            // Starts location as submit does, except that unsupported GPS recreates the welcome
            // screen, releasing the old one's images first, and shows it after the alert.
            if (!Config.gpsEnabled) {
                DisplayRefresher.refresh();
            } else {
                if (Integer.parseInt(Config.settings[10]) == 0) {
                    try {
                        new GpsChecker();
                    } catch (NoClassDefFoundError ex) {
                        if (RendaRia.midlet.welcome != null) { //clean up
                            RendaRia.midlet.welcome.releaseImages();
                            RendaRia.midlet.welcome = null;
                        }
                        RendaRia.midlet.welcome = new Welcome(true);
                        Alert alert2 = new Alert("GPS Not Supported", "Disable GPS from Settings", null, AlertType.WARNING);
                        alert2.setTimeout(Alert.FOREVER);
                        RendaRia.disp.setCurrent(alert2, RendaRia.midlet.welcome);
                    }
                }
                if (Integer.parseInt(Config.settings[10]) == 1) {
                    new BluetoothGps();
                }
            }
        } else {

            Alert errAlert = null;

            // A single backquote reply means the server could not be reached; any other
            // non-matching reply is shown as the user name already taken.
            if (response.equalsIgnoreCase("`")) {
                // Error in connecting to server
                errAlert = new Alert("Connection Error!", "Cannot Connect To Server...", null, AlertType.WARNING);
            } else {
                errAlert = new Alert("User " + userNameField.getString() + " Exists",
                        "Make sure that you typed correct password for this group." + " Or else to start a new group, try a different username", null, AlertType.WARNING);
            }
            errAlert.setTimeout(Alert.FOREVER);
            RendaRia.disp.setCurrent(errAlert, instance);
        }
    }

    /**
     * Null or empty text is invalid; otherwise each character is checked against the illegal list
     * and the first match ends the scan.
     */
    public static boolean isValidText(String text, boolean allowSpace) {
        boolean valid = true;
        char[] illegal;
        if (text != null && text.length() > 0) {
            illegal = new char[]{' ', ':', '*', '?', '<', '>', '|', '%', '`', '~', '"', '\'', '\\', '/', '\n', '\r', '\t'};
            for (int i = 0; i < text.length(); i++) {
                int check = 0;
                // Space is element 0 of the list, so starting at 1 allows spaces, and it must stay
                // first. Example: "John Doe" passes with allowSpace true and fails with false.
                if (allowSpace) {
                    check = 1;
                }
                for (int j = check; j < illegal.length; j++) {
                    if (text.charAt(i) == illegal[j]) {
                        valid = false;
                        break;
                    }
                }
                if (!valid) {
                    break;
                }
            }
        } else {
            valid = false;
        }
        return valid;
    }
}
