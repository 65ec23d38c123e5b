package rendaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static rendaria.Phone.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import rendaria.basic.RendaRia;
import rendaria.basic.Welcome;
import unnamed.AboutForm;
import unnamed.DisplayRefresher;
import unnamed.ReconnectTask;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        launch();
        RendaRia.midlet.rmsmgr.writeRecords(new String[] {"group6", "secret6", "1", "", "", "15", "14",
            "612345678906666", "", "2", "0", "Ann", "0"});
        Welcome welcome = new Welcome();
        waitFor("welcome", () -> current() == welcome);
    }

    @Test
    public void startChecksTheTrialWhichShowsExpiredWithExitOnly() throws Exception {
        press("Start");
        assertNotNull(DisplayRefresher.instance);
        waitFor("trial screen", () -> current() instanceof AboutForm);
        assertEquals("Trial Period Expired!", ((Form) current()).get(0).getLabel());
        assertEquals(Arrays.asList("Exit"), commands(current()));
    }

    @Test
    public void theAdvertFetchedOnConnectingIsStoredAndShown() throws Exception {
        waitFor("stored advert", () -> {
            try {
                RecordStore store = RecordStore.openRecordStore("Advertisement", false);
                int n = store.getNumRecords();
                store.closeRecordStore();
                return n > 0;
            } catch (Exception e) {
                return false;
            }
        });
        // the refusal leaves no way home; the advert screen itself needs no server
        DisplayRefresher.refresh();
        waitFor("home", () -> current() instanceof DisplayRefresher);
        press("Advertisement");
        waitFor("advert", () -> current() instanceof ReconnectTask);
        assertArrayEquals(new String[] {"Local Shop", "Open all day"}, (String[]) field("textLines"));
        assertEquals(60, ((Image) field("adImage")).getWidth());
        press("Back");
        waitFor("home", () -> current() instanceof DisplayRefresher);
    }

    static Object field(String name) throws Exception {
        Field f = ReconnectTask.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(current());
    }
}
