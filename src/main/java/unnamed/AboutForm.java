/*
 * Builds the about screen and the "trial expired" screen, each shown on RendaRia.disp from its own
 * constructor. The constructor that takes a screen shows the logo and nine small-font text blocks,
 * and offers Back and Exit. The no-argument constructor shows the logo, three lines of text and
 * Exit only. commandAction handles both commands: Back returns to the remembered screen, and Exit
 * ends the MIDlet. The previous screen is kept in a static field, so the most recently built about
 * screen decides where Back goes.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

import rendaria.basic.RendaRia;

public final class AboutForm extends Form implements CommandListener {
  private Command backCommand;
  private Command exitCommand;
  /**
   * Static, so it is shared across instances; only the one-argument constructor sets it, and only
   * that screen adds the Back command that reads it.
   */
  public static Displayable previousScreen = null;

  public AboutForm(Displayable back) {
    super("About RendaRia");
    // keep reference to previous screen
    previousScreen = back;
    backCommand = new Command("Back", Command.BACK, 0);
    exitCommand = new Command("Exit", Command.EXIT, 0);
    // The loop below appends all nine entries, so the array size and the loop bound of 9 must
    // change together.
    StringItem[] lines = new StringItem[9];
    lines[0] = new StringItem("", "This is a trial version of RendaRia with advertisements. To get a full version of RendaRia with support, visit us at www.vendor.example.");
    lines[1] = new StringItem("", "RendaRia provides options to view your location, find speed, direction and location details, create landmarks(flags) and will show your location on the map.");
    lines[2] = new StringItem("", "To create a group, Ask your group mates to signup with the same username and password which you used during sign up.");
    lines[3] = new StringItem("", "You can track each member in your group, chat with them, send offline messages and share your flags from the phone.");
    lines[4] = new StringItem("", "You can also see your location or your trackmates location and public flags on the web by logging in at www.vendor.example/rendaria.");
    lines[5] = new StringItem("", "RendaRia uses Softkeys to scroll, zoom or switch between different views on the map.");
    lines[6] = new StringItem("", "Details of Softkeys used in maps are provided in 'Key Tips' command on the map view.");
    lines[7] = new StringItem("", "Maps used are Google maps, All rights are reserved with Google.");
    lines[8] = new StringItem("", "For more details visit us at www.vendor.example OR email us at support@vendor.example");
    // logo stays null if the resource cannot be read, and the ImageItem below is still appended
    // with it.
    Image logo = null;
    try {
      logo = Image.createImage("/images/logo.png");
    } catch (IOException e) {
    }
    append(new ImageItem("", logo, ImageItem.LAYOUT_NEWLINE_AFTER, ""));
    // A one-pixel spacer as wide as the form separates the logo from the text.
    append(new Spacer(getWidth(), 1));
    for (int i = 0; i < 9; i++) {
      lines[i].setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      append(lines[i]);
      // A 10-pixel spacer after each block keeps the paragraphs visually apart.
      append(new Spacer(getWidth(), 10));
    }
    addCommand(backCommand);
    addCommand(exitCommand);
    setCommandListener(this);
    // Building the form also displays it, so callers only need to construct it.
    RendaRia.disp.setCurrent(this);
  }

  /**
   * Shown when the trial is over, so it adds Exit but no Back command.
   */
  public AboutForm() {
    super("RendaRia");
    backCommand = new Command("Back", Command.BACK, 0);
    exitCommand = new Command("Exit", Command.EXIT, 0);
    // Any failure while loading or placing the logo is ignored, and the form is then built without
    // the image.
    try {
      Image logo = Image.createImage("/images/logo.png");
      append(new ImageItem("Trial Period Expired!", logo, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, ""));
    } catch (IOException e) {
    } catch (Exception e) {
    }
    // Pushes the text down by one eighth of the form height.
    append(new Spacer(getWidth(), getHeight() / 8));
    StringItem[] lines = new StringItem[3];
    lines[0] = new StringItem("", "Validity of this trial version of RendaRia has expired\n");
    lines[1] = new StringItem("", "To get full version of RendaRia, please visit\n");
    lines[2] = new StringItem("", "www.vendor.example");
    lines[0].setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    lines[1].setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    lines[2].setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    append(lines[0]);
    append(lines[1]);
    append(lines[2]);
    addCommand(exitCommand);
    setCommandListener(this);
    RendaRia.disp.setCurrent(this);
  }

  public final void commandAction(Command cmd, Displayable d) {
    if (cmd == backCommand) {
      RendaRia.disp.setCurrent(previousScreen);
      // The form is emptied after it leaves the screen, so this instance cannot be shown again
      // with its content.
      deleteAll();
    } else if (cmd == exitCommand) {
      RendaRia.midlet.destroyApp(true);
    }
  }
}
