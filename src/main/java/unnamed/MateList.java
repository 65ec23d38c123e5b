/*
 * Keeps the user's mates in a static Vector of String arrays, parsed from '~'-separated server
 * text, and mirrors their names into the main menu list and the chat contact selector.
 * selectedMate links a trackOne or announceNewMate request to the later reply handled by
 * handleUpdate or updateMate, which writes into that entry from slot 3 onward. Entries are looked
 * up by the id in slot 1 using case-insensitive matching. Requests go out through ServerLink, and
 * per-mate updates arriving by id through updateMateFields refresh one row in each list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import rendaria.basic.RendaRia;

/**
 * Static store of mates. Each entry is an 11-element String array: index 0 is the display name, 1
 * the mate's id, 2 the tracking period, 3 and 4 the date and time of the position, and 9 the status
 * where "1" picks the green icon.
 */
public final class MateList
{

    public static String userName;
    public static Display display;
    public static Vector mates;
    public static int mode;
    public static int selectedMate;

    static
    {
        // Read once from Config.settings[0] when the class is initialised.
        userName = Config.settings[0];
        display = RendaRia.disp;
        mates = new Vector();
        // selectedMate is the index of the mate that the next position reply belongs to; -1 until
        // a mate is chosen.
        selectedMate = -1;
    }
    
    /** Asks the server to track all mates. */
    public static void trackAll()
    {
        try
        {
            // Unlike the other requests, this one uses sendAsync, and any exception is ignored.
            ServerLink.sendAsync("#trackAll _");
        }
        catch (Exception e)
        {
        }
    }
    
    /** Asks the server to track the mate at the given index. */
    public static void trackOne(int index)
    {
        // Index 1 of the entry is the id that the server command expects.
        String id = ((String[]) mates.elementAt(index))[1];

        try
        {
            ServerLink.send("#trackOne " + userName + "`" + id);

            // Set only after send returns without an exception, so a failed request keeps the
            // previous selection.
            selectedMate = index;
        }
        catch (Exception e)
        {
            showError("trackOne()", e);
        }
    }

    /**
     * Parses mate data and updates both MainMenu and ChatForm lists.
     */
    public static void loadMates(String data)
    {
        // A reply of one character or less means no mates were found; the existing list is kept
        // and a message is shown.
        if (data.length() <= 1)
        {
            MatesForm.instance.showSearchResult("No Mates Found!...");

            return;
        }

        // The old Vector is replaced, so indexes saved from an earlier load no longer refer to the
        // same mates.
        mates = new Vector();

        // The menu and the chat form are created on demand, because both of their lists are filled
        // below.
        if (MainMenu.instance == null)
        {
            new MainMenu();
        }

        if (ChatForm.instance == null)
        {
            new ChatForm();
        }

        MainMenu.menuList.deleteAll();
        ChatForm.instance.contactSelector.deleteAll();
        ChatForm.instance.contactSelector.append("Chat With All", null);

        // Each record is nine '~'-terminated fields followed by a '`'. For example,
        // "a~b~c~d~e~f~g~h~i~`" fills slots 0 to 8 of one entry and leaves data empty. A record
        // with fewer than nine '~' makes substring throw, because indexOf returns -1.
        while (data.length() > 1)
        {
            String[] parts = new String[11];

            for (int i = 0; i < parts.length - 2; i++)
            {
                parts[i] = data.substring(0, data.indexOf("~"));
                data = data.substring(data.indexOf("~") + 1);
            }

            // Slots 9 and 10 start as "-1", so every mate below is listed with the red icon.
            parts[9] = "-1";
            parts[10] = "-1";
            mates.addElement(parts);

            data = data.substring(data.indexOf("`") + 1);
        }

        MainMenu.menuList.deleteAll();
        ChatForm.instance.contactSelector.deleteAll();
        ChatForm.instance.contactSelector.append("Chat With All", null);

        // Names are added in Vector order, so menu row i and selector row i+1 (after "Chat With
        // All") both refer to mate i.
        for (int i = 0; i < mates.size(); i++)
        {
            MainMenu.menuList.append(((String[]) mates.elementAt(i))[0], StatusIcons.redIcon);
            ChatForm.instance.contactSelector.append(((String[]) mates.elementAt(i))[0], StatusIcons.redIcon);
        }

        // userMode 1 opens the chat form and 2 shows the mate menu; any other value leaves the
        // current screen.
        if (MatesForm.userMode == 1)
        {
            ChatForm.instance.show();
        }
        else if (MatesForm.userMode == 2)
        {
            display.setCurrent(MainMenu.menuList);
        }
    }

    /**
     * Updates a single mate entry from parsed data.
     */
    public static void updateMate(String data)
    {
        if (data.length() <= 1)
        {
            return;
        }

        // selectedMate must point at an existing entry. The reply's fields fill slots 3 upward,
        // for example "d~t~" sets slots 3 and 4, and the array has room for eight fields (slots 3
        // to 10).
        String[] parts = (String[]) mates.elementAt(selectedMate);
        int i = 3;

        while (data.length() > 1)
        {
            parts[i] = data.substring(0, data.indexOf("~"));
            data = data.substring(data.indexOf("~") + 1);
            i++;
        }

        // The same array that was modified in place is stored back at the selected index.
        mates.setElementAt(parts, selectedMate);
    }

    private static void updateAndRefresh(String data)
    {
        // The periodic tracker reloads the record only after it has been updated, so it shows the
        // new position.
        updateMate(data);

        if (PeriodicTracker.instance != null)
        {
            PeriodicTracker.loadRecord(selectedMate);
            PeriodicTracker.showPosition();
        }
    }

    /**
     * Shows the mate list, or the screen for the current mode when entering.
     */
    public static void navigate(boolean enter)
    {
        // Without enter, this always returns to the mate menu. With enter, mode 1 refreshes the
        // display, mode 2 opens a Locator, and any other mode also shows the menu.
        if (!enter)
        {
            display.setCurrent(MainMenu.menuList);

            return;
        }

        switch (mode)
        {
            case 1:
                DisplayRefresher.refresh();

                break;

            case 2:
                new Locator();

                break;

            default:
                display.setCurrent(MainMenu.menuList);
        }
    }

    private static void showError(String title, Exception ex)
    {
        Alert alert = new Alert(title, ex.toString(), null, AlertType.ERROR);
        // The alert stays until the user dismisses it and then returns to the screen that was
        // showing.
        alert.setTimeout(Alert.FOREVER);

        Displayable current = RendaRia.disp.getCurrent();
        RendaRia.disp.setCurrent(alert, current);
    }

    /** Sends the mate's stored entry to the server with the #isNewOne command. */
    public static void announceNewMate(int index)
    {
        // Set before sending so that the reply from handleUpdate is written into this mate's
        // entry.
        selectedMate = index;

        String id = ((String[]) mates.elementAt(index))[1];
        String date = ((String[]) mates.elementAt(index))[3];
        String time = ((String[]) mates.elementAt(index))[4];

        // Sends "#isNewOne user`id`date~time" built from stored slots 1, 3 and 4.
        ServerLink.send("#isNewOne " + userName + "`" + id + "`" + date + "~" + time);
    }

    public static void handleUpdate(String data)
    {
        // Replies of length 2 or less hold no field data, so only the periodic position is shown.
        if (data.length() > 2)
        {
            updateAndRefresh(data);

            return;
        }

        if (PeriodicTracker.instance != null)
        {
            PeriodicTracker.showPosition();
        }
    }

    /**
     * Matches the id case-insensitively and returns "" when no mate has that id.
     */
    public static String nameOf(String id)
    {
        for (int i = 0; i < mates.size(); i++)
        {
            if (((String[]) mates.elementAt(i))[1].equalsIgnoreCase(id))
            {
                return ((String[]) mates.elementAt(i))[0];
            }
        }

        return "";
    }

    /**
     * Returns the first index whose id matches case-insensitively, or -1 when the list is empty or
     * no id matches.
     */
    public static int indexOf(String id)
    {
        if (mates.size() <= 0)
        {
            return -1;
        }

        for (int i = 0; i < mates.size(); i++)
        {
            if (((String[]) mates.elementAt(i))[1].equalsIgnoreCase(id))
            {
                return i;
            }
        }

        return -1;
    }

    public static void addMate(String data)
    {
        if (data == null || data.length() <= 1)
        {
            return;
        }

        // Unlike loadMates, this reads ten '~'-terminated fields, so slot 9 holds the status from
        // the server and only slot 10 keeps the "-1" preset.
        String[] parts = new String[11];

        for (int i = 0; i < parts.length; i++)
        {
            parts[i] = "-1";
        }

        for (int i = 0; i < parts.length - 1; i++)
        {
            parts[i] = data.substring(0, data.indexOf("~"));
            data = data.substring(data.indexOf("~") + 1);
        }

        mates.addElement(parts);

        if (MainMenu.menuList != null)
        {
            // A status of "1" in slot 9 gives the green icon, and anything else gives red; rows
            // are added only to lists that already exist.
            MainMenu.menuList.append(parts[0], parts[9].equalsIgnoreCase("1") ? StatusIcons.greenIcon : StatusIcons.redIcon);
        }

        if (ChatForm.instance != null && ChatForm.instance.contactSelector != null)
        {
            ChatForm.instance.contactSelector.append(parts[0], parts[9].equalsIgnoreCase("1") ? StatusIcons.greenIcon : StatusIcons.redIcon);
        }
    }

    /**
     * Updates a mate's status fields and name from server data.
     */
    public static void updateMateFields(String data)
    {
        if (data == null || data.length() <= 1)
        {
            return;
        }

        if (mates == null || mates.size() <= 0)
        {
            return;
        }

        try
        {
            // Expects space-separated id, presence, period and name. For example, "abc 1 30
            // Mate~One" sets slot 9 to "1", slot 2 to "30" and slot 0 to "Mate One" for the mate
            // whose id is "abc".
            String id = data.substring(0, data.indexOf(" ")).trim();
            int index = indexOf(id);

            if (index < 0 || mates.size() <= index)
            {
                return;
            }

            data = data.substring(data.indexOf(" ") + 1);

            String presence = data.substring(0, data.indexOf(" ")).trim();

            if (presence == null || presence.length() <= 0)
            {
                return;
            }

            ((String[]) mates.elementAt(index))[9] = presence.equalsIgnoreCase("1") ? "1" : "0";
            data = data.substring(data.indexOf(" ") + 1);

            String period = data.substring(0, data.indexOf(" ")).trim();

            if (period == null || period.length() <= 0)
            {
                return;
            }

            try
            {
                // Passing the period through parseInt normalises it, so "030" becomes "30". A
                // non-number ends the update with the presence already changed.
                period = Integer.parseInt(period) + "";
            }
            catch (NumberFormatException e)
            {
                return;
            }

            ((String[]) mates.elementAt(index))[2] = period;
            data = data.substring(data.indexOf(" ") + 1);

            // A '~' in the name stands for a space.
            String displayName = data.trim().replace('~', ' ');

            if (displayName.length() <= 0)
            {
                return;
            }

            ((String[]) mates.elementAt(index))[0] = displayName;

            // Only this mate's row is refreshed in the lists that exist, using the same index as
            // in the Vector.
            if (MainMenu.instance != null)
            {
                MainMenu.updateItem(index);
            }

            if (ChatForm.instance != null)
            {
                ChatForm.instance.updateContact(index);
            }
        }
        catch (Exception e)
        {
        }
    }
}
