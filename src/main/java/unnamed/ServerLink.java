/*
 * Owns the one socket to the tracking server and its data streams, all kept in statics shared by
 * every thread. connect opens the socket, either from the ServerConnector race or from
 * Config.primaryServer, sends the #init and #start messages, then starts a reader thread. That
 * reader dispatches each "#command argument" message to MateList, StatusIcons, ChatForm,
 * FlagHandler or AccountForm. send writes one message at a time and reconnects on demand. When
 * started, the thread instance reports the current location every settings[5] seconds while both
 * settings[2] and settings[12] are "1". disconnect nulls the socket and streams, and both send and
 * the reader treat those nulls as the cue to connect again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class ServerLink extends Thread {

    public static SocketConnection socket = null;
    public static DataOutputStream out = null;
    public static DataInputStream input = null;
    public static boolean listening = false;
    /**
     * Set by the constructor and cleared when the reporting loop ends, so at most one reporting
     * thread is started while one is running.
     */
    public static boolean running = false;
    /**
     * Once false, send does nothing, the reader loop stops and connect returns before opening
     * anything.
     */
    public static boolean enabled = true;

    public ServerLink() {
        if (!running) {
            this.start();
            running = true;
        }
    }

    public final void run() {
        // Both conditions are checked again after every sleep, so switching either setting away
        // from "1" ends the loop within one interval.
        while (Config.settings[2].equalsIgnoreCase("1") && Config.settings[12].equalsIgnoreCase("1")) {
            if (LocationStore.fetchStatus.equalsIgnoreCase("VALID")) {
                send("#location " + Config.settings[7] + " " + LocationStore.date +
                        " " + LocationStore.time + " " + LocationStore.savedLatitude + " " + LocationStore.savedLongitude + " " + LocationStore.speed + " " + LocationStore.bearing + " ");

                try {
                    // settings[5] is in seconds, so 30 waits 30000 ms; if it doesn't parse, the
                    // catch skips the sleep and the loop goes round again at once.
                    sleepMs(Integer.parseInt(Config.settings[5]) * 1000);
                } catch (Exception e) {
                }
            } else {
                try {
                    sleepMs(Integer.parseInt(Config.settings[5]) * 1000);
                } catch (Exception e) {
                }
            }
        }
        running = false;
    }

    /**
     * Synchronized on the class, so messages from several threads never interleave on the stream.
     * A null socket triggers connect first, which can block while it retries. Any failure closes
     * the link and the message is dropped, not queued.
     */
    public static synchronized void send(String s) {
        if (!enabled) return;

        try {
            if (socket == null)
                connect();

            if (out != null) {
                out.writeUTF(s);
                out.flush();
            }
        } catch (ConnectionNotFoundException cce) {
            disconnect();
        } catch (IOException ioe) {
            disconnect();
        } catch (Exception e) {
            disconnect();
        }
    }

    private static void startReader() {
        // start input stream listener, for this connection's stream only
        final DataInputStream in = input;
        Thread t = new Thread() {
            public final void run() {
                String cmd = null;
                String arg = null;
                String line = null;
                listening = true;
                while (listening && enabled) {
                    // A link closed elsewhere makes this reader call connect and end; connect
                    // starts a fresh reader for the new connection.
                    if (socket == null || out == null || input == null) {
                        connect();
                        return;
                    }
                    else {
                        try {
                            line = in.readUTF();
                            // Handler exceptions are caught per message, so one bad message
                            // doesn't end the reader.
                            try {
                                cmd = extractCommand(line);
                                arg = extractArgument(line);
                            // extractCommand returns "" and never null here, so the length checks
                            // are what drop lines without a usable command or argument.
                            if (cmd == null || arg == null || cmd.length() <= 1 || arg.length() <= 0)
                                continue;

                            // #isvalid stops the whole link, and the reader ends with it.
                            if (cmd.equalsIgnoreCase("#isvalid")) {
                                listening = false;
                                ServerLink.stopLink();
                            } else if (cmd.equalsIgnoreCase("#signup"))
                                AccountForm.instance.onServerResponse(arg);
                            else if (cmd.equalsIgnoreCase("#trackAll"))
                                MateList.loadMates(arg);
                            else if (cmd.equalsIgnoreCase("#trackOne"))
                                MateList.updateMate(arg);
                            else if (cmd.equalsIgnoreCase("#isNewOne"))
                                MateList.handleUpdate(arg);
                            else if (cmd.equalsIgnoreCase("#getflag"))
                               FlagHandler.parseFlags(arg);
                            else if (cmd.equalsIgnoreCase("#getallstatus"))
									StatusIcons.setAllStatus(arg);
                            else if (cmd.equalsIgnoreCase("#seton"))
                                StatusIcons.setStatus(true, arg);
                            else if (cmd.equalsIgnoreCase("#setoff"))
                                StatusIcons.setStatus(false, arg);
                            else if (cmd.equalsIgnoreCase("#chatfrom")) {
                                if (ChatForm.instance != null)
                                    ChatForm.instance.receiveMessage(arg);
                            }
                            else if (cmd.equalsIgnoreCase("#newmate"))
                                MateList.addMate(arg);
                            else if (cmd.equalsIgnoreCase("#reset"))
                                MateList.updateMateFields(arg);
                            else if (cmd.equalsIgnoreCase("#offmsgcnt"))
                                ChatForm.showNotice(arg);
                            else if (cmd.equalsIgnoreCase("#offmsg"))
                                if (ChatForm.instance != null)
                                    ChatForm.instance.receiveTimedMessage(arg);
                            } catch (Exception e) {
                            }
                        } catch (IOException ioe) {
                        	synchronized (ServerLink.class) { // a reconnect's fresh connection stays open
                        		if (in == input)
                        			disconnect();
                        	}
                        	break;
                        } catch (Exception e) {
                        	synchronized (ServerLink.class) { // a reconnect's fresh connection stays open
                        		if (in == input)
                        			disconnect();
                        	}
                        	break;
                        }
                    }
                }
            }
        };
        t.start();
    }

    public static void sendAsync(final String txt) {
        Thread sendTask = new Thread() {
            public final void run() {
                send(txt);
            }
        };
        sendTask.start();
    }

    public static void connect() {

        while (true) { // a failure waits, then tries again here
            // Closing first clears any half-open socket before the race, so a new winner's socket
            // isn't closed by this call.
            disconnect();
            if (!enabled) return;

            // The race runs only while ServerConnector.connected is false; the wait polls every
            // 100 ms until a server wins or every server has failed. While connected stays true,
            // later calls skip the race and open Config.primaryServer directly.
            if (!ServerConnector.connected) {
                ServerConnector.connectAny();
                while (!ServerConnector.connected && ServerConnector.failCount < Config.servers.length)
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
            }

            try {
                // socket is still null here if every raced server failed, or if no race ran.
                if (socket == null)
                    socket = (SocketConnection) Connector.open(Config.primaryServer);
                out = socket.openDataOutputStream();
                input = socket.openDataInputStream();

                if (Config.settings != null && Config.settings[0] != null && Config.settings[7] != null &&
                        Config.settings[11] != null && Config.settings[0].length() > 0 &&
                        Config.settings[7].length() > 0 && Config.settings[11].length() > 0) {
                    // Fields are space-separated, so spaces in settings[11] become '~' to keep it
                    // one field; a missing or empty settings[2] is sent as "0".
                    out.writeUTF("#init " + Config.settings[0] + " " + Config.settings[7] + " " +
                            Config.settings[11].replace(' ', '~') + " " + Config.settings[5] + " " +
                            (Config.settings[2] == null || Config.settings[2].length() < 1 ? "0" : Config.settings[2]));
                    out.flush();
                }

                // #start is sent only when settings[2] is "1".
                if (Config.settings != null && Config.settings[2] != null && Config.settings[2].equalsIgnoreCase("1")) {
                    out.writeUTF("#start " + Config.settings[7] + " " + Config.settings[11].replace(' ', '~') + " " + Config.settings[5] + " ");
                    out.flush();
                }

                // The reader starts only after both streams exist and the greetings have been
                // sent.
                startReader();
                return;
            } catch (ConnectionNotFoundException cce) {
                disconnect();
                try {
                    // When settings[2] is set and not "1", connect gives up without retrying;
                    // otherwise it waits settings[5] seconds plus 5 s (30 gives 35000 ms), or 15 s
                    // if that value doesn't parse, then loops.
                    if (Config.settings != null && Config.settings[2] != null &&
                            !Config.settings[2].equalsIgnoreCase("1"))
                        return;
                    sleepMs((Integer.parseInt(Config.settings[5]) * 1000) + 5000);
                } catch (Exception e2) {
                    sleepMs(15000);
                }
            } catch (IOException ioe) {
                disconnect();
                try {
                    if (Config.settings != null && Config.settings[2] != null &&
                            !Config.settings[2].equalsIgnoreCase("1"))
                        return;
                    sleepMs((Integer.parseInt(Config.settings[5]) * 1000) + 5000);
                } catch (Exception e2) {
                    sleepMs(15000);
                }
            } catch (Exception e) {
                disconnect();
                try {
                    if (Config.settings != null && Config.settings[2] != null &&
                            !Config.settings[2].equalsIgnoreCase("1"))
                        return;
                    sleepMs((Integer.parseInt(Config.settings[5]) * 1000) + 5000);
                } catch (Exception e2) {
                    sleepMs(15000);
                }
            }
        }
    }

    /**
     * Returns the text before the first space, trimmed, or "" when there is no space or that text
     * is one character or less; "#trackAll a b" gives "#trackAll", while "#x" and "# y" both give
     * "".
     */
    public static String extractCommand(String line) {
        if (line != null && line.length() > 1) {
            if (line.indexOf(" ") < 0)
                return "";
            else if (line.substring(0, line.indexOf(" ")).trim().length() <= 1)
                return "";
            else
                return line.substring(0, line.indexOf(" ")).trim();
        } else return "";
    }

    /**
     * Returns everything after the first space, untrimmed, or "" when nothing but whitespace
     * follows; "#trackAll a b" gives "a b".
     */
    public static String extractArgument(String line) {
        if (line != null && line.length() > 1) {
            if (line.indexOf(" ") < 0)
                return "";
            else if (line.substring(line.indexOf(" ") + 1).trim().length() <= 0)
                return "";
            else
                return line.substring(line.indexOf(" ") + 1);
        } else
            return "";
    }

    private static void sleepMs(int s) {
        try {
            Thread.sleep(s);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Each close has its own try, so one failing close doesn't stop the others; the three fields
     * are nulled afterwards in every case.
     */
    public static void disconnect() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            } catch (Exception e) {
            }
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            } catch (Exception e) {
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            } catch (Exception e) {
            }
        }
        socket = null;
        out = null;
        input = null;
    }

    public static void stopLink() {
        synchronized (DisplayRefresher.class) { // no home screen comes forward after the trial form
            // Turning enabled off before the form appears stops any send or reconnect already
            // queued from reopening the link.
            enabled = false;
            new AboutForm();
        }
        listening = false;
        disconnect();
    }
}
