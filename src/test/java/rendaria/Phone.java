package rendaria;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import com.sun.net.httpserver.HttpServer;

import rendaria.basic.RendaRia;
import rendaria.basic.Welcome;
import standin.HttpServices;
import standin.TrackingServer;

/** Runs the MIDlet headless in this JVM against the stand-ins of stubs/, and drives it as a user would. */
public final class Phone {
    /**
     * Passed to HttpServices.start.
     */
    public static final String LAT = "51.5035", LON = "-0.114";
    public static TrackingServer server;
    public static HttpServer http;

    /** The stand-ins on free ports, then the MIDlet with the JAD's settings pointed at them. */
    public static void launch() throws Exception {
        // Port 0 lets free ports be chosen, so several test classes in one run can each launch
        // without clashing on fixed ports.
        server = TrackingServer.start(0, 0);
        http = HttpServices.start(0, LAT, LON);
        // The JAD names fixed ports; each is swapped for the port actually bound, :5002 for
        // server.port(0) and :5001 for server.port(1), which is the one Mate connects to.
        String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/RendaRia.jad")), "UTF-8")
            .replace(":5002", ":" + server.port(0)).replace(":5001", ":" + server.port(1))
            .replace(":8080", ":" + http.getAddress().getPort());
        Path file = Files.createTempFile("rendaria", ".jad");
        Files.write(file, jad.getBytes("UTF-8"));
        // The emulator reads JAD properties from a file path, hence the temp file. With the system
        // class loader, the test and the MIDlet share one RendaRia class, so RendaRia.disp and
        // RendaRia.midlet read here are the MIDlet's own.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
            "--propertiesjad", file.toString(), "rendaria.basic.RendaRia"});
        waitFor("the welcome screen", () -> current() instanceof Welcome);
    }

    public static Displayable current() {
        // Null until the MIDlet has set disp, so waitFor conditions see "no screen" instead of
        // throwing.
        return RendaRia.disp == null ? null : RendaRia.disp.getCurrent();
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // A 15 s deadline, polled every 50 ms; the failure names what was showing at the time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; showing " + current());
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the screen changes asked for so far are made: they queue, and this call queues behind them. */
    public static void settle() throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local.
        boolean[] done = {false};
        RendaRia.disp.callSerially(() -> done[0] = true);
        waitFor("the screens asked for", () -> done[0]);
    }

    /** The labels of the commands the screen offers. */
    public static Vector<String> commands(Displayable d) throws Exception {
        Vector<String> labels = new Vector<String>();
        for (Object c : (Vector<?>) invoke(d, "getCommands")) {
            labels.add(((Command) c).getLabel());
        }
        return labels;
    }

    /** Chooses the command with this label on the current screen, as its soft key (or a list's select key) does. */
    public static void press(String label) throws Exception {
        Displayable d = current();
        // getCommands is copied so that adding the select command does not change the screen's own
        // list.
        Vector<Object> all = new Vector<Object>((Vector<?>) invoke(d, "getCommands"));
        // A list's select command is kept in its own field, not among getCommands, so it is added
        // here to be found by label.
        if (d instanceof List) {
            Field select = List.class.getDeclaredField("selCommand");
            select.setAccessible(true);
            all.add(select.get(d));
        }
        for (Object c : all) {
            // Skips null, as a list may have no select command. The first command with the label
            // wins.
            if (c != null && ((Command) c).getLabel().equals(label)) {
                ((CommandListener) invoke(d, "getCommandListener")).commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d + ": " + commands(d));
    }

    private static Object invoke(Displayable d, String name) throws Exception {
        // Looked up on Displayable itself, not on the subclass, because that is where these
        // methods are declared; they are not public MIDP API, hence setAccessible.
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }

    /** The item with this label of the form shown, once it shows. */
    public static Item item(String label) throws InterruptedException {
        Item[] found = new Item[1];
        waitFor("an item " + label, () -> {
            // current() is read again at each step, so a screen change during the scan ends it,
            // and waitFor tries again. found[0] is returned only after a label matched.
            for (int i = 0; current() instanceof Form && i < ((Form) current()).size(); i++) {
                found[0] = ((Form) current()).get(i);
                if (label.equals(found[0].getLabel())) {
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Types text into the field with this label. */
    public static void type(String label, String text) throws InterruptedException {
        ((TextField) item(label)).setString(text);
    }

    /** Sets the choice element with this text, and tells the form as the phone does. */
    public static void choose(String element, boolean selected) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof ChoiceGroup) {
                ChoiceGroup group = (ChoiceGroup) form.get(i);
                for (int j = 0; j < group.size(); j++) {
                    if (group.getString(j).equals(element)) {
                        group.setSelectedIndex(j, selected);
                        ((ItemStateListener) form).itemStateChanged(group);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no choice " + element);
    }

    /** Signs up from the welcome screen without GPS, and waits for the home screen. */
    public static void signUp(String user, String password, String nick) throws Exception {
        press("Signup");
        // item() waits for the form to show, so typing can follow the press at once.
        type("User Name (Min 5 chars):", user);
        type("Password (Min 5 chars):", password);
        type("Confirm Password:", password);
        type("NickName:", nick);
        choose("Use GPS", false);
        press("Save");
    }

    /** The text a canvas draws when it paints. */
    public static String drawnText(Displayable canvas) throws Exception {
        final StringBuilder text = new StringBuilder();
        // Only drawString is captured, one line per call in drawing order. getFont gives the
        // default font so paint code measuring text gets a real Font.
        Graphics g = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }

            public Font getFont() {
                return Font.getDefaultFont();
            }
        };
        // getDeclaredMethod finds paint only where the canvas's own class declares it.
        Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, g);
        return text.toString();
    }

    /** A second phone: the test speaking the server protocol. */
    public static final class Mate {
        public final String id;
        private final DataOutputStream out;
        private final Socket socket;
        private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

        public Mate(String id) throws Exception {
            this.id = id;
            socket = new Socket("127.0.0.1", server.port(1));
            out = new DataOutputStream(socket.getOutputStream());
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            // Queues every incoming message until the socket closes or fails, then ends silently.
            // As a daemon thread it does not keep the JVM alive.
            Thread reader = new Thread() {
                public void run() {
                    try {
                        while (true) {
                            received.add(in.readUTF());
                        }
                    } catch (Exception e) {
                    }
                }
            };
            reader.setDaemon(true);
            reader.start();
        }

        /** Signs up and connects as a member of the group, online. */
        public static Mate join(String id, String user, String password, String nick) throws Exception {
            Mate mate = new Mate(id);
            mate.send("#signup " + id + " " + user + " " + password + " " + nick + " 5 ");
            mate.expect("#signup ");
            // #init is sent only after a reply starting "#signup " has arrived.
            mate.send("#init " + user + " " + id + " " + nick + " 5 1");
            return mate;
        }

        /** Hangs up: the server tells the group #setoff. */
        public void close() throws Exception {
            socket.close();
        }

        /**
         * Synchronized so that messages from different threads are not interleaved in the stream.
         */
        public synchronized void send(String message) throws Exception {
            out.writeUTF(message);
            out.flush();
        }

        /** The next message that starts with prefix; others are passed over. */
        public String expect(String prefix) throws Exception {
            long end = System.currentTimeMillis() + 15000;
            // Messages that don't match are taken off the queue and lost to later expect calls.
            // Each poll waits only for what is left of the 15 s.
            for (String m; System.currentTimeMillis() < end;) {
                m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (m != null && m.startsWith(prefix)) {
                    return m;
                }
            }
            throw new AssertionError("no message " + prefix);
        }
    }
}
