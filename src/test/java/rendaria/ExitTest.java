package rendaria;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static rendaria.Phone.*;

import org.junit.Test;

import unnamed.DisplayRefresher;
import unnamed.GpsChecker;
import unnamed.LocationStore;
import unnamed.ServerLink;

public class ExitTest {
    @Test
    public void exitReleasesConnectionStoresAndReaders() throws Exception {
        launch();
        signUp("group4", "secret4", "Ann");
        waitFor("home screen", () -> current() instanceof DisplayRefresher);
        press("Exit");
        assertNull(ServerLink.socket);
        assertFalse(ServerLink.enabled);
        assertNull(LocationStore.store);
    }
}
