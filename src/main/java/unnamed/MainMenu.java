/*
 * Builds the main contact list, whose entry i shows the mate at MateList.mates index i, and routes
 * its commands to tracking, chat, location, settings and exit. The constructor reads
 * Config.settings[2], so the settings array must be filled before it runs; it then publishes
 * itself through the static instance and menuList fields. The static helpers use those fields to
 * update the title and single rows from other threads.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import rendaria.basic.RendaRia;

public final class MainMenu implements CommandListener {
    public static List menuList = null;
    public static MainMenu instance = null;
    private Command pendingCommand;
    private Command trackCommand;
    private Command refreshCommand;
    private Command locateCommand;
    private Command exitCommand;
    private Command chatCommand;
    private Command settingsCommand;

    public MainMenu() {

        menuList = new List(Config.settings[2].equalsIgnoreCase("1") ? "I'm Online" : "I'm Offline", List.IMPLICIT);
        trackCommand = new Command("Track Selected", Command.SCREEN, 0);
        chatCommand = new Command("Chat Window", Command.SCREEN, 1);
        locateCommand = new Command("Locate Me", Command.SCREEN, 2);
        refreshCommand = new Command("Refresh", Command.SCREEN, 3);
        settingsCommand = new Command("Settings", Command.SCREEN, 4);
        exitCommand = new Command("Exit", Command.SCREEN, 5);

        // Track is the select command, so pressing the list's select key on a row sends
        // trackCommand to commandAction.
        menuList.setSelectCommand(trackCommand);
        menuList.addCommand(chatCommand);
        menuList.addCommand(refreshCommand);
        menuList.addCommand(locateCommand);
        menuList.addCommand(settingsCommand);
        menuList.addCommand(exitCommand);
        menuList.setCommandListener(this);

        instance = this;
    }

    public final void commandAction(Command c, Displayable d) {

        if (c == pendingCommand && menuList.size() > 0)
            return;

        if (c == refreshCommand)
            MateList.trackAll();
        else if (c == trackCommand && menuList.size() > 0) {
            // Field 4 of the selected mate decides the action: "_" goes to
            // ItemActions.performAction, any other value starts a Launcher for that index.
            if (((String[]) MateList.mates.elementAt(menuList.getSelectedIndex()))[4].equalsIgnoreCase("_"))
                ItemActions.performAction(menuList.getSelectedIndex());
            else
                new Launcher(menuList.getSelectedIndex());
        } else if (c == locateCommand)
            MateList.navigate(true);
        else if (c == exitCommand)
            RendaRia.midlet.destroyApp(true);
        else if (c == chatCommand && menuList.size() > 0)
            ChatForm.instance.showContact(menuList.getSelectedIndex());
        else if (c == settingsCommand) {
            new SettingsForm(menuList);
        }
    }

    public static void refreshTitle() {
        if (instance != null && menuList != null) {
            // Unlike the constructor, this tolerates a null settings array by falling back to the
            // offline title.
            menuList.setTitle(Config.settings != null && Config.settings[2].equalsIgnoreCase("1") ? "I'm Online" : "I'm Offline");
        }
    }

    /**
     * Does nothing unless index i exists in both the list and MateList.mates, so a row is never
     * set for a mate that isn't loaded; it shows the mate's field 0 with its status icon.
     */
    public static void updateItem(int i) {
        if (menuList != null && menuList.size() > i && MateList.mates.size() > i)
            menuList.set(i, ((String[]) MateList.mates.elementAt(i))[0], StatusIcons.getIcon(i));
    }

}
