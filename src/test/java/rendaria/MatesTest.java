/*
 * Drives the mates list in name order with shared state. bob is kept between tests, and each test
 * expects the mates the earlier ones left, so Bob is at row 0, Cy at 1 and Dee at 2. listed polls
 * MainMenu.menuList until a row has the name and the exact icon instance from StatusIcons, so
 * online state is read from the icon. The last test calls MateList.loadMates and
 * StatusIcons.setAllStatus directly to check parsing and which ids count as online.
 */
package rendaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rendaria.Phone.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ChatForm;
import unnamed.DisplayRefresher;
import unnamed.MainMenu;
import unnamed.MateList;
import unnamed.MatesForm;
import unnamed.StatusIcons;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatesTest {
    static final String BOB = "613000000000001", CY = "613000000000002";
    static Mate bob;

    @BeforeClass
    public static void start() throws Exception {
        launch();
        signUp("group13", "secret13", "Ann");
        waitFor("home screen", () -> current() instanceof DisplayRefresher);
    }

    /** Waits until the list shows this mate at i with this icon. */
    static void listed(int i, String name, Image icon) throws InterruptedException {
        // Icons are compared by reference, so only the shared greenIcon or redIcon objects match.
        waitFor(name + " listed", () -> MainMenu.menuList.size() > i && MainMenu.menuList.getString(i).equals(name)
            && MainMenu.menuList.getImage(i) == icon);
    }

    @Test
    public void mates1ListShowsOnlineIconsOrTheNoMatesHint() throws Exception {
        press("Track Mates");
        waitFor("no mates hint", () -> current() == MatesForm.instance
            && ((StringItem) MatesForm.instance.get(2)).getText().contains("signup with the same username"));
        assertTrue(((StringItem) MatesForm.instance.get(0)).getText().startsWith("No Mates Found"));
        bob = Mate.join(BOB, "group13", "secret13", "Bob");
        press("Back");
        waitFor("home", () -> current() instanceof DisplayRefresher);
        press("Track Mates");
        waitFor("mates list", () -> current() == MainMenu.menuList);
        listed(0, "Bob", StatusIcons.greenIcon);
        // Hanging up turns Bob red. Reconnecting with #init on a new socket turns him green again
        // without a new sign-up.
        bob.close();
        listed(0, "Bob", StatusIcons.redIcon);
        bob = new Mate(BOB);
        bob.send("#init group13 " + BOB + " Bob 5 1");
        listed(0, "Bob", StatusIcons.greenIcon);
        Mate cy = new Mate(CY); // a member no #newmate told of
        cy.send("#init group13 " + CY + " Cy 5 1");
        cy.send("#trackAll _");
        // Waiting for Cy's reply means the server has handled his #init before Refresh asks for
        // the list.
        cy.expect("#trackAll ");
        press("Refresh");
        listed(1, "Cy", StatusIcons.greenIcon);
        assertEquals(2, MainMenu.menuList.size());
    }

    @Test
    public void mates2PushedChangesUpdateBothLists() throws Exception {
        Mate.join("613000000000003", "group13", "secret13", "Dee");
        listed(2, "Dee", StatusIcons.greenIcon);
        // The chat selector runs one entry ahead of the mates list: Dee at row 2 is entry 3, as
        // Bobby B at row 0 is entry 1.
        assertEquals("Dee", ChatForm.instance.contactSelector.getString(3));
        // The ~ in Bobby~B becomes a space in the shown name, and 9 lands in field 2 of Bob's
        // record.
        bob.send("#reset 1 9 Bobby~B");
        listed(0, "Bobby B", StatusIcons.greenIcon);
        waitFor("Bobby B in the chat", () -> ChatForm.instance.contactSelector.getString(1).equals("Bobby B"));
        assertEquals("9", ((String[]) MateList.mates.elementAt(0))[2]);
    }

    @Test
    public void mates3RecordsAreParsedAndStatusIsWhatTheServerNames() throws Exception {
        String eve = "617000000000001", fay = "617000000000002";
        // Records end with ` and fields are split by ~, with _ marking an empty field. Eve's
        // record holds her nine fields plus two trailing -1 entries, eleven in all.
        MateList.loadMates("Eve~" + eve + "~5~120326~101500~51.5~-0.1~3~90~`Fay~" + fay + "~5~_~_~_~_~_~_~`");
        assertEquals("[Eve, " + eve + ", 5, 120326, 101500, 51.5, -0.1, 3, 90, -1, -1]",
            Arrays.toString((String[]) MateList.mates.elementAt(0)));
        assertEquals("Fay", ChatForm.instance.contactSelector.getString(2));
        // Takes the space-separated ids that are online; a mate left out turns red, as Eve does
        // after the second call.
        StatusIcons.setAllStatus(eve + " " + fay + " ");
        listed(0, "Eve", StatusIcons.greenIcon);
        StatusIcons.setAllStatus(fay + " ");
        listed(0, "Eve", StatusIcons.redIcon);
        listed(1, "Fay", StatusIcons.greenIcon);
        settle(); // the list that loadMates brings forward, before the alert
        // Fay has only _ for a position, so Track Selected must raise the alert rather than open
        // the map.
        MainMenu.menuList.setSelectedIndex(1, true);
        press("Track Selected");
        waitFor("no position alert", () -> current() instanceof Alert);
        assertEquals("Fay has not sent a location yet", ((Alert) current()).getString());
    }
}
