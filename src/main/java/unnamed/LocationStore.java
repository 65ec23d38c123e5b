package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Location accessible andstore save methods.
public final class LocationStore {
    // Location state boolean flags.
    public static boolean locationLoaded = false;
    /**
     * savedLatLon runs during class initialisation and opens the store, so store must be declared
     * above it.
     */
    public static boolean locationFetched = false;
    public static boolean fetchDone = false;
    // Record store and the saved latitude and longitude.
    public static RecordStore store = null;
    public static String[] savedLatLon = loadSavedLocation();
    /**
     * These copy the array values as they stand once loading has finished.
     */
    public static String savedLatitude = savedLatLon[0];
    public static String savedLongitude = savedLatLon[1];
    // Time (hhmmss), date (ddmmyy), fix status, speed (km/h), course and top speed (km/h).
    public static String time = "000000";
    public static String date = "000000";
    public static String fetchStatus = "WAITING";
    public static String speed = "0";
    public static String bearing = "0";
    public static int topSpeed = 0;
    // Set while the built-in GPS or the Bluetooth GPS reader runs.
    public static boolean gpsOn = false;
    public static boolean bluetoothOn = false;
    public static String geoUrl = "http://gd.geobytes.com/gd";
    
    // Method to load saved location from persistent storage.
    private static String[] loadSavedLocation() {
        RecordEnumeration enumAll = null;
        // Case for when the record store is being initialized in static load, try opening it.
        if(store == null) {
            try {
                store = RecordStore.openRecordStore("Lat_Lon_Rms", true);
            } catch (RecordStoreException e) {}
        }
        // Case for persistent store is available, open saved location and return it.
        if(store != null) {
            int count = 0;
            try {
                // If the count cannot be read, it stays 0 and the default location is written as a
                // first record.
                count = store.getNumRecords();
            } catch (RecordStoreNotOpenException e) {}
            
            // If no record is saved, then set the default location and return.
            if(count < 1) {
                String[] member = {Config.defaultLocation[0], Config.defaultLocation[1]};
                // The default is saved once so later starts read it back from the store.
                saveLocation(Config.defaultLocation[0], Config.defaultLocation[1]);
                return member;
            }
            // Start enumeration of the saved records and select the first most record.
            try {
                // The enumeration is only used to find one record id; keepUpdated=true has no
                // effect before destroy.
                enumAll = store.enumerateRecords(null, null, true);
            } catch (RecordStoreNotOpenException e) {}
            // Initialize necessary stream streams.
            int recordId = 0;
            ByteArrayInputStream container = null;
            DataInputStream readStream = null;
            byte[] data = null;
            // Get the first record id from saved records via the previous enumeration that was done.
            try {
                // If no id is read, recordId stays 0, getRecord fails and data stays null.
                recordId = enumAll.nextRecordId();
                enumAll.destroy();
            } catch (InvalidRecordIDException ex) {
            } catch (Exception e) {
            }
            // Retrieve the record data for specified record id.
            try {
                // This record holds two UTF strings, latitude then longitude, as written by
                // saveLocation.
                data = store.getRecord(recordId);
            } catch (RecordStoreNotOpenException e) {
            } catch (InvalidRecordIDException e) {
            } catch (RecordStoreException e) {
            }
            // Set up the necessary readers.
            container = new ByteArrayInputStream(data);
            readStream = new DataInputStream(container);
            // Read the latitude and longitude from input stream.
            try {
                savedLatitude = readStream.readUTF();
                // On a read failure the saved fields keep their earlier values.
                savedLongitude = readStream.readUTF();
            } catch (IOException e) {}
            // Close both input streams.
            try {
                readStream.close();
            } catch (IOException e) {}
            try {
                container.close();
            } catch (IOException e) {}
            // Construct a member with the read latitude and longitude.
            String[] savedloc = {savedLatitude, savedLongitude};
            return savedloc;
        }
        // Case for persistent store is not available, set the default location and return.
        else {
            String[] savedloc = {Config.defaultLocation[0], Config.defaultLocation[1]};
            saveLocation(Config.defaultLocation[0], Config.defaultLocation[1]);
            return savedloc;
        }        
    }

    // Method to save given location to the persistent storage.
    public static void saveLocation(String latitude, String longitude) {
        RecordEnumeration enumAll = null;
        // The store is meant to hold a single record, which is overwritten after it is first
        // added.
        int idKey = -1;
        ByteArrayOutputStream bOutStream = null;
        DataOutputStream stream = null;
        byte[] data = null;
        // Create the output stream and data output stream for generating output data array.
        bOutStream = new ByteArrayOutputStream();
        stream = new DataOutputStream(bOutStream);
        // Write data the UTF data to the outputstream.
        try {
            // Both values are written as UTF strings in the order loadSavedLocation reads them.
            stream.writeUTF(latitude);
            stream.writeUTF(longitude);
            stream.flush();
        } catch (IOException e) {}
        // Converting both stream outputs to byte data array.
        data = bOutStream.toByteArray();
        try {
            stream.close();
        } catch (IOException e) {}
        try {
            bOutStream.close();
        } catch (IOException e) {}        
        // Case for when the record store is being initialized in static load, try opening it.
        if(store == null) {
            try {
                // The store is reopened if closeStore ran, because this method can be called after
                // it.
                store = RecordStore.openRecordStore("Lat_Lon_Rms", true);
            } catch (RecordStoreException e) {
                return;
            }
        }
        // Check the existence of saved locations.
        int count = 0;
        try {
            count = store.getNumRecords();
        } catch (RecordStoreNotOpenException e) {}
        
        // If no record is saved, then add the location to the store.
        if(count < 1) {
            try {
                store.addRecord(data, 0, data.length);
            } catch (RecordStoreNotOpenException e) {} 
            catch (RecordStoreException e) {}
        }
        // Case for record store exist with the data elements, then enumerate the records.
        else {
            try {
                enumAll = store.enumerateRecords(null, null, true);
            } catch (RecordStoreNotOpenException e) {}
            if(enumAll != null) {
                try {
                    idKey = enumAll.nextRecordId();
                    enumAll.destroy();
                    // Case for valid first t record id, tries editing the existing existing record with given data.
                    try {
                        // The first record found is replaced, so the store keeps a single
                        // location.
                        store.setRecord(idKey, data, 0, data.length);
                    } catch (InvalidRecordIDException e) {
                    } catch (RecordStoreNotOpenException e) {
                    } catch (RecordStoreException e) {
                    }
                } catch (InvalidRecordIDException ex) {
                }
            }
        }    
    }

    // Method to close the location store.
    public static void closeStore() {
        if(store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {} 
            catch (RecordStoreException e) {}
            // Set the store to null to avoid complications.
            store = null;
        }
    }

    // Method to fetch geo location from the server.
    public static void fetchGeoLocation() {
        // Case for location is fetched return immediately.
        if(fetchDone) {
            // fetchDone is only set when a latitude and longitude were parsed, so a failed fetch
            // can be tried again.
            return;
        }
        // Create and start a thread for GeoLocation fetch operations.
        new Thread() {
            public final void run() {
                HttpConnection connection  = null;
                InputStream inStream = null;
                StringBuffer buffer = null;
                int read;
                try {
                    // Connect to the web service and retrieve the result data.
                    connection  = (HttpConnection) Connector.open(geoUrl + "?after=-1&variables=GeobytesCountry,GeobytesCity,GeobytesRegion,GeobytesLatitude,GeobytesLongitude");
                    // Create the stream and retrieve the result as string and parse the result.
                    inStream = connection.openInputStream();
                    buffer = new StringBuffer();
                    // Retrieve all the data from the stream.
                    while ((read = inStream.read()) != -1) {
                        // Each byte becomes one char, so only single-byte text is read correctly.
                        buffer.append((char) read);
                    }
                    // Split the retrieved data to fetch longitude and latitude parts.
                    String res = buffer.toString();
                    String[] parts = {"", "", "", "", "", ""};
                    // Take the quoted values of the result in order and store them into array.
                    res = res + " ";
                    int i = 0;
                    while (i < parts.length) {
                        res = res.substring(res.indexOf("\"") + 1);
                        parts[i] = res.substring(0, res.indexOf("\""));
                        res = res.substring(res.indexOf("\"") + 1);
                        i++;
                    }
                    // Send command with ID, Location information, Screen dimensions of the mobile device as arguments to the server via server link.
                    String command = "#geodata " + Config.settings[7] + "`";
                    int j = 0;
                    while (j < parts.length) {
                        command = command + parts[j] + "`";
                        j++;
                    }
                    command = command + ScreenManager.screenWidth + "`" + ScreenManager.screenHeight + "`";
                    ServerLink.send(command);
                    // Retrieve the latitude and longitude values from array and set them as text to main variables.
                    String latitude = parts[4];
                    String longitude = parts[5];
                    if(latitude != null && latitude.length() > 0 && longitude != null && longitude.length() > 0) {
                        Config.defaultLocation[0] = latitude + "";
                        Config.defaultLocation[1] = longitude + "";
                        // The new location is saved and then copied into every cached field, so
                        // later reads match the store.
                        LocationStore.saveLocation(latitude, longitude);
                        LocationStore.savedLatLon[0] = latitude;
                        LocationStore.savedLatLon[1] = longitude;
                        LocationStore.savedLatitude = latitude;
                        LocationStore.savedLongitude = longitude;
                        LocationStore.fetchDone = true;
                    }                    
                } 
                // Ignore failures of the fetch.
                catch (IOException e) {
                } catch (Exception e) {
                } finally {
                    // Close the stream and connection, after a failure too.
                    try {
                        if (inStream != null) inStream.close();
                        if (connection != null) connection.close();
                    } catch (IOException e) {}
                }
            }
        }.start();
    }
}
