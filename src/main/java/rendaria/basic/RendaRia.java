package rendaria.basic;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppCleanup;
import unnamed.Config;
import unnamed.ImageStore;
import unnamed.ReconnectTask;
import unnamed.Locator;
import unnamed.LocationStore;
import unnamed.ScreenManager;
import unnamed.ServerLink;
import unnamed.StaticMapLoader;

/***
 * Class RendaRia : Triggers all the landing components such as 
 * RMS and Welcome in this procedure
 *
***/
public class RendaRia extends MIDlet {

    /**
     * The display for this MIDlet
     */
    public static Display disp;
    /**
     * The running MIDlet instance
     */
    public static RendaRia midlet = null;
    /**
     * Welcome class for the welcome screen
     */
    public Welcome welcome = null;
    /**
     * RMSMgr class instance
     */
    public RMSMgr rmsmgr = null;

    /***
     * Do: Start the MIDlet. Instantiates RMSMgr and code for Welcome screen
     ***/
    public void startApp() {
        // On resume after a pause the screens, the store and the threads are still there.
        if (rmsmgr != null) {
            return;
        }
        // Must be set before Welcome is built, because its constructor calls
        // RendaRia.disp.setCurrent.
        disp = Display.getDisplay(this);
        // Server and service addresses from the JAD, where it names them.
        Config.primaryServer = Config.servers[0] = setting("RendaRia-Server-1", Config.servers[0]);
        Config.servers[1] = setting("RendaRia-Server-2", Config.servers[1]);
        ReconnectTask.advertUrl = setting("RendaRia-Advert-URL", ReconnectTask.advertUrl);
        StaticMapLoader.mapUrl = setting("RendaRia-Map-URL", StaticMapLoader.mapUrl);
        LocationStore.geoUrl = setting("RendaRia-Geo-URL", LocationStore.geoUrl);
        new ScreenManager();
        midlet = this;
        // Must come before Welcome, which reads RMSMgr.recordCount to choose its commands.
        rmsmgr = new RMSMgr();  // open connection to record store
        welcome = new Welcome();
    }

    private String setting(String name, String value) {
        String property = getAppProperty(name);
        return property == null ? value : property;
    }

    // ----------------------------------------------------------------------------

    public void pauseApp() {
        // Nothing is released on a pause, so startApp has nothing to restart on resume.
    }

    // ----------------------------------------------------------------------------

    public void destroyApp(boolean unconditional) {

        // Each shutdown step has its own try, so one failure does not skip the rest and
        // notifyDestroyed is always reached.
        try {
            // First: the readers stop and the link is disabled, so no fix or send reopens what closes below.
            AppCleanup.release();
        } catch (Exception e) {
        }
        try {
            ServerLink.disconnect(); // disconnect from server, if connected
        } catch (Exception e) {
        }
        try {
            ImageStore.instance.closeStore();
        } catch (Exception e) {
        }
        try {
            // A NullPointerException when startApp never ran is caught here.
            rmsmgr.closeStore();     // close connection to record store
        } catch (Exception e) {
        }
        try {
            Locator.stop();
        } catch (Exception e) {
        }
        try {
            LocationStore.closeStore();
        } catch (Exception e) {
        }

        notifyDestroyed();           // destroy application
    }

    //----------------------------------------------------------------------------
}
