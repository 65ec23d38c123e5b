/*
 * Checks the Welcome screen of a freshly launched MIDlet. It tests which commands the screen
 * offers with and without stored settings, and that About returns to it. It also checks that a
 * pause and resume keep the shown screen and the same record-store manager.
 */
package rendaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static rendaria.Phone.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import rendaria.basic.RMSMgr;
import rendaria.basic.RendaRia;
import rendaria.basic.Welcome;
import unnamed.AboutForm;

public class WelcomeTest {
    @BeforeClass
    public static void start() throws Exception {
        launch();
    }

    @Test
    public void offersSignupWithoutSettingsAndStartWithThem() throws Exception {
        // The commands are compared as sets, so their order does not matter; with no stored
        // settings, Signup is offered and Settings and Start are not.
        assertEquals(new HashSet<String>(Arrays.asList("Exit", "Signup", "About RendaRia")), new HashSet<String>(commands(current())));
        RendaRia.midlet.rmsmgr.writeRecords(new String[] {"group3", "secret3", "1", "", "", "15", "14",
            "612345678901234", "", "2", "0", "Ann", "0"});
        // Once settings are stored, a new Welcome offers Settings and Start in place of Signup.
        assertEquals(new HashSet<String>(Arrays.asList("Exit", "Settings", "Start", "About RendaRia")), new HashSet<String>(commands(new Welcome(true))));
    }

    @Test
    public void aboutReturnsToWelcome() throws Exception {
        Welcome welcome = (Welcome) current();
        press("About RendaRia");
        waitFor("about", () -> current() instanceof AboutForm);
        press("Back");
        waitFor("welcome", () -> current() == welcome);
    }

    @Test
    public void aPauseAndResumeKeepTheScreenAndTheStore() throws Exception {
        Welcome welcome = (Welcome) current();
        RMSMgr store = RendaRia.midlet.rmsmgr;
        press("About RendaRia");
        waitFor("about", () -> current() instanceof AboutForm);
        AboutForm about = (AboutForm) current();
        MIDletAccess phone = MIDletBridge.getMIDletAccess(RendaRia.midlet);
        phone.pauseApp(); // as on an incoming call
        phone.startApp();
        settle();
        // startApp after pauseApp must not rebuild the screen or the store: the same AboutForm is
        // still current and RMSMgr.instance is still the manager held before.
        assertSame(about, current());
        assertSame(store, RMSMgr.instance);
        press("Back");
        waitFor("welcome", () -> current() == welcome);
    }
}
