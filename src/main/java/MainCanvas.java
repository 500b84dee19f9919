/*
 * Runs the game on a full-screen canvas. run() sets up the screen and a loop that, each frame,
 * checks visibility, snapshots keys through GameUtils, advances a state machine and repaints,
 * aiming for 40 ms per frame until state becomes 6. State 5 loads the splash pack, state 4 steps
 * through splash images and then loads saved data, language and assets, state 3 is a loading
 * screen, and states 1 and 2 drive GameWorld and MenuScreen beneath a wipe of black bars. A
 * ten-entry highscore table and two options are kept in Storage under named keys, and sound clips
 * play through Mobile Media players.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MainCanvas extends GameCanvas {

    public static MainCanvas instance;

    // Timing
    public static long frameStart;
    /**
     * Milliseconds spent on this frame's work, used to size the sleep.
     */
    public static long frameTime;

    // Screen layout
    public static int screenWidth;
    public static int screenHeight;

    // Screen wipe bar animation
    public static int barRows;
    /**
     * barMax is the offset at which every bar row is full height; curOffset moves one step per
     * frame toward targetOffset.
     */
    public static int barMax;
    public static int curOffset;
    public static int targetOffset;
    /**
     * Incremented once per updateState call.
     */
    public static int frameCounter;

    // Game state
    public static int state;
    /**
     * Makes the state 3 screen draw the Storage progress bar.
     */
    public static boolean showLoadProgress;
    /**
     * One-shot request for a white clear on the next state 3 paint.
     */
    public static boolean clearScreen;
    /**
     * Drawn once, centred, by the next state 3 paint and then set to null.
     */
    public static String message;
    public static boolean paused;
    /**
     * Visibility on the previous frame, so a hide is acted on only once.
     */
    public static boolean wasShown;

    // Splash screens
    private static Storage resources;
    private static Animation splashScreen;
    private static int splashIndex;
    private static long splashStart;
    /**
     * One background color per splash index, filled behind each splash image.
     */
    private static int[] bgColors = new int[]{0xFFFFFF, 0xFFFFFF};

    // Highscores (10 slots)
    public static String[] highscoreNames = new String[10];
    public static int[] highscoreScores = new int[10];
    public static final String[] defaultNames = {
        "JODIE", "JODIE", "JODIE", "JODIE", "JODIE",
        "JODIE", "JODIE", "JODIE", "JODIE", "JODIE"
    };
    public static final int[] defaultScores = {
        15000, 13000, 11000, 10000, 9000,
        8000,  7000,  6000,  5000,  4000
    };

    // Options
    public static final int[] defaultOptions = {1, 0};  // [0]=sound [1]=language
    /**
     * Index 0 turns sound on when nonzero; index 1 selects the language passed to Language.load.
     */
    public static int[] options = new int[2];
    /**
     * Copy of options as last loaded or saved.
     */
    public static int[] savedOptions = new int[2];

    // Audio
    public static final String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr"};
    private static Player[] clips = null;
    private static Player currentClip = null;
    public static boolean gameFinished;

    public MainCanvas() {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which feed
        // GameUtils.
        super(false);
        super.setFullScreenMode(true);
        instance = this;
    }

    /**
     * State 0 paints a plain fill and runs no updates.
     */
    public static boolean clearState() {
        state = 0;
        return true;
    }

    public final boolean run() {
        try {
            // The screen size is read after this pause.
            Thread.sleep(500L);
        } catch (Exception ex) {}

        screenWidth  = super.getWidth();
        screenHeight = super.getHeight();
        // One bar row per 16 pixels, rounded up; e.g. height 320 gives 20 rows and barMax 36.
        // Starting at barMax with target 0 opens the screen from fully covered.
        barRows      = (screenHeight + 15) / 16;
        barMax       = barRows + 16;
        curOffset    = barMax;
        targetOffset = 0;
        state        = 5;

        resetHighscores();

        do {
            frameStart = System.currentTimeMillis();

            boolean shown = super.isShown();
            // Pauses only in state 2, and only on the frame the canvas stops being shown.
            if (!shown && wasShown && state == 2) {
                setPaused(true);
            } else if (shown && !wasShown) {
                wasShown = true;
            }
            wasShown = shown;

            GameUtils.updateKeys();
            updateState();
            repaintView();

            frameTime = System.currentTimeMillis() - frameStart;
            // A frame under 35 ms sleeps out the rest of 40 ms, e.g. 12 ms of work sleeps 28;
            // slower frames still sleep 5 ms.
            if (frameTime < 35L) {
                try {
                    Thread.sleep(40L - frameTime);
                } catch (Exception ex) {}
            } else {
                try {
                    Thread.sleep(5L);
                } catch (Exception ex) {}
            }
        } while (state != 6);

        // Reached once state 6 is set; releases menu and world objects before returning.
        MenuScreen.release();
        GameWorld.clearActors();
        return true;
    }

    /**
     * Does nothing if the state is unchanged. Entering 2 releases the menu and resets the world
     * with false; entering 1 also clears actors and resets with true. Both reopen the bars by
     * targeting offset 0, and other states are stored as given.
     */
    public static void setState(int newState) {
        if (state != newState) {
            if (newState == 2) {
                MenuScreen.release();
                GameWorld.reset(false);
                MenuScreen.enter(false);
                targetOffset = 0;
            } else if (newState == 1) {
                GameWorld.clearActors();
                GameWorld.reset(true);
                MenuScreen.enter(true);
                targetOffset = 0;
            }
            state = newState;
        }
    }

    private static void updateState() {
        frameCounter++;

        switch (state) {
            case 0:
                break;

            case 1:
                stepScroll();
                MenuScreen.update();
                GameWorld.updateAll();
                break;

            case 2:
                stepScroll();
                // The world gets a full update only when the game is not paused and no menu
                // transition runs, with true only after the bars stop moving; otherwise the world
                // gets false and the menu updates instead.
                if (!paused && MenuScreen.transitionProgress == 0) {
                    GameWorld.update(!isScrolling());
                } else {
                    GameWorld.update(false);
                    MenuScreen.update();
                }
                break;

            case 3:
                break;

            case 4:
                // Advance to the next splash image every 2.5 seconds
                if (frameStart - splashStart >= 2500L) {
                    splashStart = frameStart;
                    splashIndex++;

                    // Ends once splashIndex passes the last frame, or at once if no splash loaded.
                    if (splashScreen == null || splashIndex >= splashScreen.frameCount) {
                        // Splash done: load saved data, language and game assets
                        resources.close();
                        resources = null;
                        state = 3;
                        showLoadProgress = true;
                        clearScreen = true;
                        message = null;

                        Storage.beginLoading(2, true, true);
                        initStorage();
                        Storage.stepLoading();
                        Language.load(options[1]);
                        message = Language.lookup("PleaseWait");
                        GameWorld.loadAssets();
                        Storage.endLoading();
                        setState(1);
                    }
                }
                break;

            case 5:
                // Splash entry: repaint, load splash assets
                repaintView();
                state = 3;
                showLoadProgress = false;
                clearScreen = true;
                message = null;

                DataInputStream pakStream = Storage.openStream("splash.pak");
                resources = new Storage(pakStream);
                Storage.close(pakStream);

                splashScreen = (Animation) resources.getResource("splash.s2");
                state = 4;
                splashIndex = 0;
                splashStart = frameStart;
                break;
        }
    }

    public static void repaintView() {
        if (instance != null) {
            instance.repaint();
        }
    }

    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                // Uses whatever color the graphics context already has.
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;

            case 1:
                GameWorld.render(g);
                MenuScreen.paint(g);
                drawBars(g);
                break;

            case 2:
                GameWorld.render(g);
                if (paused || MenuScreen.transitionProgress != 0) {
                    MenuScreen.paint(g);
                }
                drawBars(g);
                break;

            case 3:
                if (clearScreen) {
                    clearScreen = false;
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }

                if (message != null) {
                    Font f = GameUtils.getFont(0);
                    int w = f.stringWidth(message);
                    int h = f.getHeight();
                    g.setFont(f);
                    g.setColor(0);
                    g.drawString(message, screenWidth - w >> 1, screenHeight - h >> 1, Graphics.TOP | Graphics.LEFT);
                    message = null;
                }

                if (Storage.loadSteps > 0 && showLoadProgress) {
                    // Each of loadSteps steps gets an equal share of 256, and stepProgress out of
                    // 256 fills part of the current share. E.g. 2 steps, step 1 and progress 128
                    // give 128 + 64 = 192, so 192*98>>8 = 73 pixels of the 98-pixel inner bar.
                    int unit = 256 / Storage.loadSteps;
                    int x = unit * Storage.loadStep;
                    int w = unit * Storage.stepProgress >> 8;
                    int px = screenWidth - 100 >> 1;
                    int py = screenHeight - 29;
                    int fill = x + w;
                    if (fill > 256) fill = 256;

                    g.setColor(0x202020);
                    g.fillRect(px, py, 100, 7);
                    // The bar color moves from black toward pink by the same fraction; blendColor
                    // itself clamps values over 256.
                    g.setColor(GameUtils.blendColor(0, 0xF50F94, x + w));
                    g.fillRect(px + 1, py + 1, fill * 98 >> 8, 5);
                }
                break;

            case 4:
                if (splashScreen != null && splashIndex < splashScreen.frameCount) {
                    g.setColor(bgColors[splashIndex]);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Splash frames are drawn 1-based, so frame splashIndex+1 is centred on the
                    // screen.
                    splashScreen.draw(g,
                        screenWidth - splashScreen.getWidth(splashIndex + 1) >> 1,
                        screenHeight - splashScreen.getHeight(splashIndex + 1) >> 1,
                        splashIndex + 1, false);
                }
                break;

            case 5:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
        }
    }

    public final void showNotify() {
        // Plays clip 0 again when the canvas is shown while MenuScreen shows screens 1 to 5.
        if (MenuScreen.currentScreen >= 1 && MenuScreen.currentScreen <= 5) {
            playClip(0);
        }
    }

    public static void setPaused(boolean pause) {
        if (pause != paused) {
            paused = pause;
            // Screen 7 is requested on pause and screen 0 on resume; repeated calls with the same
            // value do nothing.
            MenuScreen.requestScreen(pause ? 7 : 0);
        }
    }

    public final void keyPressed(int key) {
        GameUtils.onKeyPressed(key);
    }

    public final void keyReleased(int key) {
        GameUtils.onKeyReleased(key);
    }

    // --- Highscore Management ---

    private static void resetHighscores() {
        // Fills the table from the defaults, which are in descending order; loadSavedData later
        // replaces them with stored values.
        for (int i = 0; i < highscoreNames.length; i++) {
            highscoreNames[i] = defaultNames[i];
            highscoreScores[i] = defaultScores[i];
        }
    }

    public static boolean qualifiesForHighscore(int score) {
        for (int i = 0; i < highscoreScores.length; i++) {
            // A score must be strictly greater than some entry; in a descending table that means
            // beating the lowest, and a tie with it does not qualify.
            if (score > highscoreScores[i]) {
                return true;
            }
        }
        return false;
    }

    private static int findHighscoreSlot(int score) {
        for (int i = 0; i < highscoreScores.length; i++) {
            // Returns the 1-based position of the first entry beaten, or 0; e.g. 10500 against the
            // defaults beats 10000 at index 3 and returns 4.
            if (score > highscoreScores[i]) {
                return i + 1;
            }
        }
        return 0;
    }

    public static void addHighscore(String name, int score) {
        int slot = findHighscoreSlot(score);
        if (slot > 0) {
            // Shifts entries from index 8 down to slot-1 one place lower, dropping the last, then
            // writes the new entry and saves at once.
            for (int i = highscoreScores.length - 2; i >= slot - 1; i--) {
                highscoreScores[i + 1] = highscoreScores[i];
                highscoreNames[i + 1] = highscoreNames[i];
            }
            highscoreScores[slot - 1] = score;
            highscoreNames[slot - 1] = name;

            Storage.beginLoading(1, true, false);
            saveHighscores();
            Storage.endLoading();
        }
    }

    // --- Persistence ---

    private static void initStorage() {
        // When no records load, defaults are written and saved first, so loadSavedData always
        // reads from Storage.
        if (!Storage.loadRecords()) {
            saveDefaults();
            Storage.saveRecords();
        }
        loadSavedData();
    }

    private static void saveDefaults() {
        for (int i = 0; i < highscoreNames.length; i++) {
            Storage.putString("highscoreName" + i, defaultNames[i]);
        }
        for (int i = 0; i < highscoreScores.length; i++) {
            Storage.putInt("highscoreScore" + i, defaultScores[i]);
        }
        for (int i = 0; i < options.length; i++) {
            Storage.putInt("options" + i, defaultOptions[i]);
        }
    }

    public static void saveHighscores() {
        int prevState = state;
        // State is 3 for the duration of the save and is restored afterward.
        state = 3;

        // Options are saved too, and savedOptions records the saved values.
        for (int i = 0; i < options.length; i++) {
            savedOptions[i] = options[i];
        }
        for (int i = 0; i < highscoreNames.length; i++) {
            Storage.putString("highscoreName" + i, highscoreNames[i]);
        }
        for (int i = 0; i < highscoreScores.length; i++) {
            Storage.putInt("highscoreScore" + i, highscoreScores[i]);
        }
        for (int i = 0; i < options.length; i++) {
            Storage.putInt("options" + i, options[i]);
        }

        Storage.saveRecords();
        state = prevState;
    }

    private static void loadSavedData() {
        for (int i = 0; i < highscoreNames.length; i++) {
            highscoreNames[i] = Storage.getString("highscoreName" + i);
        }
        for (int i = 0; i < highscoreScores.length; i++) {
            highscoreScores[i] = Storage.getInt("highscoreScore" + i);
        }
        for (int i = 0; i < options.length; i++) {
            options[i] = Storage.getInt("options" + i);
            savedOptions[i] = options[i];
        }
    }

    // --- Scroll Animation ---

    public static boolean isScrolling() {
        return curOffset != targetOffset;
    }

    private static void stepScroll() {
        if (isScrolling()) {
            // One unit per frame, so a full wipe from 36 to 0 takes 36 frames.
            curOffset = curOffset > targetOffset ? curOffset - 1 : curOffset + 1;
        }
    }

    private static void drawBars(Graphics g) {
        int y = curOffset;
        int rowY = 0;
        g.setColor(0);
        for (int i = 0; i < barRows; i++) {
            // Row i is min(16, curOffset - i) pixels tall and empty at zero or less, so the lower
            // rows empty first; e.g. with 20 rows and curOffset 25, rows 0 to 9 are full and row
            // 19 is 6 pixels.
            int h = y - i;
            if (h > 16) h = 16;
            g.fillRect(0, rowY, screenWidth, h);
            rowY += 16;
        }
    }

    // --- Audio ---

    public static void loadClips(Storage store) {
        int count;
        // Counts resources named S0, S1 and so on up to the first missing name; with none, clips
        // stays null and playClip does nothing.
        for (count = 0; store.getResource("S" + count) != null; count++);

        if (count > 0) {
            clips = new Player[count];
            for (int i = 0; i < count; i++) {
                clips[i] = (Player) store.getResource("S" + i);
            }
        }
    }

    public static Player createPlayer(DataInputStream in, int type) throws Exception {
        // type indexes mimeTypes: 0 MIDI, 1 WAV, 2 AMR.
        return Manager.createPlayer(in, mimeTypes[type]);
    }

    public static void playClip(int index) {
        try {
            // Option 0 set to 0 means sound is off.
            if (options[0] == 0 || clips == null) {
                return;
            }

            if (currentClip != null) {
                currentClip.stop();
                // Waits until the running player has left the STARTED state before deallocating
                // it.
                while (currentClip.getState() == Player.STARTED) {
                    Thread.yield();
                }
                currentClip.deallocate();
            }

            // Any exception here is swallowed, so a bad index or player error only means no sound.
            currentClip = clips[index];
            currentClip.prefetch();
            currentClip.realize();
            // Plays the clip once.
            currentClip.setLoopCount(1);
            currentClip.start();
        } catch (Exception ex) {}
    }

    public static void stopClip() {
        try {
            // Uses the same stop sequence as playClip, then drops the player so the next playClip
            // has nothing to stop.
            if (currentClip != null) {
                currentClip.stop();
                while (currentClip.getState() == Player.STARTED) {
                    Thread.yield();
                }
                currentClip.deallocate();
                currentClip = null;
            }
        } catch (Exception ex) {}
    }
}
