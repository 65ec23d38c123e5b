package rendaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rendaria.Phone.*;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Config;
import unnamed.DisplayRefresher;

public class SignUpTest {
    @BeforeClass
    public static void start() throws Exception {
        launch();
    }

    @Test
    public void signUpStoresSettingsAndShowsHome() throws Exception {
        Mate mate = Mate.join("611111111111111", "group1", "secret1", "Bob");
        signUp("group1", "secret1", "Ann Lee");
        waitFor("home screen", () -> current() instanceof DisplayRefresher);
        assertEquals("group1", Config.settings[0]);
        assertEquals("Ann Lee", Config.settings[11]);
        String newmate = mate.expect("#newmate ");
        assertTrue(newmate, newmate.startsWith("#newmate Ann Lee~" + Config.settings[7] + "~"));
    }
}
