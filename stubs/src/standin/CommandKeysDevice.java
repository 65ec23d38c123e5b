// Stand-in for the phone the MIDlet was written for: MicroEmulator's default device, except that its
// soft keys still give the screen's commands while a canvas is in full-screen mode (MicroEmulator
// hands them to such a canvas as plain keys, so its commands could not be chosen).
// Start MicroEmulator with `--device standin.CommandKeysDevice`.
package standin;

import javax.microedition.lcdui.Command;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

public class CommandKeysDevice extends J2SEDevice {
    private final J2SEInputMethod input = new J2SEInputMethod() {
        public void buttonPressed(J2SEButton button, char keyChar) {
            Command command = button instanceof SoftButton ? ((SoftButton) button).getCommand() : null;
            DisplayAccess display = MIDletBridge.getMIDletAccess() == null ? null
                : MIDletBridge.getMIDletAccess().getDisplayAccess();
            if (command == null || display == null || !getDeviceDisplay().isFullScreenMode()) {
                super.buttonPressed(button, keyChar);
            } else if (command.equals(CommandManager.CMD_MENU)) {
                CommandManager.getInstance().commandAction(command);
            } else {
                display.commandAction(command, display.getCurrent());
            }
        }
    };

    public InputMethod getInputMethod() {
        return input;
    }
}
