/*
 * Checks the advert screen's commands, and checks that Back on its help form returns to the
 * advert, which counts down and then goes home by itself. start launches the phone and signs up
 * once for the class, so the test begins on the home screen.
 */
package rendaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rendaria.Phone.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AdvertiseHelpForm;
import unnamed.DisplayRefresher;
import unnamed.ReconnectTask;

/** The advert screens while the server link is up (a signed-up phone); StartTest shows a fetched advert. */
public class AdvertTest {
    @BeforeClass
    public static void start() throws Exception {
        launch();
        signUp("group18", "secret18", "Ann");
        waitFor("home screen", () -> current() instanceof DisplayRefresher);
    }

    @Test
    public void advertHelpReturnsToTheAdvertWithACountdownThenHome() throws Exception {
        press("Advertisement");
        waitFor("advert", () -> current() instanceof ReconnectTask);
        // Commands are compared in the order the screen lists them.
        assertEquals(Arrays.asList("Advertise Help", "Exit", "Back"), commands(current()));
        press("Advertise Help");
        waitFor("help", () -> current() instanceof AdvertiseHelpForm);
        assertEquals(Arrays.asList("Exit", "Back"), commands(current()));
        press("Back");
        waitFor("countdown", () -> current() instanceof ReconnectTask);
        // The countdown is timed from when it first appears.
        long shown = System.currentTimeMillis();
        waitFor("home", () -> current() instanceof DisplayRefresher);
        assertTrue(System.currentTimeMillis() - shown > 3000); // four one-second rounds
    }
}
