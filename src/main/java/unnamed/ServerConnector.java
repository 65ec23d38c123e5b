/*
 * Races a connection to each entry of Config.servers, one thread per server, and publishes the
 * winning socket to ServerLink.socket. ServerLink.connect reads the two volatile statics to decide
 * when the race is over: connected turns true when a server wins, and failCount reaches
 * Config.servers.length when every server has failed. startAll resets both before starting the
 * threads; connectAny runs the race only in signup mode and otherwise hands off to ReconnectTask.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

// Opens a connection to every server at once; the first one that answers is kept.
public final class ServerConnector implements Runnable {

    public static volatile boolean connected = false;
    /**
     * Incremented under the class lock by each failing thread; with two servers that both refuse,
     * it reaches 2 and ServerLink.connect stops waiting.
     */
    public static volatile int failCount = 0;

    private int serverIndex = 0;
    private SocketConnection connection = null;

    private ServerConnector(int index) {
        serverIndex = index;
        (new Thread(this)).start();
    }

    public static void startAll() {
        // Resetting both flags before any thread starts stops a stale result from a previous race
        // from ending the new one early.
        connected = false;
        failCount = 0;
        for (int i = 0; i < Config.servers.length; i++)
            new ServerConnector(i);
    }

    public static void connectAny() {
        if (AccountForm.signupMode) {
            startAll();
            return;
        }
        connected = false;
        failCount = 0;
        new ReconnectTask();
    }

    public final void run() {
        try {
            connection = (SocketConnection) Connector.open(Config.servers[serverIndex]);
            synchronized (ServerConnector.class) { // the first to answer is kept; its socket is set before connected
                if (!connected) {
                    ServerLink.socket = connection;
                    Config.primaryServer = Config.servers[serverIndex];
                    connected = true;
                } else
                    try {
                        // A later arrival closes its own socket, so only the winner's stays open.
                        if (connection != null)
                            connection.close();
                    } catch (IOException ioe) {
                    } catch (Exception e) {
                    }
                    finally {
                        connection = null;
                    }
            }

        } catch (ConnectionNotFoundException cce) {
            synchronized (ServerConnector.class) {
                // Each exception path counts exactly one failure per server thread.
                failCount++;
            }
        } catch (IOException ioe) {
            synchronized (ServerConnector.class) {
                failCount++;
            }
        } catch (Exception e) {
            synchronized (ServerConnector.class) {
                failCount++;
            }
            try {
                if (connection != null)
                    connection.close();
            } catch (IOException ioex) {
            }
        }
    }
}
