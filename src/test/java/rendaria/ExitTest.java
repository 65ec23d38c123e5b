/*
 * Signs up with GPS on, waits until the home screen shows and the location lookup has finished,
 * then presses Exit. It checks that the server socket, the connection flag, the location store,
 * the display refresher and the GPS flag are all released.
 */
package rendaria;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static rendaria.Phone.*;

import org.junit.Test;

import unnamed.DisplayRefresher;
import unnamed.LocationStore;
import unnamed.ServerLink;

public class ExitTest {
    @Test
    public void exitReleasesConnectionStoresAndReaders() throws Exception {
        launch();
        press("Signup");
        type("User Name (Min 5 chars):", "group4");
        type("Password (Min 5 chars):", "secret4");
        type("Confirm Password:", "secret4");
        type("NickName:", "Ann");
        press("Save"); // with the built-in GPS
        // Exit is pressed only after GPS is on and the fetch is done, so each assertion shows
        // something that was running being released.
        waitFor("home screen, GPS and the geo lookup's saved location",
            () -> current() instanceof DisplayRefresher && LocationStore.gpsOn && LocationStore.fetchDone);
        press("Exit");
        assertNull(ServerLink.socket);
        assertFalse(ServerLink.enabled);
        assertNull(LocationStore.store);
        assertNull(DisplayRefresher.instance);
        assertFalse(LocationStore.gpsOn);
    }
}
