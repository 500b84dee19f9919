/*
 * Checks the rules beneath the jobs by calling GameUtils, Sprite, MainCanvas, Language, Storage
 * and GameWorld directly instead of pressing keys. The emulator starts once with no MIDlet, so
 * fonts, images and record stores work, and the assets load before any test runs. Static state is
 * shared between tests, so each GameWorld test calls reset first, and the private ammo count is
 * set by reflection.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on, each through the game's own classes. */
public class RulesTest {
    @BeforeClass
    public static void phone() {
        // the emulated device (fonts, images, record stores), with no MIDlet of ours running
        Headless.main(new String[0]);
        GameWorld.loadAssets();
    }

    /** GameWorld.ammo, private to the game. */
    private static Field ammo() throws Exception {
        // ammo is private, so the tests set and read it through this field to start from a known
        // count.
        Field f = GameWorld.class.getDeclaredField("ammo");
        f.setAccessible(true);
        return f;
    }

    @Test
    public void wrapTextBreaksAtLineBreaksAndWordsAndRefusesAWordWiderThanTheLine() {
        Font font = GameUtils.getFont(0);
        String text = "one two three four five six seven eight nine ten \nnext";
        String[] lines = new String[10];
        int[] widths = new int[10];
        // A width of 60 forces the ten words onto several lines, and the explicit line break puts
        // "next" on a line of its own.
        int count = GameUtils.wrapText(text, lines, widths, font, 60);
        assertEquals(GameUtils.countLines(text, font, 60), count);
        assertEquals("next", lines[count - 1]);
        assertEquals("ten", lines[count - 2].substring(lines[count - 2].length() - 3));
        // Joining the lines with single spaces must give back every word in order, so no word is
        // lost or split and the space before the break is dropped.
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < count; i++) {
            assertTrue(widths[i] <= 60);
            assertEquals(font.stringWidth(lines[i]), widths[i]);
            joined.append(lines[i]).append(' ');
        }
        assertEquals("one two three four five six seven eight nine ten next ", joined.toString());

        String wide = "Supercalifragilistic word";
        // A word wider than the line makes both methods return 0 instead of a partial wrap.
        assertEquals(0, GameUtils.countLines(wide, font, 30));
        assertEquals(0, GameUtils.wrapText(wide, lines, widths, font, 30));
    }

    @Test
    public void packDigitsAndBlendColor() {
        // Each decimal digit becomes one hex nibble: 1234 gives 0x1234, and for 12345678 only the
        // low seven digits are kept, giving 0x2345678.
        assertEquals(0x1234L, GameUtils.packDigits(1234));
        assertEquals(0L, GameUtils.packDigits(0));
        assertEquals(0x2345678L, GameUtils.packDigits(12345678));
        // The weight runs from 0 to 256: 0 keeps the first color and 256 gives the second; 128
        // between black and white gives 0x7F per channel, so the mix rounds down from 127.5.
        assertEquals(0x123456, GameUtils.blendColor(0x123456, 0xABCDEF, 0));
        assertEquals(0xABCDEF, GameUtils.blendColor(0x123456, 0xABCDEF, 256));
        assertEquals(0x7F7F7F, GameUtils.blendColor(0x000000, 0xFFFFFF, 128));
    }

    @Test
    public void boundsOverlapWithinHalfTheSizesOnBothAxes() {
        // With state 3 sized 320 by 256, the bounds are the center minus and plus half the size:
        // 1000-160=840, 1000-128=872, 1160 and 1128.
        Sprite.frameWidths[3] = 320;
        Sprite.frameHeights[3] = 256;
        Sprite a = new Sprite();
        Sprite b = new Sprite();
        a.state = b.state = 3;
        a.posX = a.posY = 1000;
        int[] bounds = new int[4];
        a.getBounds(bounds);
        assertArrayEquals(new int[] {840, 872, 1160, 1128}, bounds);
        // Centers 320 apart, a full width, still overlap; 330 apart they do not, and neither do
        // centers 260 apart vertically, past the height of 256.
        b.posX = 1000 + 320;
        b.posY = 1000;
        assertTrue(GameUtils.boundsOverlap(a, b));
        b.posX = 1000 + 330;
        assertFalse(GameUtils.boundsOverlap(a, b));
        b.posX = 1000;
        b.posY = 1000 + 260;
        assertFalse(GameUtils.boundsOverlap(a, b));
    }

    @Test
    public void highscoresTakeAScoreAtItsPlaceAndRefuseOneThatDoesNotBeatTheLast() {
        for (int i = 0; i < 10; i++) {
            MainCanvas.highscoreNames[i] = MainCanvas.defaultNames[i];
            MainCanvas.highscoreScores[i] = MainCanvas.defaultScores[i];
        }
        // The last default is 4000, so an equal score is refused and 4001 qualifies.
        assertFalse(MainCanvas.qualifiesForHighscore(4000));
        assertTrue(MainCanvas.qualifiesForHighscore(4001));

        // A top score shifts every entry down one place and drops the last default of 4000.
        MainCanvas.addHighscore("FIRST", 20000);
        assertEquals("FIRST", MainCanvas.highscoreNames[0]);
        assertArrayEquals(new int[] {20000, 15000, 13000, 11000, 10000, 9000, 8000, 7000, 6000, 5000},
                MainCanvas.highscoreScores);

        // The last place is now 5000; 5001 beats it and takes place 9, below 6000.
        MainCanvas.addHighscore("LAST", 5001);
        assertEquals("LAST", MainCanvas.highscoreNames[9]);
        assertEquals(5001, MainCanvas.highscoreScores[9]);
        assertEquals(6000, MainCanvas.highscoreScores[8]);

        // A score equal to the last place, 5001, is refused, so LAST stays.
        MainCanvas.addHighscore("NONE", 5001);
        assertEquals("LAST", MainCanvas.highscoreNames[9]);
    }

    @Test
    public void languageTurnsTheEscapeIntoALineBreakAndGivesAnUnknownKeyBack() {
        // Language state is static, so it is cleared before and after; load(1) gives the German
        // text, as "Spielen" shows.
        Language.clear();
        Language.load(1);
        assertEquals("Spielen", Language.lookup("MenuMain_Play"));
        String text = Language.lookup("Menu_Instructions");
        // The instructions must hold a real line break with no backslash left over from its
        // escape.
        assertTrue(text.indexOf('\n') > 0);
        assertEquals(-1, text.indexOf('\\'));
        assertEquals("NoSuchKey", Language.lookup("NoSuchKey"));
        Language.clear();
    }

    @Test
    public void storageReadsPakEntriesAndSavedRecords() {
        Storage pak = new Storage(Storage.openStream("game.pak"));
        assertNull(pak.getResource("X9"));
        Animation ground = (Animation) pak.getResource("B1");
        assertEquals(2, ground.frameCount);
        assertEquals(90, ((Animation) pak.getResource("G0")).getHeight(1));
        // close empties the entries, so later lookups return null.
        pak.close();
        assertNull(pak.getResource("B1"));

        Storage.putString("name", "JODIE");
        Storage.putInt("score", 15000);
        Storage.saveRecords();
        // Overwriting the in-memory values after the save means loadRecords must replace them with
        // the stored ones for the checks to pass.
        Storage.putString("name", "OTHER");
        Storage.putInt("score", 1);
        assertTrue(Storage.loadRecords());
        assertEquals("JODIE", Storage.getString("name"));
        assertEquals(15000, Storage.getInt("score"));
    }

    @Test
    public void firingHitsOnlyEnemiesUnderTheCrosshairAndNeedsAmmo() throws Exception {
        GameWorld.reset(false);
        Sprite near = GameWorld.enemies[0];
        Sprite far = GameWorld.enemies[1];
        // near sits 100 to the right of the crosshair and far 1000; the expected score of 123 +
        // 100 matches the timer of 100 set on near.
        near.state = far.state = 3;
        near.timer = 100;
        near.posX = GameWorld.crosshair.posX + 100;
        near.posY = far.posY = GameWorld.crosshair.posY;
        far.posX = GameWorld.crosshair.posX + 1000;

        // With no ammo, firing changes neither the enemy nor the score.
        ammo().setInt(null, 0);
        GameWorld.fireAt(GameWorld.crosshair);
        assertEquals(3, near.state);
        assertEquals(0, GameWorld.scoreTarget);

        // With two rounds, one shot kills near (state 0), leaves far at state 3 and uses one
        // round.
        ammo().setInt(null, 2);
        GameWorld.fireAt(GameWorld.crosshair);
        assertEquals(0, near.state);
        assertEquals(3, far.state);
        assertEquals(123 + 100, GameWorld.scoreTarget);
        assertEquals(1, ammo().getInt(null));
    }

    @Test
    public void theLastShotEndsTheGame() throws Exception {
        GameWorld.reset(false);
        // Firing the last round does not end the game at once; only the next update sets gameOver
        // and the message.
        ammo().setInt(null, 1);
        GameWorld.fireAt(GameWorld.crosshair);
        assertFalse(GameWorld.gameOver);
        GameWorld.update(true);
        assertTrue(GameWorld.gameOver);
        assertEquals(Language.lookup("Game_GameOver"), GameWorld.message);
    }

    @Test
    public void theWavesOfALevelLeadToTheNextLevelWithItsAmmoRefill() throws Exception {
        GameWorld.reset(false);
        ammo().setInt(null, 5);
        int waves = 0;
        // Each enemy that reaches state 3 is reset and counted, and level 0 must end after 4 * 2
        // of them; the 5000-frame cap stops the loop if the level never changes.
        for (int frame = 0; frame < 5000 && GameWorld.level == 0; frame++) {
            GameWorld.update(true);
            for (int i = 0; i < GameWorld.enemies.length; i++) {
                if (GameWorld.enemies[i].state == 3) {
                    GameWorld.enemies[i].resetAnim();
                    waves++;
                }
            }
        }
        assertEquals(1, GameWorld.level);
        assertEquals(4 * 2, waves);
        // The next level adds 15 rounds to the 5 left, raises enemySpeed to 36 and puts the level
        // number after the message key.
        assertEquals(5 + 15, ammo().getInt(null));
        assertEquals(36, GameWorld.enemySpeed);
        assertEquals("Game_Level 2", GameWorld.message);
    }
}
