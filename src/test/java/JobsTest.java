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

    @Test
    public void languageChoiceReloadsTheMenusAndIsUsedAtTheNextStart() throws Exception {
        phone = Phone.start();
        phone.choose(2);
        phone.waitForMenu(2);
        phone.choose(1);
        phone.waitForMenu(6);
        assertArrayEquals(new String[] {"English", "German"}, phone.labels());
        phone.choose(1);
        phone.waitForMenu(2);
        assertEquals("Optionen", phone.get("MenuScreen", "title"));
        assertArrayEquals(new String[] {"Ton aus", "Sprache", "Zur\u00fcck"}, phone.labels());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(1);
        assertEquals("Spielen", phone.labels()[0]);
        phone.exit();

        phone = Phone.start();
        assertEquals("Hauptmen\u00fc", phone.get("MenuScreen", "title"));
        assertEquals("Spielen", phone.labels()[0]);
    }
}
