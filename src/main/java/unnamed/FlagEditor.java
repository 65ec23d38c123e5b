/*
 * Provides a form for a flag's name, private or public type, latitude and longitude. showAt opens
 * it blank at a map position, and loadFlag opens it prefilled from FlagHandler.flags. Both set
 * isNew, which commandAction reads on save: a new flag goes to FlagHandler.addFlag followed by a
 * return to the map canvas, and an existing one goes to FlagHandler.updateFlag at editIndex
 * followed by a list refresh. The constructor sets the static instance and release clears it, and
 * the show methods switch the display only while it is set.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import rendaria.basic.RendaRia;

/**
 * Form for adding or editing navigation flags.
 */
public final class FlagEditor extends Form implements CommandListener
{

    public TextField nameField = null;
    public TextField latitudeField = null;
    public TextField longitudeField = null;
    public ChoiceGroup typeChoice = null;
    public Command saveCommand;
    public Command cancelCommand;
    public Command exitCommand;
    public static FlagEditor instance = null;
    /**
     * Set to true by showAt and to false by loadFlag; it selects add or update on save and decides
     * where cancel returns.
     */
    public boolean isNew = false;
    /**
     * Index into FlagHandler.flags of the flag being edited; -1 until loadFlag succeeds.
     */
    public int editIndex = -1;
    private Image[] typeImages = null;

    public FlagEditor()
    {
        super("Flag Add/Edit");
        nameField = new TextField("Enter Flag Name", "", 50, TextField.ANY);
        typeChoice = new ChoiceGroup("Flag Type", Choice.EXCLUSIVE);
        typeImages = new Image[2];

        // A missing image resource is ignored, leaving its slot null, and the choice is then
        // appended without an icon.
        try
        {
            typeImages[0] = Image.createImage("/images/type0.png");
            typeImages[1] = Image.createImage("/images/type1.png");
        }
        catch (IOException e)
        {
        }

        typeChoice.append("Private", typeImages[0]);
        typeChoice.append("Public", typeImages[1]);
        // Type 0, "Private", is the default; showAt selects it again each time.
        typeChoice.setSelectedIndex(0, true);
        latitudeField = new TextField("Latitude", "", 50, TextField.ANY);
        longitudeField = new TextField("Longitude", "", 50, TextField.ANY);
        saveCommand = new Command("Save", Command.SCREEN, 0);
        cancelCommand = new Command("Cancel", Command.SCREEN, 1);
        exitCommand = new Command("Exit", Command.EXIT, 0);
        append(nameField);
        append(typeChoice);
        append(latitudeField);
        append(longitudeField);
        addCommand(saveCommand);
        addCommand(cancelCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        instance = this;
    }

    public final void showAt(double lat, double lon)
    {
        isNew = true;
        nameField.setString("");
        // The coordinates are converted to text by string concatenation, so 51.5 becomes "51.5".
        latitudeField.setString(lat + "");
        longitudeField.setString(lon + "");
        typeChoice.setSelectedIndex(0, true);

        if (instance != null)
        {
            RendaRia.disp.setCurrent(instance);
        }
    }

    /**
     * Returns without showing anything when there is no flag list, the index is past its end, or
     * the stored type is not 0 or 1, because the choice group holds only those two entries.
     */
    public final void loadFlag(int index)
    {
        if (FlagHandler.flags == null)
        {
            return;
        }

        if (FlagHandler.flags.size() <= index)
        {
            return;
        }

        MapMarker marker;
        marker = (MapMarker) FlagHandler.flags.elementAt(index);

        if (marker.type > 1 || marker.type < 0)
        {
            return;
        }

        nameField.setString(marker.label);
        typeChoice.setSelectedIndex(marker.type, true);
        latitudeField.setString(marker.lat + "");
        longitudeField.setString(marker.lon + "");
        isNew = false;
        editIndex = index;

        if (instance != null)
        {
            RendaRia.disp.setCurrent(instance);
        }
    }

    public final void commandAction(Command command, Displayable disp)
    {
        // Save acts only when all three text fields are non-blank after trimming; otherwise the
        // command matches none of the branches and nothing happens. Coordinates go through
        // Double.parseDouble, so text such as "abc" raises NumberFormatException from this method.
        if (command == saveCommand && nameField.getString().trim().length() > 0 && latitudeField.getString().trim().length() > 0 && longitudeField.getString().trim().length() > 0)
        {
            FlagHandler.mode = 2;

            if (isNew)
            {
                // The display switches to the map before the flag is added, and the canvas is
                // redrawn afterwards so that the new flag appears.
                RendaRia.disp.setCurrent(MapCanvas2.instance);
                FlagHandler.addFlag(nameField.getString(), Double.parseDouble(latitudeField.getString()), Double.parseDouble(longitudeField.getString()), typeChoice.getSelectedIndex());
                MapCanvas2.instance.redraw();

                return;
            }

            FlagHandler.updateFlag(editIndex, nameField.getString(), Double.parseDouble(latitudeField.getString()), Double.parseDouble(longitudeField.getString()), typeChoice.getSelectedIndex());
            FlagHandler.refreshList();

            return;
        }

        if (command == cancelCommand)
        {
            // Cancel on a new flag returns to the map; otherwise the flag list is refreshed if it
            // exists, and no other screen change is made here.
            if (isNew && MapCanvas2.instance != null)
            {
                RendaRia.disp.setCurrent(MapCanvas2.instance);

                return;
            }

            if (FlagHandler.flagList != null)
            {
                FlagHandler.refreshList();
            }

            return;
        }

        if (command == exitCommand)
        {
            // Exit stops the map canvas's work and then destroys the MIDlet.
            MapCanvas2.instance.stopAll();
            RendaRia.midlet.destroyApp(true);
        }
    }

    /**
     * Drops the fields, commands and images and clears the static instance. After this call the
     * form cannot be used again, because its fields are null and showAt and loadFlag no longer
     * switch the display.
     */
    public final void release()
    {
        typeChoice = null;
        latitudeField = null;
        longitudeField = null;
        nameField = null;
        cancelCommand = null;
        exitCommand = null;
        saveCommand = null;
        typeImages[0] = null;
        typeImages[1] = null;
        typeImages = null;
        instance = null;
    }
}
