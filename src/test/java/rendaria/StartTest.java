/*
 * Starts the MIDlet with stored settings whose last field is 0, then shows a Welcome screen.
 * Pressing Start must create the home refresher and land on the trial screen, which offers only
 * Exit. The advert fetched over the network must be written to the Advertisement record store.
 */
package rendaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static rendaria.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import rendaria.basic.RendaRia;
import rendaria.basic.Welcome;
import unnamed.AboutForm;
import unnamed.DisplayRefresher;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        launch();
        // Thirteen settings fields are written straight to the record store, so Welcome offers
        // Start instead of Signup.
        RendaRia.midlet.rmsmgr.writeRecords(new String[] {"group6", "secret6", "1", "", "", "15", "14",
            "612345678906666", "", "2", "0", "Ann", "0"});
        Welcome welcome = new Welcome();
        waitFor("welcome", () -> current() == welcome);
    }

    @Test
    public void startChecksTheTrialWhichShowsExpiredWithExitOnly() throws Exception {
        press("Start");
        assertNotNull(DisplayRefresher.instance);
        waitFor("trial screen", () -> current() instanceof AboutForm);
        assertEquals("Trial Period Expired!", ((Form) current()).get(0).getLabel());
        assertEquals(Arrays.asList("Exit"), commands(current()));
    }

    @Test
    public void theAdvertFetchedOnConnectingIsStored() throws Exception {
        String[] stored = new String[1];
        // Polls until the store exists and record 1 reads fully; any exception, such as a missing
        // store, counts as not yet stored.
        waitFor("stored advert", () -> {
            try {
                RecordStore store = RecordStore.openRecordStore("Advertisement", false);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                stored[0] = in.readUTF() + "|" + in.readUTF() + "|" + Image.createImage(in).getWidth();
                store.closeRecordStore();
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // Record 1 holds the advert text, then its id, then the image, which is 60 pixels wide
        // here.
        assertEquals("0~16777215~Local Shop`Open all day`|ad1|60", stored[0]);
    }
}
