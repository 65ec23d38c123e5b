package rendaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import unnamed.DisplayRefresher;

public class WelcomeSettingsTest {
    static final String ID = "612345678905555";

    @BeforeClass
    public static void start() throws Exception {
        launch();
    }

    @Test
    public void settingsAreLoadedCheckedStoredAndSentThenTheTrialCheckRefuses() throws Exception {
        Mate mate = Mate.join("622222222222225", "group5", "secret5", "Bob");
        RendaRia.midlet.rmsmgr.writeRecords(new String[] {"group5", "secret5", "1", "", "", "20", "14", ID, "", "2", "0", "Ann", "0"});
        Welcome welcome = new Welcome();
        waitFor("welcome", () -> current() == welcome);
        press("Settings");
        assertEquals("Ann", ((TextField) item("NickName:")).getString());
        type("NickName:", "");
        press("Save");
        waitFor("alert", () -> current() instanceof Alert);
        assertEquals("Please Enter Your NickName", ((Alert) current()).getString());
        press("OK");
        waitFor("the form", () -> current() == AccountForm.instance);
        type("NickName:", "Annie");
        synchronized (server) { // the server answers once Save is done, as over a phone network
            press("Save");
        }
        assertEquals("Annie", RendaRia.midlet.rmsmgr.readRecords()[11]);
        assertNotNull(DisplayRefresher.instance);
        assertEquals("#reset " + ID + " 1 20 Annie", mate.expect("#reset ").trim());
        waitFor("trial screen", () -> current() instanceof AboutForm);
        assertEquals("Trial Period Expired!", ((Form) current()).get(0).getLabel());
        assertEquals(Arrays.asList("Exit"), commands(current()));
    }
}
