package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Class encapsulating the data and functions for flag markers in map.
public final class MapMarker {

    // Index of the marker whose label is also drawn in flag mode.
    public static int selectedIndex = -1;
    // Label caption string, latitude, longitude, label image, type, and stored index of the marker.
    public String label;
    /**
     * Position in degrees, compared directly against the bounds rows in drawMarker.
     */
    public double lat;
    public double lon;
    public Image icon;
    /**
     * Type indexes FlagHandler.flagImages and FlagHandler.colors, so it must be a valid row of
     * both before renderLabel or drawing runs; -1 is left when the title is null.
     */
    public int type = -1;
    /**
     * Record index in FlagStore; update rewrites the record at this index, so it must stay the one
     * returned by store.
     */
    public int index = -1;

    // Construct the MapMarker object from parameters.
    public MapMarker(String title, double latitude, double longitude, int markerType) {
        // Return doing nothing if label is empty.
        if(title == null) {
            // A null title leaves label, icon and type unset and adds the marker to no collection.
            return;
        }
        // Assign Label caption string, latitude, longitude, and type.
        label = title;
        lat = latitude;
        lon = longitude;
        type = markerType;
        // Call method to build the marker image.
        renderLabel();

        // Put the MapMarker in the proper storage, depending on specified type of marker.
        switch (markerType) {
            // Types 0 and 1 are persisted; type 1 is also announced to the server with a flag
            // command.
            case 0:
            case 1:
                FlagHandler.flags.addElement(this);
                // Store the information to persistent storage and assign the assigned index number.
                index = FlagStore.addRecord(new String[]{title, latitude + "", longitude + "", markerType + ""});
                // Case for type 1, send the flag command as well.
                if(markerType == 1) {
                    String command = encodeFlag(title, latitude, longitude);
                    FlagHandler.sendToServer(command);
                }
                break;
            // Type 2 goes to both lists and is not stored again.
            case 2:
                FlagHandler.loaded.addElement(this);
                FlagHandler.flags.addElement(this);
                break;
            // Type 3 goes only to tempFlags, so it is not in flags.
            case 3:
                FlagHandler.temporary.addElement(this);
                break;
        }
    }

    // Construct the MapMarker from parameters, including the index argument.
    public MapMarker(String title, double latitude, double longitude, int markerType, int storeIndex) {
        // Return doing notthing if label parameter is empty.
        if(title == null) {
            return;
        }
        // Assign label, latitude, longitude, type, and index handles.
        label = title;
        lat = latitude;
        lon = longitude;
        type = markerType;
        // The caller supplies an existing store index, so nothing is written to FlagStore here.
        index = storeIndex;
        renderLabel();
        // Add the marker in flags collection.
        FlagHandler.flags.addElement(this);
    }

    // Method to draw the flag marker; in flag mode only the marker at selectedIndex gets its label.
    public final void drawMarker(Graphics g, double[][] bounds, int markerIndex) {
        // Return immediately if the MapMarker is outside the bounds of the map being drawn.
        if(this.lat > bounds[0][0] || this.lat < bounds[2][0] || this.lon > bounds[0][1] || this.lon <= bounds[2][1]) {
            // bounds[0] is the top-right corner and bounds[2] the bottom-left, as {lat, lon};
            // bounds[1] is the centre. The west edge is exclusive, all others inclusive.
            return;
        }

        // Calculate the display-relative horizontal position of the flag in map bounds of MapCanvas.
        int x = (DisplayRefresher.screenWidth / 2) - (int)Math.ceil(Locator.toPixelX(bounds[1][1] - this.lon));
        // Case for flag is beyond the left or right edge in the MapCanvas, it must be not drawn.
        if(x > DisplayRefresher.screenWidth || x < 0) {
            // This test is repeated below together with y, so the early exit only skips the y
            // calculation.
            return;
        }
        // Calculate the display-relative vertical position of the flag in map bounds of MapCanvas.
        int y = (DisplayRefresher.screenHeight / 2) + 15 + (int)Math.ceil(Locator.toPixelY(bounds[1][0], this.lat, Locator.zoomLevel));
        // Case for flag is outside the MapCanvas, it must be not drawn.
        if(x > DisplayRefresher.screenWidth || x < 0 || y > DisplayRefresher.screenHeight || y < 0) {
            return;
        }

        // Switch logic for drawing according to specified mode.
        switch (FlagHandler.mode) {
            case 2:
                // Case for index is not the one at selectedIndex, draw only the marker.
                if(selectedIndex != markerIndex) {
                    // In mode 2 only the marker at selectedIndex falls through to case 3 and gets its
                    // label; markerIndex must match the list position the caller uses.
                    g.drawImage(FlagHandler.flagImages[type], x, y, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                }
                // Otherwise fall through to draw the marker with its label.
            case 3:
                // Draw the marker with its label.
                g.drawImage(FlagHandler.flagImages[type], x, y, Graphics.BOTTOM | Graphics.LEFT);
                // Colour row [0] is the border/pointer colour; row [1] is the label fill used in
                // renderLabel.
                g.setColor(FlagHandler.colors[type][0]);
                // The triangle joins the flag foot to the label box drawn 10 pixels below it.
                g.fillTriangle(x, y, x + 5, y + 10, x - 5, y + 10);
                g.drawImage(icon, x, y + 10, Graphics.HCENTER | Graphics.TOP);
                break;
        }
    }

    // Method to draw the flag marker.
    public final void drawMarker(Graphics g, double[][] bounds) {
        // Return immediately if the MapMarker is outside the bounds of the map being drawn.
        if(this.lat > bounds[0][0] || this.lat < bounds[2][0] || this.lon > bounds[0][1] || this.lon <= bounds[2][1]) {
            return;
        }
        // Return immediately if FlagHandler images are not available.
        if(FlagHandler.flagImages == null || FlagHandler.flagImages[type] == null || icon == null) {
            return;
        }

        // Calculate the display-relative horizontal position of the flag in map bounds of MapCanvas.
        int x = (DisplayRefresher.screenWidth / 2) - (int)Math.ceil(Locator.toPixelX(bounds[1][1] - this.lon));
        // Case for flag is beyond the left or right edge in the MapCanvas, it must be not drawn.
        if(x > DisplayRefresher.screenWidth || x < 0) {
            return;
        }
        // Calculate the display-relative vertical position of the flag in map bounds of MapCanvas.
        int y = (DisplayRefresher.screenHeight / 2) + 15 + (int)Math.ceil(Locator.toPixelY(bounds[1][0], this.lat, Locator.zoomLevel));
        // Case for flag is outside the MapCanvas, it must be not drawn.
        if(x > DisplayRefresher.screenWidth || x < 0 || y > DisplayRefresher.screenHeight || y < 0) {
            return;
        }

        // Switch logic for drawing according to specified mode.
        switch (FlagHandler.mode) {
            // Any FlagHandler.mode other than 2 or 3 draws nothing.
            case 2:
                // Draw the marker as specified by type with anchor at the calculated position.
                g.drawImage(FlagHandler.flagImages[type], x, y, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 3:
                // Draw the marker with its label.
                g.drawImage(FlagHandler.flagImages[type], x, y, Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(FlagHandler.colors[type][0]);
                g.fillTriangle(x, y, x + 5, y + 10, x - 5, y + 10);
                g.drawImage(icon, x, y + 10, Graphics.HCENTER | Graphics.TOP);
                break;
        }
    }

    // Method to update the MapMarker, send the matching flag command and store it persistently.
    public final void update(String title, double latitude, double longitude, int markerType) {
        // The server is told of a change only when type 1 is involved: edit for 1 to 1, flag for 0
        // to 1, unflag for 1 to 0. Types 2 and 3 send nothing.
        String command = null;
        // Case for old type or new type is 1, send a flag command.
        if(this.type == 1 || markerType == 1) {
            // Case for old type and new type both are 1.
            if(this.type == 1 && markerType == 1) {
                // The edit command is built before the fields are overwritten, because it carries
                // both the old label and position and the new ones.
                command = encodeFlagEdit(title, latitude, longitude);
                FlagHandler.sendToServer(command);
            }
            // Case for new type is 1 and old type is 0.
            else if(this.type == 0 && markerType == 1) {
                command = encodeFlag(title, latitude, longitude);
                FlagHandler.sendToServer(command);
            }
            // Case for new type is 0 and old type is 1.
            else if(this.type == 1 && markerType == 0) {
                // Unflag uses the current label and position, so it must also run before the
                // fields change.
                command = encodeUnflag();
                FlagHandler.sendToServer(command);
            }
        }
        // Update the MapMarker's information to new values.
        label = title;
        lat = latitude;
        lon = longitude;
        type = markerType;
        renderLabel();

        // Case for types 0 and 1, update the stored record at the marker's index.
        if(this.type == 0 || this.type == 1) {
            String[] data = {this.label, this.lat + "", this.lon + "", this.type + ""};
            // Only types 0 and 1 have a store record; a marker built with the index constructor
            // and another type is not rewritten.
            FlagStore.updateRecord(index, data);
        }
    }

    // Some private methods related to flag commands; spaces in labels are sent as '~'.

    // Method to build the flag edit command from the old and new label and position.
    private String encodeFlagEdit(String title, double latitude, double longitude) {
        // Fields are separated by single spaces, so each space in a label becomes '~' to keep it
        // as one field. A trailing space ends the command.
        String command = "#editflag " + Config.settings[7] + " ";
        for(int i = 0; i < label.length(); i++){
            command = label.charAt(i) == ' ' ? command +"~" : command + label.charAt(i);
        }
        command = command + " " + lat + " " + lon + " ";
        for(int j = 0; j < title.length(); j++){
            command = title.charAt(j) == ' ' ? command +"~" : command + title.charAt(j);
        }
        command = command + " " + latitude + " " + longitude + " ";
        return command;
    }

    // Method to build the unflag command for this marker.
    public final String encodeUnflag() {
        String command = "#unflag " + Config.settings[7] + " ";
        for(int i = 0; i < label.length(); i++){
            command = label.charAt(i) == ' ' ? command +"~" : command + label.charAt(i);
        }
        command = command + " " + this.lat + " " + this.lon + " ";
        return command;
    }

    // Method to create a flag command string from the specified parameters.
    private static String encodeFlag(String title, double latitude, double longitude) {
        String command = "#flag " + Config.settings[7] + " ";
        for(int j = 0; j < title.length(); j++){
            command = title.charAt(j) == ' ' ? command + "~" : command + title.charAt(j);
        }
        command = command + " " + latitude + " " + longitude + " ";
        return command;
    }

    // Draw caption string in a image in a box.
    private void renderLabel() {
        // The label image is sized to the text: width plus 3 and height plus 2, leaving a 1 pixel
        // border and padding.
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        icon = null;
        // Initialize the icon image with the length of the label text.
        icon = Image.createImage(font.stringWidth(label) + 3, font.getHeight() + 2);
        // Get the graphics object from created icon image.
        Graphics g = icon.getGraphics();
        // Set the font and the fill colour according to the marker type.
        g.setFont(font);
        // Fill with colour row [1], then draw the border and text with row [0].
        g.setColor(FlagHandler.colors[type][1]);
        // Draw rectangle fillaed on the icon image.
        g.fillRect(0, 0, icon.getWidth(), icon.getHeight());
        g.setColor(FlagHandler.colors[type][0]);
        // Draw rectangle boundary on the icon image.
        g.drawRect(0, 0, icon.getWidth() - 1, icon.getHeight() - 1);
        // Darw the caption string with left-top alignment on the icon.
        g.drawString(label, 2, 1, Graphics.LEFT | Graphics.TOP);
    }

    // Release the label and its image.
    public final void releaseImage() {
        label = null;
        icon = null;
    }
}
