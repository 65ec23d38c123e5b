/*
 * Exercises chat between the signed-up phone and a mate client, Bob, who turns his chat on before
 * the phone signs up. It covers an offline message and its notice, sending to all and to one, an
 * incoming reply, clearing, and a message arriving while the chat is closed. A second test feeds
 * malformed timed messages to a fresh form.
 */
package rendaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rendaria.Phone.*;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.TrackingServer;

import unnamed.ChatForm;
import unnamed.Config;
import unnamed.DisplayRefresher;
import unnamed.MainMenu;

/**
 * Names run alphabetically, so chat1 runs before chat2 and is the test that sets chat.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    static Mate bob;
    static ChatForm chat;

    @BeforeClass
    public static void start() throws Exception {
        launch();
        bob = Mate.join("615000000000001", "group15", "secret15", "Bob");
        bob.send("#chaton 1");
        signUp("group15", "secret15", "Ann");
        waitFor("home screen", () -> current() instanceof DisplayRefresher);
    }

    /** The newest message shown, as label and text. */
    static String newest() {
        // The form holds two fixed items first and inserts each message at index 2, so that item
        // is the newest. The form has three items after one message and two after Clear Screen.
        StringItem item = (StringItem) chat.get(2);
        return item.getLabel() + item.getText();
    }

    /** "(Mon dd, hh:mm AM) ": the time that many ms ago, as the chat shows it. */
    static String sentAgo(long age) {
        // A fixed US locale keeps the month name and AM or PM independent of the machine's default
        // locale.
        return "(" + new SimpleDateFormat("MMM dd, hh:mm a", Locale.US).format(new Date(System.currentTimeMillis() - age)) + ") ";
    }

    /** Whether the tracking stand-in has this member's chat on: read as it stands, never changed. */
    static boolean chatOn(String id) {
        try {
            Field members = TrackingServer.class.getDeclaredField("members");
            members.setAccessible(true);
            Object member = ((Map<?, ?>) members.get(server)).get(id);
            Field chat = member.getClass().getDeclaredField("chat");
            chat.setAccessible(true);
            return chat.getBoolean(member);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void chat1ToAllAndOneWithOfflineAndIncomingMessages() throws Exception {
        // Setting 7 is the phone's own id, which Bob addresses with #chatto and which the server
        // puts in #chatfrom.
        String me = Config.settings[7];
        bob.send("#chatto " + me + " are you there");
        waitFor("offline notice", () -> ChatForm.noticeText.equals("1 Offline Messages"));
        press("Chat");
        chat = ChatForm.instance;
        String shown = sentAgo(0);
        waitFor("offline message", () -> current() == chat && chat.size() == 3);
        // The time is taken both before and after the wait, so a minute turning over while the
        // message loads still passes.
        assertTrue(newest(), newest().equals("Bob says:" + shown + "are you there")
            || newest().equals("Bob says:" + sentAgo(0) + "are you there"));
        type("Enter Message", "hello all");
        press("Send Message");
        assertEquals("#chatfrom " + me + " hello all", bob.expect("#chatfrom "));
        assertEquals("me to ALL:hello all", newest());
        chat.contactSelector.setSelectedIndex(1, true);
        type("Enter Message", "just you");
        press("Send Message");
        assertEquals("#chatfrom " + me + " just you", bob.expect("#chatfrom "));
        assertEquals("me to Bob:just you", newest());
        bob.send("#chatto " + me + " got it");
        // Six items: the two fixed ones, the offline message, both sent messages and the reply.
        waitFor("incoming", () -> chat.size() == 6 && newest().equals("Bob says:got it"));
        press("Clear Screen");
        assertEquals(2, chat.size());
        press("Back");
        waitFor("mates list, chat off at the server", () -> current() == MainMenu.menuList && !chatOn(me));
        long noticed = ChatForm.noticeTime;
        bob.send("#chatto " + me + " later");
        // A message arriving while the chat is closed only moves the notice time; the form stays
        // at two items.
        waitFor("offline again", () -> ChatForm.noticeTime > noticed);
        assertEquals(2, chat.size());
    }

    @Test
    public void chat2MalformedTimedMessagesAreDropped() throws Exception {
        ChatForm form = new ChatForm();
        form.receiveTimedMessage("619999999999999 soon hello");
        form.receiveTimedMessage("619999999999999");
        // Neither message is added, so the form still holds only its two fixed items.
        assertEquals(2, form.size());
    }
}
