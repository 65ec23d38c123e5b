/*
 * Checks the home screen after sign-up: its commands, the GPS details it paints, and the notice of
 * a chat message a mate sends. Then, from the mates list, it opens the settings form. There it
 * checks the empty-nickname alert, the stored nickname, the offline title and the #reset message
 * the mate receives after a save.
 */
package rendaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rendaria.Phone.*;

import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ChatForm;
import unnamed.Config;
import unnamed.DisplayRefresher;
import unnamed.FlagHandler;
import unnamed.LocationStore;
import unnamed.MainMenu;
import unnamed.ServerLink;
import unnamed.SettingsForm;

public class HomeTest {
    static Mate mate;

    @BeforeClass
    public static void start() throws Exception {
        launch();
        mate = Mate.join("611111111111112", "group2", "secret2", "Bob");
        signUp("group2", "secret2", "Ann");
        waitFor("home screen", () -> current() instanceof DisplayRefresher);
    }

    @Test
    public void homeShowsGpsDetailsAndOfflineMessageNotice() throws Exception {
        assertEquals(new HashSet<String>(Arrays.asList("Map", "Track Mates", "Chat", "Settings", "Advertisement", "Exit")), new HashSet<String>(commands(current())));
        // These fields are set directly so the painted text can be matched against known values.
        // LAT and LON are the position Phone's HTTP service was started with.
        LocationStore.fetchStatus = "VALID";
        LocationStore.speed = "36";
        LocationStore.date = "120326";
        mate.send("#chatto " + Config.settings[7] + " hello");
        waitFor("notice", () -> LocationStore.fetchDone && ChatForm.noticeTime > 0);
        String text = drawnText(DisplayRefresher.instance);
        // The speed 36 is painted with a km/h suffix, and the one chat message counts as 1 Offline
        // Messages.
        for (String value : new String[] {"VALID", LAT, LON, "36 km/h", "120326", "1 Offline Messages"}) {
            assertTrue(value + " in " + text, text.contains(value));
        }
    }

    @Test
    public void settingsSavedInsideTheAppAreStoredSentAndShownInTitles() throws Exception {
        press("Track Mates");
        waitFor("mates list", () -> current() instanceof List);
        press("Settings");
        // An empty nickname must raise the alert and leave the form in place, so OK returns to it
        // before the real save.
        type("NickName :", "");
        press("Save");
        waitFor("empty nickname alert", () -> current() instanceof Alert);
        assertEquals("Please Insert Your NickName", ((Alert) current()).getString());
        press("OK");
        type("NickName :", "Annie");
        choose("Online Presence", false);
        press("Save");
        waitFor("mates list", () -> current() == MainMenu.menuList);
        assertEquals("Annie", Config.settings[11]);
        assertEquals("I'm Offline", MainMenu.menuList.getTitle());
        // With Online Presence cleared, the message carries 0 before the other values, ending with
        // the new nickname.
        assertEquals("#reset " + Config.settings[7] + " 0 15 Annie", mate.expect("#reset ").trim());
        assertFalse(SettingsForm.active);
    }
}
