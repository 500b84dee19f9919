import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** The game started as MicroEmulator starts it, its keys, and reflection into its own classes. */
final class Phone {
    /**
     * Key codes the emulator sends to the canvas; seen maps each one to a GameUtils key group.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    final MIDlet midlet;
    private final ClassLoader classes;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        // The MIDlet's own loader: loading the game's classes through the test's loader would read
        // separate copies of their statics.
        this.classes = midlet.getClass().getClassLoader();
    }

    /** Removes the record stores, so the next start is a first start. */
    static void wipeSavedData() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                // Children first, since File.delete fails on a folder that is not empty.
                delete(c);
            }
        }
        f.delete();
    }

    /** Starts the MIDlet in its own class loader, as the phone does, and waits for the main menu. */
    static Phone start() throws Exception {
        // Loads the MIDlet class Main from target/classes and keeps record stores as files.
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "Main"});
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        phone.waitForMenu(1);
        return phone;
    }

    Object get(String cls, String name) throws Exception {
        Field f = classes.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        // Static fields only.
        return f.get(null);
    }

    static int field(Object obj, String name) throws Exception {
        // Looks only in the object's own class, not in a superclass.
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(obj);
    }

    int integer(String cls, String name) throws Exception {
        return ((Integer) get(cls, name)).intValue();
    }

    String[] labels() throws Exception {
        return (String[]) get("MenuScreen", "itemLabels");
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void hold(int key, boolean down) {
        if (down) {
            display().keyPressed(key);
        } else {
            display().keyReleased(key);
        }
    }

    void holdFor(int key, long millis) throws InterruptedException {
        hold(key, true);
        Thread.sleep(millis);
        hold(key, false);
    }

    /** Holds down on a screen that does not fit: it must scroll. */
    void scrollDown() throws Exception {
        holdFor(DOWN, 400);
        assertTrue(integer("MenuScreen", "scrollPos") > 0);
    }

    /** One press and release, each seen by the game loop. */
    void press(int key) throws Exception {
        hold(key, true);
        seen(key, true);
        hold(key, false);
        seen(key, false);
    }

    /** Waits until the game holds the key as sent (the phone's events come late at times), and two frames have run since. */
    private void seen(int key, boolean down) throws Exception {
        // Index -key - 1 picks the group: UP (-1) gives 2, DOWN 3, LEFT 0, RIGHT 1, FIRE 4; any
        // other key throws.
        int group = key == RIGHT_SOFT ? 6 : new int[] {2, 3, 0, 1, 4}[-key - 1]; // GameUtils' key groups
        waitFor("key " + key, () -> ((boolean[]) get("GameUtils", "heldKeys"))[group] == down, 2000);
        int frame = integer("MainCanvas", "frameCounter");
        // Two frames, so the game loop has acted on the key before the next one is sent.
        waitFor("two frames", () -> integer("MainCanvas", "frameCounter") >= frame + 2, 2000);
    }

    void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            // The condition is tried at least once; on time out the test fails and names what it
            // waited for.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until the menu shows screen, settled and ready for keys. */
    void waitForMenu(int screen) throws Exception {
        // Settled means no transition and the view scrolled to its target offset.
        waitFor("menu screen " + screen, () -> integer("MenuScreen", "currentScreen") == screen
                && !(Boolean) get("MenuScreen", "transitioning")
                && integer("MainCanvas", "curOffset") == integer("MainCanvas", "targetOffset"), 20000);
    }

    /** Steers the crosshair onto an enemy with the arrows and fires, until the score goes up; returns the shots fired. */
    int shootAnEnemy() throws Exception {
        int score = integer("GameWorld", "scoreTarget");
        int shots = 0;
        long end = System.currentTimeMillis() + 30000;
        while (integer("GameWorld", "scoreTarget") == score) {
            // Fails after 30 seconds, or when the ammo runs out without a hit.
            assertTrue("no enemy shot", System.currentTimeMillis() < end && integer("GameWorld", "ammo") > 0);
            Object crosshair = get("GameWorld", "crosshair");
            int dx = 0, dy = 0;
            boolean found = false;
            for (Object e : (Object[]) get("GameWorld", "enemies")) {
                if (field(e, "state") == 3 && field(e, "posX") >= 0 && field(e, "posX") <= 4096) {
                    dx = field(e, "posX") - field(crosshair, "posX");
                    dy = field(e, "posY") - field(crosshair, "posY");
                    found = true;
                    break;
                }
            }
            // Arrows stay held while the crosshair is more than 96 away on that axis, so it stops
            // near the target; firing allows 160, so it fires once stopped.
            hold(RIGHT, dx > 96);
            hold(LEFT, dx < -96);
            hold(DOWN, dy > 96);
            hold(UP, dy < -96);
            if (found && Math.abs(dx) < 160 && Math.abs(dy) < 160) {
                press(FIRE);
                shots++;
            }
            Thread.sleep(20);
        }
        // UP to RIGHT is -1 down to -4, so all four arrows are released.
        for (int key = UP; key >= RIGHT; key--) {
            hold(key, false);
        }
        return shots;
    }

    /** Presses down count times on the main menu, then selects. */
    void choose(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Ends the game loop wherever it is, so that the MIDlet is destroyed. */
    void stop() throws Exception {
        Field f = classes.loadClass("MainCanvas").getDeclaredField("state");
        // State 6 ends the game loop from any screen.
        f.setInt(null, 6);
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
    }

    /** Ends the MIDlet from the main menu: back selects Exit, then fire. */
    void exit() throws Exception {
        press(RIGHT_SOFT);
        press(FIRE);
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
    }
}
