/*
 * Drives the sign-up form through Phone's helpers. Each wrong field must raise an ::INVALID DATA::
 * alert naming it, and a taken group name with another password is refused without storing
 * settings. A good sign-up must store the settings, open the home screen and send a #newmate line
 * to the Mate that joined the group first. It also checks which nicknames AccountForm accepts, and
 * that showing the splash twice runs a single animation thread.
 */
package rendaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rendaria.Phone.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import rendaria.basic.Welcome;
import unnamed.AccountForm;
import unnamed.Config;
import unnamed.DisplayRefresher;
import unnamed.ScreenManager;

/**
 * All tests share the MIDlet started once in start(), and the first leaves Welcome showing for the
 * sign-up test after it, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignUpTest {
    @BeforeClass
    public static void start() throws Exception {
        launch();
    }

    /** The text of the alert shown, once dismissed. */
    static String alert(String title) throws Exception {
        // Waits for the alert, checks its title and dismisses it. The text is read from the kept
        // Alert only after the form is current again, so the caller can type into the form
        // straight away.
        waitFor("alert", () -> current() instanceof Alert);
        Alert alert = (Alert) current();
        assertEquals(title, alert.getTitle());
        press("OK");
        waitFor("the form", () -> current() == AccountForm.instance);
        return alert.getString();
    }

    @Test
    public void badInputAndAnotherPasswordGiveAlertsNamingTheProblem() throws Exception {
        // group0 is taken first with secret0, so the last Save, with the matching pair other0,
        // must be refused as an existing user.
        Mate.join("611111111111110", "group0", "secret0", "Bob");
        // Each Save below fixes the field the previous alert named and breaks exactly one other,
        // so each alert must name just that problem; "grp" has 3 characters, below the minimum of
        // 5.
        signUp("grp", "secret0", "Ann");
        assertTrue(alert("::INVALID DATA::").contains("USER NAME (Minimum 5 characters)"));
        type("User Name (Min 5 chars):", "group0");
        type("Confirm Password:", "secret9");
        press("Save");
        assertTrue(alert("::INVALID DATA::").contains("Password & Confirm Password Not Matching"));
        type("Confirm Password:", "secret0");
        type("User Name (Min 5 chars):", "group 0");
        press("Save");
        assertTrue(alert("::INVALID DATA::").contains("Special Characters and Space not allowed in User Name"));
        type("User Name (Min 5 chars):", "group0");
        type("NickName:", "");
        press("Save");
        assertEquals("Please Enter Your NickName", alert("::INVALID DATA::"));
        type("NickName:", "Ann");
        type("Password (Min 5 chars):", "other0");
        type("Confirm Password:", "other0");
        press("Save");
        assertTrue(alert("User group0 Exists").contains("correct password"));
        // The refused sign-up stores nothing: the group setting is still unset.
        assertNull(Config.settings[0]);
        press("Cancel");
        waitFor("welcome", () -> current() instanceof Welcome);
    }

    @Test
    public void signUpStoresSettingsAndShowsHome() throws Exception {
        Mate mate = Mate.join("611111111111111", "group1", "secret1", "Bob");
        signUp("group1", "secret1", "Ann Lee");
        waitFor("home screen", () -> current() instanceof DisplayRefresher);
        assertEquals("group1", Config.settings[0]);
        assertEquals("Ann Lee", Config.settings[11]);
        String newmate = mate.expect("#newmate ");
        // The announcement carries the nickname with its space kept, then the value stored in
        // settings[7], as its first two ~-separated fields.
        assertTrue(newmate, newmate.startsWith("#newmate Ann Lee~" + Config.settings[7] + "~"));
    }

    @Test
    public void nickNamesMayHoldSpacesButNotTheProtocolsSeparatorsAndEmptyTextIsRefused() {
        assertTrue(AccountForm.isValidText("Ann Lee", true));
        // A backtick, which the protocol uses between fields, is refused while a space is not;
        // empty text is refused too.
        assertFalse(AccountForm.isValidText("Ann`Lee", true));
        assertFalse(AccountForm.isValidText("", false));
    }

    /** How many splash animations run. */
    static long animations() {
        // Counts live threads whose class is declared inside ScreenManager, which is how a running
        // splash animation is seen from outside.
        return Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.getClass().getEnclosingClass() == ScreenManager.class).count();
    }

    @Test
    public void splashShownAgainWhileAnimatingRunsOneAnimation() throws Exception {
        Displayable shown = current();
        ScreenManager.instance.show("Signing Up...");
        ScreenManager.instance.show("Signing Up...");
        // A second show during the running animation must not start a second thread.
        waitFor("one animation", () -> animations() == 1);
        // Hiding back to the screen shown before must end the thread and make that screen current
        // again.
        ScreenManager.hide(shown);
        waitFor("no animation, the screen back", () -> animations() == 0 && current() == shown);
    }
}
