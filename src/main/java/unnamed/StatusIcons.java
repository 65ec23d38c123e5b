/*
 * Draws the two status icons and keeps each mate's online state in field 9 of its MateList.mates
 * entry: "1" online, "0" offline, "-1" reset by a full status list. The setters repaint the
 * matching rows both in MainMenu.menuList at index i and in ChatForm's contactSelector at index i
 * + 1, so both lists must follow the mates order. The icons exist only once a StatusIcons has been
 * constructed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusIcons {
    public static Image greenIcon = null;
    public static Image redIcon = null;

    /**
     * Replaced, not cleared, by each full status update.
     */
    private static Vector onlineIds = new Vector();

    public StatusIcons() {
        if (greenIcon == null || redIcon == null) {
            greenIcon = Image.createImage(11, 11);
            Graphics g2 = greenIcon.getGraphics();
            g2.setColor(0x00ff00);
            g2.fillRect(0, 0, greenIcon.getWidth(), greenIcon.getHeight());
            g2.setColor(0x000000);
            // The border is drawn at width and height minus one so it fits inside the 11 by 11
            // image.
            g2.drawRect(0, 0, greenIcon.getWidth() - 1, greenIcon.getHeight() - 1);

            redIcon = Image.createImage(11, 11);
            Graphics g3 = redIcon.getGraphics();
            g3.setColor(0xff0000);
            g3.fillRect(0, 0, redIcon.getWidth(), redIcon.getHeight());
            g3.setColor(0x000000);
            g3.drawRect(0, 0, redIcon.getWidth() - 1, redIcon.getHeight() - 1);

            // Replacing them with immutable copies means the images the lists use can no longer be
            // drawn on.
            greenIcon = Image.createImage(greenIcon);
            redIcon = Image.createImage(redIcon);
        }
    }

    public static void setAllStatus(String s) {
        if (s == null)
            return;

        try {
            onlineIds = new Vector();
            // Each id must be followed by a space: "12 34 " yields 12 and 34, while "12 34" throws
            // on the last id and the catch ends the method before any mate is touched; a final
            // single character with no space after it is dropped.
            while (s.length() > 1) {
                onlineIds.addElement(s.substring(0, s.indexOf(" ")).trim());
                s = s.substring(s.indexOf(" ") + 1);
            }

            String contact;
            String id = null;
            for (int i = 0; i < MateList.mates.size(); i++) {
                ((String[]) MateList.mates.elementAt(i))[9] = "-1";
                contact = ((String[]) MateList.mates.elementAt(i))[0];
                id = ((String[]) MateList.mates.elementAt(i))[1];

                if (MainMenu.menuList.size() > i)
                    MainMenu.menuList.set(i, contact, redIcon);
                // The chat selector's rows sit one past the menu's, so mate i is row i + 1.
                if (ChatForm.instance.contactSelector.size() > i + 1)
                    ChatForm.instance.contactSelector.set(i + 1, contact, redIcon);

                for (int j = 0; j < onlineIds.size(); j++) {
                    if (id.equalsIgnoreCase((String) onlineIds.elementAt(j))) {
                        ((String[]) MateList.mates.elementAt(i))[9] = "1";
                        if (MainMenu.menuList.size() > i)
                            MainMenu.menuList.set(i, contact, greenIcon);
                        if (ChatForm.instance.contactSelector.size() > i + 1)
                            ChatForm.instance.contactSelector.set(i + 1, contact, greenIcon);
                        break;
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    public static void setStatus(boolean b, String id) {
        if (id == null || id.length() <= 1) return;
        // Ids of one character or less, and ids not found in MateList, are ignored.
        int i = MateList.indexOf(id);
        if (i < 0) return;

        if (MateList.mates != null && MateList.mates.size() > 0) {
            if (MateList.mates.size() > i) {
                ((String[]) MateList.mates.elementAt(i))[9] = b ? "1" : "0";
                String contact = ((String[]) MateList.mates.elementAt(i))[0];

                if (MainMenu.menuList != null && MainMenu.menuList.size() > i)
                    MainMenu.menuList.set(i, contact, b ? greenIcon : redIcon);
                if (ChatForm.instance != null && ChatForm.instance.contactSelector.size() > i + 1)
                    ChatForm.instance.contactSelector.set(i + 1, contact, b ? greenIcon : redIcon);
            }
        }
    }

    /**
     * An index past the end of MateList.mates, and any status other than "1", both give the red
     * icon.
     */
    public static Image getIcon(int i) {
        if (MateList.mates.size() > i) {
            if (((String[]) MateList.mates.elementAt(i))[9].equalsIgnoreCase("1"))
                return greenIcon;
        } else
            return redIcon;
        return redIcon;
    }

    public static boolean isOn(int i) {
        if (MateList.mates.size() > i) {
            if (((String[]) MateList.mates.elementAt(i))[9].equalsIgnoreCase("1"))
                return true;
        } else
            return false;
        return false;
    }
}
