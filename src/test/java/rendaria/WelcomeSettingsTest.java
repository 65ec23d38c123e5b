/*
 * Edits stored settings from Welcome. The form must show the stored nickname, refuse an empty one
 * with an alert, and write a valid one to the record store by the time Save returns. After that
 * the trial screen must appear, offer only Exit and still be current once everything settles.
 */
package rendaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rendaria.Phone.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import rendaria.basic.RendaRia;
import rendaria.basic.Welcome;
import unnamed.AboutForm;
import unnamed.AccountForm;

public class WelcomeSettingsTest {
    @BeforeClass
    public static void start() throws Exception {
        launch();
    }

    @Test
    public void settingsAreLoadedCheckedAndStoredThenTheRefusedTrialCheckStaysShown() throws Exception {
        RendaRia.midlet.rmsmgr.writeRecords(new String[] {"group5", "secret5", "1", "", "", "20", "14",
            "612345678905555", "", "2", "0", "Ann", "1"});
        Welcome welcome = new Welcome();
        waitFor("welcome", () -> current() == welcome);
        press("Settings");
        // The form is filled from the stored record, whose field 11 is the nickname.
        assertEquals("Ann", ((TextField) item("NickName:")).getString());
        type("NickName:", "");
        press("Save");
        waitFor("alert", () -> current() instanceof Alert);
        assertEquals("Please Enter Your NickName", ((Alert) current()).getString());
        press("OK");
        waitFor("the form", () -> current() == AccountForm.instance);
        type("NickName:", "Annie");
        press("Save"); // the stand-in refuses the trial check at once; Save goes on to the built-in GPS
        // Read without waiting: Save must have written field 11 by the time press returns.
        assertEquals("Annie", RendaRia.midlet.rmsmgr.readRecords()[11]);
        waitFor("trial screen", () -> current() instanceof AboutForm);
        // After settle, the trial screen must still be current and not replaced by a later screen.
        settle();
        assertTrue(String.valueOf(current()), current() instanceof AboutForm);
        assertEquals("Trial Period Expired!", ((Form) current()).get(0).getLabel());
        assertEquals(Arrays.asList("Exit"), commands(current()));
    }
}
