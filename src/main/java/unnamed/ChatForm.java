/*
 * Runs the chat screen, which sends messages to one mate or to all of them and lists incoming
 * messages newest first. Index 0 of the contact popup means everyone, and index i+1 maps to
 * MateList.mates element i, a String[] whose [0] is shown to the user and whose [1] goes into the
 * server command. Every chat entry is inserted at form position 2, directly below the popup and
 * the text field. Clearing the screen must keep those two widgets at positions 0 and 1. A separate
 * static notice (text, time and a cached icon) is set by showNotice and painted for five seconds
 * by drawNotice on any Graphics.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import rendaria.basic.RendaRia;

public final class ChatForm extends Form implements CommandListener {
  /**
   * Indexed directly by Calendar.MONTH, which counts from 0 for January.
   */
  private static String[] monthNames = {
      "Jan", "Feb", "Mar", "Apr", "May", "Jun",
      "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
  };

  /**
   * The most recently constructed form; updateTitle acts on it, and does nothing while it is null.
   */
  public static ChatForm instance = null;
  public ChoiceGroup contactSelector = null;
  public TextField messageField = null;

  public Command sendCommand;
  public Command clearCommand;
  public Command backCommand;
  public Command exitCommand;
  public Command settingsCommand;

  /**
   * Set together with noticeText by showNotice; drawNotice paints only while less than 5000 ms
   * have passed since this time.
   */
  public static long noticeTime = 0L;
  public static String noticeText = "";
  public static Image noticeIcon = null;

  public ChatForm() {
    super("Chat With Mates");
    // build contact selector and message entry
    contactSelector = new ChoiceGroup("Select to Chat", Choice.POPUP);
    // This fixed first entry is why every mate index is shifted by one in the selector.
    contactSelector.append("Chat With All", null);
    // Messages are capped at 500 characters of any input type.
    messageField = new TextField("Enter Message", "", 500, TextField.ANY);
    sendCommand = new Command("Send Message", Command.ITEM, 0);
    clearCommand = new Command("Clear Screen", Command.SCREEN, 1);
    settingsCommand = new Command("Settings", Command.SCREEN, 2);
    backCommand = new Command("Back", Command.BACK, 3);
    exitCommand = new Command("Exit", Command.EXIT, 0);
    append(contactSelector);
    append(messageField);
    addCommand(sendCommand);
    addCommand(clearCommand);
    addCommand(settingsCommand);
    addCommand(backCommand);
    addCommand(exitCommand);
    setCommandListener(this);
    instance = this;
  }

  public final void show() {
    // ensure widgets exist
    if (contactSelector == null || messageField == null) {
      new ChatForm();
    }
    // select first choice (chat all)
    contactSelector.setSelectedIndex(0, true);
    updateTitle();
    RendaRia.disp.setCurrent(this);
    // enable chat on server
    ServerLink.sendAsync("#chaton 1");
  }

  public final void showContact(int index) {
    if (contactSelector == null || messageField == null) {
      new ChatForm();
    }
    // select specific contact (index 0 is chat all, so +1)
    if (index + 1 < contactSelector.size()) {
      contactSelector.setSelectedIndex(index + 1, true);
    }
    updateTitle();
    RendaRia.disp.setCurrent(this);
    ServerLink.sendAsync("#chaton 1");
  }

  public static void updateTitle() {
    if (instance == null) {
      return;
    }
    // online/offline status
    if (Config.settings != null && Config.settings[2].equalsIgnoreCase("1")) {
      instance.setTitle("I'm Online");
    } else {
      instance.setTitle("I'm Offline");
    }
  }

  public final void commandAction(Command cmd, Displayable d) {
    // Blank or whitespace-only input is ignored, because it is trimmed before being compared with
    // the empty string.
    if (cmd == sendCommand && !messageField.getString().trim().equalsIgnoreCase("")) {
      String msg = null;
      if (contactSelector.getSelectedIndex() == 0) {
        msg = "#chatall " + messageField.getString();
        insert(2, new LabelItem("me to ALL:", messageField.getString()));
      } else {
        // For example, selection 2 reads mates element 1, sending its [1] value to the server and
        // showing its [0] value locally.
        msg = "#chatto " + ((String[]) MateList.mates.elementAt(contactSelector.getSelectedIndex() - 1))[1]
            + " " + messageField.getString();
        insert(2, new LabelItem("me to " + ((String[]) MateList.mates.elementAt(contactSelector.getSelectedIndex() - 1))[0] + ":", messageField.getString()));
      }
      ServerLink.send(msg);
      // The field is cleared only after the send call returns, so a thrown exception leaves the
      // text in place.
      messageField.setString("");
    } else if (cmd == backCommand) {
      ServerLink.send("#chatoff 0");
      MainMenu.refreshTitle();
      RendaRia.disp.setCurrent(MainMenu.menuList);
    } else if (cmd == exitCommand) {
      ServerLink.send("#chatoff 0");
      RendaRia.midlet.destroyApp(true);
    } else if (cmd == clearCommand) {
      resetForm();
    } else if (cmd == settingsCommand) {
      new SettingsForm(this);
    }
  }

  /**
   * Removes the chat history but re-appends the popup and the field first, so later insert(2, ...)
   * calls still land just below them.
   */
  private void resetForm() {
    deleteAll();
    append(contactSelector);
    append(messageField);
  }

  public final void receiveMessage(String message) {
    try {
      // format: sender text...
      String fromId = message.substring(0, message.indexOf(" "));
      String body = message.substring(message.indexOf(" ") + 1);
      insert(2, new LabelItem(MateList.nameOf(fromId.trim()) + " says:", body));
    } catch (Exception ex) {
    }
  }

  public final void receiveTimedMessage(String message) {
    try {
      // format: sender elapsedMillis text...
      String fromId = message.substring(0, message.indexOf(" "));
      String tail = message.substring(message.indexOf(" ") + 1);
      // The second token is an age in milliseconds; for example, "17 60000 hi" shows the time one
      // minute before now, followed by "hi".
      String timeExpr = formatTime(Long.parseLong(tail.substring(0, tail.indexOf(" "))));
      String body = tail.substring(tail.indexOf(" ") + 1);
      String display = "(" + timeExpr + ") " + body;
      insert(2, new LabelItem(MateList.nameOf(fromId.trim()) + " says:", display));
    } catch (Exception ex) {
    }
  }

  /**
   * Refreshes the label and status icon of mate index, but only when both the selector entry
   * (index+1) and the mate exist.
   */
  public final void updateContact(int index) {
    if (contactSelector != null && contactSelector.size() > index + 1) {
      if (MateList.mates.size() > index) {
        contactSelector.set(index + 1, ((String[]) MateList.mates.elementAt(index))[0],
            StatusIcons.getIcon(index));
      }
    }
  }

  /**
   * Draws a black box whose width is the text width plus the icon width and whose height is the
   * taller of the two, then red text at the top left, with the icon bottom-aligned to the text
   * height 3 pixels after the text.
   */
  public static void drawNotice(Graphics g) {
    // notice shown for 5 seconds
    if (System.currentTimeMillis() - noticeTime <= 5000L && noticeText.length() > 0) {
      g.setColor(0xFF0000);
      int textW = g.getFont().stringWidth(noticeText);
      int textH = g.getFont().getHeight();
      g.setColor(0x000000);
      g.fillRect(0, 0, textW + createNoticeIcon().getWidth(),
          textH > createNoticeIcon().getHeight() ? textH : createNoticeIcon().getHeight());
      g.setColor(0xFF0000);
      g.drawString(noticeText, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.drawImage(createNoticeIcon(), textW + 3, textH, Graphics.LEFT | Graphics.BOTTOM);
    }
  }

  /**
   * Built once and cached in noticeIcon: a 15x15 black square with a red rounded box 10 pixels
   * tall and a triangle reaching down to the bottom edge.
   */
  private static Image createNoticeIcon() {
    if (noticeIcon != null) {
      return noticeIcon;
    }
    noticeIcon = Image.createImage(15, 15);
    Graphics g = noticeIcon.getGraphics();
    g.setColor(0x000000);
    g.fillRect(0, 0, noticeIcon.getWidth(), noticeIcon.getHeight());
    g.setColor(0xFF0000);
    g.fillRoundRect(0, 0, 15, 10, 7, 5);
    g.fillTriangle(4, 10, 10, 10, 7, noticeIcon.getHeight());
    return noticeIcon;
  }

  public static void showNotice(String text) {
    noticeText = text;
    noticeTime = System.currentTimeMillis();
    // Requests a repaint so that the new notice appears without waiting for other screen updates.
    DisplayRefresher.refresh();
  }

  /**
   * Converts an age in ms to an absolute time by subtracting from now, in 12-hour form, for
   * example "Mar 05, 03:07 PM".
   */
  private static String formatTime(long delta) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date(System.currentTimeMillis() - delta));
    return monthNames[cal.get(Calendar.MONTH)]
        + " " + padTwoDigits(cal.get(Calendar.DAY_OF_MONTH))
        + ", " + padTwoDigits(cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR))
        + ":" + padTwoDigits(cal.get(Calendar.MINUTE))
        + " " + (cal.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
  }

  private static String padTwoDigits(int value) {
    // Pads single digits only; for example, 7 gives "07" and 12 gives "12".
    return value < 10 ? "0" + value : value + "";
  }
}
