import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One test a job of ../shared/JOBS.md, each through the MIDlet as the phone starts it. */
public class JobsTest {
    private Phone phone;

    @Before
    public void firstStart() {
        Phone.wipeSavedData();
    }

    @After
    public void stop() throws Exception {
        if (phone != null && org.microemu.MIDletBridge.getCurrentMIDlet() == phone.midlet) {
            phone.exit();
        }
    }

    @Test
    public void startShowsTheMainMenuWithAttractMode() throws Exception {
        phone = Phone.start();
        assertEquals(1, phone.integer("MainCanvas", "state"));
        assertEquals("Main menu", phone.get("MenuScreen", "title"));
        assertArrayEquals(new String[] {"Play", "Highscore", "Options", "Instructions", "Exit"}, phone.labels());
        phone.waitFor("an enemy flying in attract mode", () -> {
            for (Object e : (Object[]) phone.get("GameWorld", "enemies")) {
                if (Phone.field(e, "state") == 3) {
                    return true;
                }
            }
            return false;
        }, 5000);
    }
}
