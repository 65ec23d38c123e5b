package rendaria.basic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.Config;

/**
 * Keeps the settings as one record of UTF strings; the static count and id mirror the store so
 * screens can read them without a store handle.
 */
public class RMSMgr {

    /**
     * How many records the record store has
     */
    public static int recordCount = 0;
    /**
     * Current record id in the record store
     */
    public static int recordId = -1;
    /**
     * Record store
     */
    private RecordStore recordStore = null;
    /**
     * To enumerate records
     */
    private RecordEnumeration recordEnumeration = null;

    public static RMSMgr instance = null;

    // ----------------------------------------------------------------------------
    
    /***
     * Constructor. Do: open a connection to the record store
     ***/
    public RMSMgr() {
        openStore();
        instance = this;
    }

    // ----------------------------------------------------------------------------

    public final void openStore() {
        try {
            if (recordStore == null) {
                // Passing true creates the store on first run, so a new install opens an empty
                // store instead of failing.
                recordStore = RecordStore.openRecordStore(Config.appName, true);
            }
            // Fills Config.settings from the stored record, or resets it to empty defaults when
            // the store has none.
            reload();
        } catch (Exception e) {

        }
    }

    // ----------------------------------------------------------------------------

    /***
     * Reads records from the record store ; 
	 * do: read and return the last record inserted in the record store
	 ***/
    public final String[] readRecords() {
        try {
            // If the store is not open, recordCount keeps its previous value.
            recordCount = recordStore.getNumRecords();        // get how many records exist
        } catch (RecordStoreNotOpenException rsnoe) {
        }
        if (recordCount <= 0) {
            return null;                                // no records, abort
        }
        String[] sds = new String[Config.settingsCount];
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            // Walks the whole enumeration and keeps the last id it returns, so the read below uses
            // exactly one record.
            recordEnumeration = recordStore.enumerateRecords(null, null, true); // all records
            while (recordEnumeration.hasNextElement()) {
                recordId = recordEnumeration.nextRecordId();
            }
            recordEnumeration.destroy();
            byte[] field = recordStore.getRecord(recordId);    // read one record
            bais = new ByteArrayInputStream(field);
            dis = new DataInputStream(bais);
            // Reads exactly Config.settingsCount strings; a shorter record throws EOFException and
            // the method returns null.
            for (int i = 0; i < Config.settingsCount; i++) {
                sds[i] = dis.readUTF();
            }

            dis.close();
            bais.close();
            return sds;                // ok, records read

        } catch (Exception e) {

            return null;
        }
    }

    // ----------------------------------------------------------------------------

    /***
     * Writes records into the record store; do: update the current record,
     * or add one if the record store is empty
     *
     */
    public final boolean writeRecords(String[] s) {
        // Refreshes recordCount and recordId so the update-or-add choice below matches what is in
        // the store now.
        reload();
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // A later readRecords expects at least Config.settingsCount strings; a null element or
            // a string over 65535 encoded bytes throws, and the method returns false.
            for (int i = 0; i < s.length; i++) {    // add records to the record
                dos.writeUTF(s[i]);
                dos.flush();
            }
            byte[] field = baos.toByteArray();
            dos.close();
            baos.close();
            // Overwriting the current id keeps the store at one record; a record is added only
            // when the store is empty.
            if (recordCount > 0) {
                recordStore.setRecord(recordId, field, 0, field.length);
            } else {
                recordStore.addRecord(field, 0, field.length);
            }
            // Reloads so Config.settings holds what was actually stored.
            reload();

            return true;
        } catch (Exception e) {

            return false;
        }
    }

    // ----------------------------------------------------------------------------

    /***
      * If recordCount > 0,
     * read the data in terms of the values of the settings of the server
     ***/
    public final void reload() {
        // Reopens after closeStore, which sets recordStore to null.
        if (recordStore == null) {
            try {
                recordStore = RecordStore.openRecordStore(Config.appName, true);
            } catch (RecordStoreException ex) {

            }
        }
        try {
            recordCount = recordStore.getNumRecords();
            if (recordCount > 0) {
                // read the data in terms of the values of the settings of the server

                Config.settings = readRecords();
            } else {
                // data in terms of default values

                reset();
            }
        } catch (Exception e) {

        }
    }

    // ----------------------------------------------------------------------------

    public static void reset() {
        // A zero count makes the welcome screen offer Signup instead of Start and Settings.
        recordCount = 0;
        recordId = -1;

        // Every entry is null until settings are written.
        Config.settings = new String[Config.settingsCount];
    }

    // ----------------------------------------------------------------------------

    /***
      * close the record store if exists
     ***/
    public final void closeStore() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {

            } catch (RecordStoreException e) {

            }
        }
        // Cleared even if closing failed, so the next openStore or reload opens a fresh handle.
        recordStore = null;
    }
}
// ------------------RMSMgr.java------------------------------------------------


//----------------------------------------------------------------------------
