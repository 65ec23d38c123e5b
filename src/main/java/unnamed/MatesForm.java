package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

import rendaria.basic.RendaRia;

// Form showing the status and guidance when searching for tracking mates.
public final class MatesForm extends Form implements CommandListener {
    // Static single instance of the MatesForm.
    public static MatesForm instance = null;
    // Status line item, shows the result of the mate search.
    private StringItem statusItem;
    // Hint line item, shows guidance text for mates.
    private StringItem hintItem;
    // Back command to return to previous screen.
    private Command backCommand;
    // Mode variables keep track of whether the user mode is 1 or 2.
    public static int userMode = -1;
    
    // Construct the MatesForm, initializing the necessary fields.
    public MatesForm(int listMode, int mode) {
        // The mode is stored statically because showSearchResult reads it later, after the mate
        // search started below has finished.
        super("Tracking Mates");
        userMode = mode;
        // Icons and the chat form are created on first use so that mode 1 can call
        // ChatForm.instance.show() without it being null.
        if(StatusIcons.greenIcon == null || StatusIcons.redIcon == null) {
            new StatusIcons();
        }
        if(ChatForm.instance == null) {
            new ChatForm();
        }

        // Identify self class as the static instance of the MatesForm.
        instance = this;

        // Set the MateList display mode to specified value.
        MateList.mode = listMode;

        // This placeholder text stays until showSearchResult replaces it.
        statusItem = new StringItem("", "Please Wait Loading TrackMates...");
        hintItem = new StringItem("", "");

        backCommand = new Command("Back", Command.BACK, 0);
        this.addCommand(backCommand);
        this.setCommandListener(this);

        // Font for status line is BOLD SMALL.
        statusItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // Font for hint item is plain and small.
        hintItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Append the text items to form, separating with spacer of 10 pixels.
        this.append(statusItem);
        // The spacer spans the form width so the hint always starts on its own line 10 pixels
        // below the status.
        this.append(new Spacer(this.getWidth(), 10));
        this.append(hintItem);

        // Display the MatesForm.
        MateList.display.setCurrent(this);

        // Case for the main menu list already having contents.
        if(MainMenu.instance != null && MainMenu.menuList.size() > 0) {
            // Any mode other than 1 or 2 leaves this form on screen and starts no search.
            if(mode == 1) {
                // Go to chat screen.
                ChatForm.instance.show();
            }
            else if(mode == 2) {
                // Go to main menu.
                RendaRia.disp.setCurrent(MainMenu.menuList);
            }
        }
        // Case for the main menu list being empty, run the search of mates.
        else {
            // The search result comes back through showSearchResult, which relies on instance
            // having been set above.
            MateList.trackAll();
        }
    }

    // Method to display results and guidance text for search of mates.
    // Paramater: s = search results as a string.
    public final void showSearchResult(String s) {
        // Show the result status text.
        statusItem.setText(s);
        // Initially set the guidance text to empty string.
        hintItem.setText("");
        // Play info sound alert.
        AlertType.INFO.playSound(MateList.display);

        // Case for No mates to show result and guidance text for adding mates.
        if(s.equalsIgnoreCase("No Mates Found!...") && (userMode == 1 || userMode == 2)) {
            // The literal "No Mates Found!..." is matched ignoring case, so the text passed in
            // must keep exactly that wording for the hint to appear.
            statusItem.setText("No Mates Found with this Username..      ");
            hintItem.setText("To add mates to your group, Ask your group mates to install RendaRia on their phone and signup with the same username and password you used during signup");
            MateList.display.setCurrent(MatesForm.instance);
        }
        // Case for Some mates found and user mode 1, so show the chat screen.
        else if(userMode == 1 && !s.equalsIgnoreCase("No Mates Found!...")) {
            // Only modes 1 and 2 leave this form; with any other mode the result simply stays
            // shown here.
            ChatForm.instance.show();
        }
        // Case for non-empty search results and user mode 2, go to main menu.
        else if(userMode == 2 && !s.equalsIgnoreCase("No Mates Found!...")) {
            MateList.display.setCurrent(MainMenu.menuList);
        }
    }

    // Callback function for handling events like command actions.
    public final void commandAction(Command c, Displayable d) {
        // Case for back action, call method for screen navigation.
        if (c == backCommand) {
            // The true argument is passed for the back action; navigate decides the target screen.
            MateList.navigate(true);
        }
    }
}
