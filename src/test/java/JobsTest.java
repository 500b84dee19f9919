/*
 * Runs each user job end to end: Phone starts the game MIDlet in MicroEmulator, drives it with key
 * presses and reads its static fields by reflection. Every test starts from wiped saved data, so
 * each first start writes the defaults. Tests that start the phone twice check what the earlier
 * run saved. The stop hook ends a MIDlet that is still running, so the next test's start gets a
 * fresh one.
 */
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One test a job of ../shared/JOBS.md, each through the MIDlet as the phone starts it. */
public class JobsTest {
    /**
     * Stays null until Phone.start returns, so stop skips a test that failed before starting.
     */
    private Phone phone;

    @Before
    public void firstStart() {
        // Runs before every test, so the start sees no record store and behaves as a first start.
        Phone.wipeSavedData();
    }

    @After
    public void stop() throws Exception {
        // Skips a MIDlet that exit has already ended, since it is no longer the current one.
        if (phone != null && org.microemu.MIDletBridge.getCurrentMIDlet() == phone.midlet) {
            phone.stop();
        }
    }

    @Test
    public void startShowsTheMainMenuWithAttractMode() throws Exception {
        phone = Phone.start();
        // State 1 is the main menu, the same value the later waits for "the main menu" check.
        assertEquals(1, phone.integer("MainCanvas", "state"));
        assertEquals("Main menu", phone.get("MenuScreen", "title"));
        assertArrayEquals(new String[] {"Play", "Highscore", "Options", "Instructions", "Exit"}, phone.labels());
        // Enemy state 3 is also what shootAnEnemy treats as a live target, so seeing one within
        // five seconds shows the game world running behind the menu.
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
        // Two downs select Options (screen 2), then one down selects the language entry, which
        // opens screen 6.
        phone.choose(2);
        phone.waitForMenu(2);
        phone.choose(1);
        phone.waitForMenu(6);
        assertArrayEquals(new String[] {"English", "German"}, phone.labels());
        // Index 1 picks German; Options comes back with its labels already reloaded.
        phone.choose(1);
        phone.waitForMenu(2);
        assertEquals("Optionen", phone.get("MenuScreen", "title"));
        assertArrayEquals(new String[] {"Ton aus", "Sprache", "Zur\u00fcck"}, phone.labels());
        // Right soft leaves Options, and the main menu must be in German as well.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(1);
        assertEquals("Spielen", phone.labels()[0]);
        phone.exit();

        // The second start keeps the record store, so the German title shows the language was
        // saved and read back.
        phone = Phone.start();
        assertEquals("Hauptmen\u00fc", phone.get("MenuScreen", "title"));
        assertEquals("Spielen", phone.labels()[0]);
    }

    /**
     * Chooses Play, then waits for state 2 with curOffset settled at 0 before any key is sent to
     * the game.
     */
    private void play() throws Exception {
        phone.choose(0);
        phone.waitFor("the game", () -> phone.integer("MainCanvas", "state") == 2
                && phone.integer("MainCanvas", "curOffset") == 0, 10000);
    }

    @Test
    public void playShootsAnEnemyWithOneAmmoAndScores() throws Exception {
        phone = Phone.start();
        play();
        assertEquals("Level 1", phone.get("GameWorld", "message"));
        assertEquals(20, phone.integer("GameWorld", "ammo"));
        // Each shot costs one of the 20 starting rounds, and a hit adds at least 123, the base
        // that RulesTest also finds for a hit.
        int shots = phone.shootAnEnemy();
        assertEquals(20 - shots, phone.integer("GameWorld", "ammo"));
        assertTrue(phone.integer("GameWorld", "scoreTarget") >= 123);
    }

    @Test
    public void pauseStopsTheGameAndExitReturnsToTheMainMenu() throws Exception {
        phone = Phone.start();
        play();
        // The crosshair sprite is kept so that its posX can still be read while the pause menu,
        // screen 7, is open.
        Object crosshair = phone.get("GameWorld", "crosshair");
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(7);
        int x = Phone.field(crosshair, "posX");
        // While paused, holding left must not move the crosshair.
        phone.holdFor(Phone.LEFT, 300);
        assertEquals(x, Phone.field(crosshair, "posX"));

        // Fire resumes the game; the wait also needs the menu transition back at 0 before left is
        // held again.
        phone.press(Phone.FIRE);
        phone.waitFor("the game to resume", () -> !(Boolean) phone.get("MainCanvas", "paused")
                && phone.integer("MenuScreen", "transitionProgress") == 0, 5000);
        phone.holdFor(Phone.LEFT, 300);
        assertTrue(Phone.field(crosshair, "posX") < x);

        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(7);
        // Entry 1 of the pause menu leads back to the main menu.
        phone.choose(1);
        phone.waitFor("the main menu", () -> phone.integer("MainCanvas", "state") == 1, 10000);
        phone.waitForMenu(1);
    }

    @Test
    public void highscoreEntryPutsTheNameInItsPlace() throws Exception {
        phone = Phone.start();
        play();
        // A score above 4000 beats the last default entry; the remaining ammo is then fired away
        // so that the game ends with that score.
        while (phone.integer("GameWorld", "scoreTarget") <= 4000) {
            phone.shootAnEnemy();
        }
        while (phone.integer("GameWorld", "ammo") > 0) {
            phone.press(Phone.FIRE);
        }
        int score = phone.integer("GameWorld", "scoreTarget");
        // After game over the canvas returns to state 1 and shows screen 4 for the name.
        phone.waitFor("the main menu", () -> phone.integer("MainCanvas", "state") == 1, 15000);
        phone.waitForMenu(4);
        // The test expects these presses to enter "BA" and confirm it, after which the table opens
        // as screen 3.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.waitForMenu(3);
        int[] scores = (int[]) phone.get("MainCanvas", "highscoreScores");
        String[] names = (String[]) phone.get("MainCanvas", "highscoreNames");
        // Finds the first place whose score does not exceed the new one; the inserted entry must
        // sit there with the entered name.
        int place = 0;
        while (scores[place] > score) {
            place++;
        }
        assertEquals(score, scores[place]);
        assertEquals("BA", names[place]);
        // Inserting a score above 4000 pushes 4000 out, so the last place holds 5000, or the new
        // score itself when it is 5000 or less.
        assertEquals(Math.min(score, 5000), scores[9]);
    }

    @Test
    public void highscoreTableShowsTheDefaultsAndScrolls() throws Exception {
        phone = Phone.start();
        phone.choose(1);
        phone.waitForMenu(3);
        // Fresh saved data gives these defaults, with 4000 in the last place.
        assertArrayEquals(new int[] {15000, 13000, 11000, 10000, 9000, 8000, 7000, 6000, 5000, 4000},
                (int[]) phone.get("MainCanvas", "highscoreScores"));
        assertEquals("JODIE", ((String[]) phone.get("MainCanvas", "highscoreNames"))[9]);
        // The table does not fit the screen, so scrollDown must scroll it; fire then leaves it.
        phone.scrollDown();
        phone.press(Phone.FIRE);
        phone.waitForMenu(1);
    }

    @Test
    public void soundEntryTogglesSoundAndLeavingOptionsSavesIt() throws Exception {
        phone = Phone.start();
        phone.choose(2);
        phone.waitForMenu(2);
        // Sound starts on, so the entry offers to turn it off, and a clip plays on this screen.
        assertEquals("Sounds off", phone.labels()[0]);
        assertTrue(phone.get("MainCanvas", "currentClip") != null);
        phone.press(Phone.FIRE);
        assertEquals("Sounds on", phone.labels()[0]);
        // options[0] becomes 0 once sound is off, and the playing clip is dropped.
        assertEquals(0, ((int[]) phone.get("MainCanvas", "options"))[0]);
        assertEquals(null, phone.get("MainCanvas", "currentClip"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(1);
        // savedOptions only takes the new value once Options is left.
        assertEquals(0, ((int[]) phone.get("MainCanvas", "savedOptions"))[0]);
    }

    @Test
    public void instructionsAreWrappedToThePanelAndScroll() throws Exception {
        phone = Phone.start();
        phone.choose(3);
        phone.waitForMenu(5);
        String[] lines = phone.labels();
        int[] widths = (int[]) phone.get("MenuScreen", "itemWidths");
        // The instructions must wrap into more than five lines, each at most 116 pixels wide,
        // running from the first sentence to the last.
        assertTrue(lines.length > 5);
        assertTrue(lines[0].startsWith("Move the crosshair"));
        assertTrue(lines[lines.length - 1].endsWith("runs out."));
        for (int w : widths) {
            assertTrue(w <= 116);
        }
        phone.scrollDown();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(1);
    }

    @Test
    public void firstStartWritesTheDefaultsAndALaterStartReadsWhatWasSaved() throws Exception {
        phone = Phone.start();
        // The first start has already created the store with one record holding the defaults.
        RecordStore store = RecordStore.openRecordStore("SaveData", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        phone.choose(2);
        phone.waitForMenu(2);
        // Turns sound off and leaves Options, which saves the change, then exits to end the
        // MIDlet.
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(1);
        phone.exit();

        phone = Phone.start();
        // The restart must read both the saved sound flag and the default table that the first
        // start wrote.
        assertEquals(0, ((int[]) phone.get("MainCanvas", "options"))[0]);
        assertEquals(15000, ((int[]) phone.get("MainCanvas", "highscoreScores"))[0]);
    }

    @Test
    public void exitOnTheMainMenuEndsTheMidlet() throws Exception {
        phone = Phone.start();
        phone.exit();
        // State 6 is the same value that Phone.stop sets to end the game loop.
        assertEquals(6, phone.integer("MainCanvas", "state"));
    }
}
