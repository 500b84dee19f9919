/*
 * Drives the game's menus as eight static screens, numbered 0 to 7; screen 0 shows no panel. enter
 * loads the artwork and, when its flag is set, builds the name-entry tables and particles, then
 * requests the first screen; release drops that per-menu data again. requestScreen only records a
 * target. update then fades the current panel out, swaps to the target, rebuilds its labels and
 * bounds through buildScreen, and fades the new panel in. Input reaches activateItem, goBack and
 * the scroll logic only while no fade runs. The shared static fields (selection, scroll values,
 * menuBounds, clipBounds, alpha) carry everything update computes over to paint.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    /**
     * Next slot to fill in the typed name, from 0 to 8; 8 means all eight slots hold a character.
     */
    private static int nameCursor;
    private static char[] nameChars;
    /**
     * Kept at length 8 so setCharAt works on any slot; only the first nameCursor characters are
     * ever read back.
     */
    private static StringBuffer nameBuffer;
    public static int lineHeight;
    /**
     * Height of a panel's title bar: the font height plus 8 pixels.
     */
    public static int itemHeight;
    public static int currentScreen;
    public static int requestedScreen;
    /**
     * A value of 1 or 2 makes update call MainCanvas.setState(2) or setState(6) once the fade
     * toward screen 0 finishes; requestScreen resets it to 0 for any other target.
     */
    public static int pendingAction;
    public static boolean transitioning;
    /**
     * One saved selection pair per screen index, written whenever that screen is left.
     */
    private static int[][] savedSelections;
    private static String title;
    private static String[] itemLabels;
    private static int[] itemWidths;
    /**
     * Index [0] is the charTable position on the name-entry screen; index [1] is the selected row
     * on list screens.
     */
    private static int[] selection;
    /**
     * Panel rectangle as left, top, right, bottom, with the title bar included at the top.
     */
    private static int[] menuBounds;
    /**
     * Same order as menuBounds, but left and right are pulled toward the centre in proportion to
     * alpha, giving the fade its horizontal squeeze.
     */
    private static int[] clipBounds;
    private static int contentHeight;
    /**
     * Pixel offset of the content under the title bar; a negative value pushes the content down,
     * which centres short lists.
     */
    private static int scrollPos;
    private static int scrollTarget;
    /**
     * Largest scrollPos at which the last content row still shows.
     */
    private static int scrollLimit;
    private static boolean fitsInView;
    /**
     * Runs from 0 with the panel closed to 48 with it fully open; alpha is derived from it in
     * update.
     */
    public static int transitionProgress;
    public static int alpha;
    private static Animation titleImage;
    private static Animation scrollArrows;
    private static int[][] screenConfig;
    private static String[] captionKeys;
    private static String[] mainMenuKeys;
    private static String[] optionKeys;
    private static String[] pauseKeys;
    private static String[] languageKeys;
    public static Animation footerImage;
    public static Sprite[] particles;
    public static int originX;
    public static int originY;
    public static int particleTimer;
    public static char[] charTable;
    public static String deleteLabel;
    public static String endLabel;
    public static int[] charWidths;
    public static int[] charOffsets;

    static {
        MenuScreen.savedSelections = new int[][] { new int[2], new int[2], new int[2], new int[2], new int[2], new int[2], new int[2], new int[2] };
        MenuScreen.title = null;
        MenuScreen.itemLabels = null;
        MenuScreen.itemWidths = null;
        MenuScreen.selection = new int[2];
        MenuScreen.menuBounds = new int[4];
        MenuScreen.clipBounds = new int[4];
        MenuScreen.scrollPos = 0;
        MenuScreen.scrollTarget = 0;
        MenuScreen.scrollLimit = 0;
        MenuScreen.fitsInView = true;
        // One row per screen: [0] panel width, [1] content height below the title bar, [2] and [3]
        // x and y offsets, [4] alignment flags, [5] nonzero to paint the panel above footer and
        // particles, [6] number of selectable rows (0 for scrolled or custom content), [7] 1 to
        // restore the saved selection and 2 to paint rows in one colour. Every row here has
        // alignment 0, so panels are centred.
        MenuScreen.screenConfig = new int[][] { new int[8], { 100, 90, 0, 20, 0, 0, 5, 1 }, { 130, 46, 0, 20, 0, 0, 3, 1 }, { 180, 82, 0, 25, 0, 1, 0, 1 }, { 140, 46, 0, 25, 0, 1, 0, 0 }, { 120, 90, 0, 20, 0, 1, 0, 2 }, { 120, 100, 0, 0, 0, 0, 2, 1 }, { 90, 50, 0, 0, 0, 1, 2, 0 } };
        MenuScreen.captionKeys = new String[] { null, "Cap_MainMenu", "Cap_Options", "Cap_Highscore", "Cap_EnterHighscore", "Cap_Instructions", "Cap_SelectLanguage", "Cap_Paused" };
        MenuScreen.mainMenuKeys = new String[] { "MenuMain_Play", "MenuMain_Highscore", "MenuMain_Options", "MenuMain_Instructions", "MenuMain_Exit" };
        MenuScreen.optionKeys = new String[] { "MenuOptions_ToggleSounds", "MenuOptions_Language", "MenuOptions_Back" };
        MenuScreen.pauseKeys = new String[] { "MenuPaused_Resume", "MenuPaused_Exit" };
        MenuScreen.languageKeys = new String[] { "MenuLanguage_English", "MenuLanguage_German" };
        MenuScreen.particles = new Sprite[8];
        MenuScreen.charTable = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '~', '\u007f' };
        MenuScreen.charWidths = null;
        MenuScreen.charOffsets = null;
    }

    /**
     * Always loads the three menu images and the line metrics; only a true flag also builds the
     * name-entry tables and particles and requests the first screen. Call it with true before
     * update runs on screen 4, because that screen reads charOffsets and nameBuffer.
     */
    public static void enter(final boolean menu) {
        MenuScreen.titleImage = (Animation)GameWorld.archive.getResource("M0");
        MenuScreen.footerImage = (Animation)GameWorld.archive.getResource("M1");
        MenuScreen.scrollArrows = (Animation)GameWorld.archive.getResource("M2");
        // Particle spawn point, 34 pixels in from the right and 20 up from the bottom, converted
        // with GameUtils.toFixed to match Sprite positions.
        MenuScreen.originX = GameUtils.toFixed(MainCanvas.screenWidth - 34);
        MenuScreen.originY = GameUtils.toFixed(MainCanvas.screenHeight - 20);
        if (menu) {
            MenuScreen.deleteLabel = Language.lookup("MenuHighscore_DEL");
            MenuScreen.endLabel = Language.lookup("MenuHighscore_END");
            MenuScreen.charWidths = new int[MenuScreen.charTable.length];
            MenuScreen.charOffsets = new int[MenuScreen.charTable.length];
            MenuScreen.nameChars = new char[8];
            MenuScreen.nameBuffer = new StringBuffer(8);
            MenuScreen.nameBuffer.setLength(8);
            int offset = 0;
            // Lays the character strip out left to right with a 4-pixel gap. With widths 7 and 6
            // for A and B, A sits at offset 0 and B at 11. The two command entries take the width
            // of their whole labels.
            for (int i = 0; i < MenuScreen.charTable.length; ++i) {
                final Font font = GameUtils.getFont(0);
                int stringWidth;
                if (MenuScreen.charTable[i] < '~') {
                    stringWidth = font.charWidth(MenuScreen.charTable[i]);
                }
                else if (MenuScreen.charTable[i] == '~') {
                    stringWidth = font.stringWidth(MenuScreen.deleteLabel);
                }
                else {
                    stringWidth = font.stringWidth(MenuScreen.endLabel);
                }
                MenuScreen.charWidths[i] = stringWidth;
                MenuScreen.charOffsets[i] = offset;
                offset += MenuScreen.charWidths[i] + 4;
            }
            for (int j = 0; j < MenuScreen.particles.length; ++j) {
                MenuScreen.particles[j] = new Sprite();
            }
            // viewX is set to half of spanX, and viewY to spanY scaled by 4096 over
            // Sprite.worldHeight.
            final int spanX = 4096 - Sprite.screenW;
            final int spanY = 4096 - Sprite.screenH;
            Sprite.viewX = 2048 * spanX >> 12;
            Sprite.viewY = 4096 * spanY / Sprite.worldHeight;
            MenuScreen.currentScreen = 0;
            MenuScreen.transitioning = false;
            MenuScreen.transitionProgress = 0;
            int screen;
            // After a finished game, a qualifying score opens name entry (screen 4); otherwise, or
            // when no game just finished, the main menu (screen 1) opens. The flag is cleared so a
            // later enter starts at the main menu.
            if (MainCanvas.gameFinished) {
                MainCanvas.gameFinished = false;
                if (MainCanvas.qualifiesForHighscore(GameWorld.scoreTarget)) {
                    screen = 4;
                }
                else {
                    screen = 1;
                }
            }
            else {
                screen = 1;
            }
            requestScreen(screen);
            MainCanvas.playClip(0);
        }
        // Computed on every call, so the fonts must be ready even when the flag is false.
        MenuScreen.lineHeight = GameUtils.getFont(0).getHeight();
        MenuScreen.itemHeight = MenuScreen.lineHeight + 8;
    }

    /**
     * Empties the particle slots rather than dropping the array, so the null checks in update and
     * paint skip them afterwards.
     */
    public static void release() {
        for (int i = 0; i < MenuScreen.particles.length; ++i) {
            MenuScreen.particles[i] = null;
        }
        MenuScreen.charWidths = null;
        MenuScreen.charOffsets = null;
        MenuScreen.nameChars = null;
        MenuScreen.nameBuffer = null;
        MainCanvas.stopClip();
    }

    /**
     * Queues a fade to another screen; update performs the swap later.
     */
    public static void requestScreen(final int screen) {
        // A request is ignored when it repeats the current target or arrives mid-fade, unless the
        // current screen is 0; screens above 7 are always ignored. For example, while fading from
        // 1 to 2, a request for 3 is dropped.
        if (((screen != MenuScreen.requestedScreen && !MenuScreen.transitioning) || MenuScreen.currentScreen == 0) && screen <= 7) {
            // Keeps the leaving screen's selection, so screens whose column 7 is 1 reopen on the
            // same row.
            MenuScreen.savedSelections[MenuScreen.currentScreen][0] = MenuScreen.selection[0];
            MenuScreen.savedSelections[MenuScreen.currentScreen][1] = MenuScreen.selection[1];
            // Screen 0 has no panel to close, so progress is zeroed and the swap can happen on the
            // next update.
            if (MenuScreen.currentScreen == 0) {
                MenuScreen.transitionProgress = 0;
            }
            // A request for screen 0 keeps pendingAction, so Play and Exit can set it first and
            // have it acted on after the fade.
            if (screen != 0) {
                MenuScreen.pendingAction = 0;
            }
            MenuScreen.transitioning = true;
            MenuScreen.requestedScreen = screen;
        }
    }

    public static void update() {
        if (MenuScreen.transitioning) {
            if (MenuScreen.currentScreen != MenuScreen.requestedScreen) {
                // Fade out: progress drops 5 per call. The swap waits both for it to reach 0 and
                // for MainCanvas.isScrolling to be false. From 48 this takes ten calls: 48, 43,
                // ..., 3, -2.
                if ((MenuScreen.transitionProgress -= 5) <= 0 && !MainCanvas.isScrolling()) {
                    MenuScreen.currentScreen = MenuScreen.requestedScreen;
                    MenuScreen.transitionProgress = 0;
                    // Column 7 decides whether the screen reopens on its saved selection or starts
                    // at row 0 and character 0.
                    if (MenuScreen.screenConfig[MenuScreen.currentScreen][7] == 1) {
                        MenuScreen.selection[0] = MenuScreen.savedSelections[MenuScreen.currentScreen][0];
                        MenuScreen.selection[1] = MenuScreen.savedSelections[MenuScreen.currentScreen][1];
                    }
                    else {
                        MenuScreen.selection[0] = (MenuScreen.selection[1] = 0);
                    }
                    // Runs before the name-entry block below, because buildScreen sets scroll
                    // values that block then replaces.
                    buildScreen(MenuScreen.currentScreen);
                    if (MenuScreen.currentScreen == 4) {
                        // Centres the strip on the selected character and snaps there without
                        // easing. Each of the eight name slots is then cleared.
                        MenuScreen.scrollTarget = MenuScreen.charOffsets[MenuScreen.selection[0]] + (MenuScreen.charWidths[MenuScreen.selection[0]] >> 1);
                        MenuScreen.scrollPos = MenuScreen.scrollTarget;
                        MenuScreen.nameCursor = 0;
                        for (int i = 0; i < 8; ++i) {
                            MenuScreen.nameChars[i] = '.';
                            MenuScreen.nameBuffer.setCharAt(i, '\0');
                        }
                    }
                    // Panel bounds are only recomputed for a real screen change; a pending Play or
                    // Exit instead hands control to MainCanvas.setState.
                    if (MenuScreen.pendingAction == 0) {
                        // Horizontal placement. Flags 0 centre the panel and then add offset [2];
                        // 0x101 measures from the left edge, 0x102 from the right. With a screen
                        // width of 176 and a width of 130, centring gives left 23 and right 153.
                        switch (MenuScreen.screenConfig[MenuScreen.currentScreen][4] & 0x10F) {
                            case 0: {
                                MenuScreen.menuBounds[0] = (MainCanvas.screenWidth - MenuScreen.screenConfig[MenuScreen.currentScreen][0] >> 1) + MenuScreen.screenConfig[MenuScreen.currentScreen][2];
                                MenuScreen.menuBounds[2] = MenuScreen.menuBounds[0] + MenuScreen.screenConfig[MenuScreen.currentScreen][0];
                                break;
                            }
                            case 0x101: {
                                MenuScreen.menuBounds[0] = MenuScreen.screenConfig[MenuScreen.currentScreen][2];
                                MenuScreen.menuBounds[2] = MenuScreen.menuBounds[0] + MenuScreen.screenConfig[MenuScreen.currentScreen][0];
                                break;
                            }
                            case 0x102: {
                                MenuScreen.menuBounds[2] = MainCanvas.screenWidth - MenuScreen.screenConfig[MenuScreen.currentScreen][2];
                                MenuScreen.menuBounds[0] = MenuScreen.menuBounds[2] - MenuScreen.screenConfig[MenuScreen.currentScreen][0];
                                break;
                            }
                        }
                        // Vertical placement covers the content height plus the title bar. With a
                        // screen height of 208, content 90, itemHeight 22 and offset 20, the top
                        // is (208 - 112) / 2 + 20 = 68 and the bottom is 180.
                        switch (MenuScreen.screenConfig[MenuScreen.currentScreen][4] & 0x2F0) {
                            case 0: {
                                MenuScreen.menuBounds[1] = (MainCanvas.screenHeight - (MenuScreen.screenConfig[MenuScreen.currentScreen][1] + MenuScreen.itemHeight) >> 1) + MenuScreen.screenConfig[MenuScreen.currentScreen][3];
                                MenuScreen.menuBounds[3] = MenuScreen.menuBounds[1] + (MenuScreen.screenConfig[MenuScreen.currentScreen][1] + MenuScreen.itemHeight);
                                break;
                            }
                            case 0x210: {
                                MenuScreen.menuBounds[1] = MenuScreen.screenConfig[MenuScreen.currentScreen][3];
                                MenuScreen.menuBounds[3] = MenuScreen.menuBounds[1] + (MenuScreen.screenConfig[MenuScreen.currentScreen][1] + MenuScreen.itemHeight);
                                break;
                            }
                            case 0x220: {
                                MenuScreen.menuBounds[3] = MainCanvas.screenHeight - MenuScreen.screenConfig[MenuScreen.currentScreen][3];
                                MenuScreen.menuBounds[1] = MenuScreen.menuBounds[3] - (MenuScreen.screenConfig[MenuScreen.currentScreen][1] + MenuScreen.itemHeight);
                                break;
                            }
                        }
                    }
                    else {
                        if (MenuScreen.pendingAction == 1) {
                            MainCanvas.setState(2);
                        }
                        if (MenuScreen.pendingAction == 2) {
                            MainCanvas.setState(6);
                        }
                    }
                }
            }
            else {
                // Fade in: progress climbs 5 per call and is capped at 48, which also ends the
                // transition. From 0 that takes ten calls.
                if (MenuScreen.transitionProgress < 48) {
                    if ((MenuScreen.transitionProgress += 5) >= 48) {
                        MenuScreen.transitionProgress = 48;
                        MenuScreen.transitioning = false;
                    }
                }
            }
            // Quadratic ease from 0 to 256. At progress 48 alpha is 256; at 24 it is 256 - 576 / 9
            // = 192; at 0 it is 256 - 2304 / 9 = 0.
            MenuScreen.alpha = 256 - (48 - MenuScreen.transitionProgress) * (48 - MenuScreen.transitionProgress) / 9;
            final int width = MenuScreen.menuBounds[2] - MenuScreen.menuBounds[0];
            final int center = MenuScreen.menuBounds[0] + (width >> 1);
            // Panel width scaled by alpha / 256 around the centre. At alpha 128 a 130-pixel panel
            // clips to 65 pixels.
            final int scaledWidth = width * MenuScreen.alpha >> 8;
            MenuScreen.clipBounds[1] = MenuScreen.menuBounds[1];
            MenuScreen.clipBounds[3] = MenuScreen.menuBounds[3];
            MenuScreen.clipBounds[0] = center - (scaledWidth >> 1);
            MenuScreen.clipBounds[2] = center + (scaledWidth >> 1);
        }
        else if (!MainCanvas.isScrolling()) {
            // Key codes 4 and 5 both activate the current item, and code 6 goes back. Both actions
            // come before movement is handled in the same call.
            if (GameUtils.isPressed(4) || GameUtils.isPressed(5)) {
                activateItem();
            }
            if (GameUtils.isPressed(6)) {
                goBack();
            }
            if (MenuScreen.currentScreen == 4) {
                // Codes 0 and 1 step through the character strip and wrap at both ends, so
                // stepping back from 'A' lands on the finish entry.
                if (GameUtils.isPressed(0)) {
                    --MenuScreen.selection[0];
                    if (MenuScreen.selection[0] < 0) {
                        MenuScreen.selection[0] = MenuScreen.charTable.length - 1;
                    }
                }
                if (GameUtils.isPressed(1)) {
                    ++MenuScreen.selection[0];
                    if (MenuScreen.selection[0] >= MenuScreen.charTable.length) {
                        MenuScreen.selection[0] = 0;
                    }
                }
                MenuScreen.scrollTarget = MenuScreen.charOffsets[MenuScreen.selection[0]] + (MenuScreen.charWidths[MenuScreen.selection[0]] >> 1);
                // Moves halfway toward the target on each call. A target of 40 from 0 goes 20, 30,
                // 35, and so on.
                MenuScreen.scrollPos = MenuScreen.scrollTarget + MenuScreen.scrollPos >> 1;
            }
            else if (MenuScreen.screenConfig[MenuScreen.currentScreen][6] != 0) {
                // List movement clamps at the first and last row and does not wrap.
                if (GameUtils.isPressed(2)) {
                    if (--MenuScreen.selection[1] < 0) {
                        MenuScreen.selection[1] = 0;
                    }
                }
                if (GameUtils.isPressed(3)) {
                    if (++MenuScreen.selection[1] >= MenuScreen.screenConfig[MenuScreen.currentScreen][6]) {
                        MenuScreen.selection[1] = MenuScreen.screenConfig[MenuScreen.currentScreen][6] - 1;
                    }
                }
            }
            else {
                // Free-scrolling content moves 5 pixels per call while a key is held, and may
                // overshoot each end by 2 pixels.
                if (GameUtils.isDown(2)) {
                    MenuScreen.scrollPos -= 5;
                    if (MenuScreen.scrollPos < -2) {
                        MenuScreen.scrollPos = -2;
                    }
                }
                if (GameUtils.isDown(3)) {
                    MenuScreen.scrollPos += 5;
                    if (MenuScreen.scrollPos > MenuScreen.scrollLimit + 2) {
                        MenuScreen.scrollPos = MenuScreen.scrollLimit + 2;
                    }
                }
            }
            // On lists taller than the view, the selected row is kept inside the window, with a
            // 1-pixel margin at the top and 2 at the bottom, then eased toward that position.
            if (MenuScreen.screenConfig[MenuScreen.currentScreen][6] != 0 && !MenuScreen.fitsInView) {
                final int rowTop = MenuScreen.selection[1] * (MenuScreen.lineHeight + 1);
                final int rowBottom = (MenuScreen.selection[1] + 1) * (MenuScreen.lineHeight + 1);
                if (rowTop < MenuScreen.scrollPos + 1) {
                    MenuScreen.scrollTarget = rowTop - 1;
                }
                else if (rowBottom > MenuScreen.scrollPos + MenuScreen.screenConfig[MenuScreen.currentScreen][1] - 2) {
                    MenuScreen.scrollTarget = rowBottom - (MenuScreen.screenConfig[MenuScreen.currentScreen][1] - 2);
                }
                MenuScreen.scrollPos = MenuScreen.scrollTarget + MenuScreen.scrollPos >> 1;
            }
        }
        // Runs on every call, even during fades, so the background view keeps moving.
        Sprite.updateView();
        if (MenuScreen.particles != null) {
            // The timer counts 3, 2, 1, 0 and fires below zero, so a particle spawns on every
            // fourth call, and only when a free slot is found.
            if (--MenuScreen.particleTimer < 0) {
                MenuScreen.particleTimer = 3;
                final Sprite free = GameWorld.findFree(MenuScreen.particles);
                if (free != null) {
                    free.resetAnim();
                    free.posX = MenuScreen.originX + Sprite.viewX;
                    free.posY = MenuScreen.originY + Sprite.viewY;
                    // Low five random bits minus 16 gives a horizontal speed from -16 to 15.
                    free.velX = (Main.random.nextInt() & 0x1F) - 16;
                    free.velY = -50;
                    free.timer = 14;
                    free.phase = Main.random.nextInt();
                    free.phase2 = Main.random.nextInt();
                    free.state = 10;
                    free.frame = 0;
                    free.amplitude = 4;
                }
            }
            for (int j = 0; j < MenuScreen.particles.length; ++j) {
                if (MenuScreen.particles[j] != null) {
                    MenuScreen.particles[j].update();
                }
            }
        }
    }

    /**
     * Sets contentHeight, scroll values and fitsInView for the new screen, then loads its title
     * and row labels.
     */
    private static void buildScreen(final int screen) {
        if (MenuScreen.screenConfig[screen][6] > 0) {
            // Rows are lineHeight + 1 pixels apart, with no gap after the last. With a lineHeight
            // of 14 and 5 rows that is 74 pixels.
            MenuScreen.contentHeight = (MenuScreen.lineHeight + 1) * MenuScreen.screenConfig[screen][6] - 1;
            if (MenuScreen.contentHeight < MenuScreen.screenConfig[screen][1]) {
                // A short list is centred with a negative offset. In a view of 90 with 74 pixels
                // of content, scrollPos becomes -(16) >> 1 = -8.
                MenuScreen.scrollPos = -(MenuScreen.screenConfig[screen][1] - MenuScreen.contentHeight) >> 1;
                MenuScreen.scrollLimit = 0;
                MenuScreen.fitsInView = true;
            }
            else {
                // Long lists scroll so the restored selection is visible. The position snaps
                // straight there, so the list does not slide in.
                MenuScreen.scrollLimit = MenuScreen.contentHeight - MenuScreen.screenConfig[screen][1];
                MenuScreen.fitsInView = false;
                final int rowTop = MenuScreen.selection[1] * (MenuScreen.lineHeight + 1);
                final int rowBottom = (MenuScreen.selection[1] + 1) * (MenuScreen.lineHeight + 1);
                if (rowTop < MenuScreen.scrollPos + 1) {
                    MenuScreen.scrollTarget = rowTop - 1;
                }
                else if (rowBottom > MenuScreen.scrollPos + MenuScreen.screenConfig[screen][1] - 2) {
                    MenuScreen.scrollTarget = rowBottom - (MenuScreen.screenConfig[screen][1] - 2);
                }
                MenuScreen.scrollPos = MenuScreen.scrollTarget;
            }
        }
        MenuScreen.title = Language.lookup(MenuScreen.captionKeys[screen]);
        // Cleared first, so screens outside this switch (3 and 4) keep both null, which is how
        // paintLabels picks their custom painting.
        MenuScreen.itemLabels = null;
        MenuScreen.itemWidths = null;
        switch (screen) {
            case 1: {
                loadItems(MenuScreen.mainMenuKeys);
                break;
            }
            case 2: {
                loadItems(MenuScreen.optionKeys);
                // The first options label follows the value of MainCanvas.options[0] and replaces
                // the generic toggle label.
                if (MainCanvas.options[0] == 0) {
                    MenuScreen.itemLabels[0] = Language.lookup("MenuOptions_SoundsOn");
                    break;
                }
                MenuScreen.itemLabels[0] = Language.lookup("MenuOptions_SoundsOff");
                break;
            }
            case 5: {
                // Instructions are wrapped to the panel width minus 4 pixels. countLines sizes the
                // arrays, and wrapText fills each line with its width.
                final int wrapWidth = MenuScreen.screenConfig[screen][0] - 4;
                final Font font = GameUtils.getFont(0);
                MenuScreen.itemLabels = new String[GameUtils.countLines(Language.lookup("Menu_Instructions"), font, wrapWidth)];
                MenuScreen.itemWidths = new int[MenuScreen.itemLabels.length];
                GameUtils.wrapText(Language.lookup("Menu_Instructions"), MenuScreen.itemLabels, MenuScreen.itemWidths, font, wrapWidth);
                break;
            }
            case 6: {
                loadItems(MenuScreen.languageKeys);
                break;
            }
            case 7: {
                loadItems(MenuScreen.pauseKeys);
                break;
            }
        }
        // Screens without selectable rows start at -2 and scroll freely. A scrollLimit of 0 or
        // less means everything fits.
        if (MenuScreen.screenConfig[screen][6] == 0) {
            switch (screen) {
                case 3: {
                    // The high-score height assumes ten rows spaced lineHeight + 2 apart.
                    MenuScreen.contentHeight = 10 * (MenuScreen.lineHeight + 2) - 2;
                    break;
                }
                case 5: {
                    if (MenuScreen.itemLabels != null) {
                        MenuScreen.contentHeight = MenuScreen.itemLabels.length * (MenuScreen.lineHeight + 1) - 1;
                    }
                    break;
                }
                default: {
                    MenuScreen.contentHeight = 0;
                    break;
                }
            }
            MenuScreen.scrollPos = -2;
            MenuScreen.scrollTarget = -2;
            // For name entry contentHeight is 0, so with a view of 46 scrollLimit becomes -44,
            // fitsInView is true, and no arrows are drawn.
            MenuScreen.scrollLimit = MenuScreen.contentHeight - MenuScreen.screenConfig[screen][1] + 2;
            MenuScreen.fitsInView = (MenuScreen.scrollLimit <= 0);
        }
    }

    /**
     * Replaces itemLabels with localized strings for the given keys; a null key leaves a null
     * slot, which paintLabels skips.
     */
    private static void loadItems(final String[] array) {
        if (MenuScreen.itemLabels != null) {
            for (int i = 0; i < MenuScreen.itemLabels.length; ++i) {
                MenuScreen.itemLabels[i] = null;
            }
        }
        MenuScreen.itemLabels = null;
        MenuScreen.itemLabels = new String[array.length];
        for (int j = 0; j < array.length; ++j) {
            if (array[j] != null) {
                MenuScreen.itemLabels[j] = Language.lookup(array[j]);
            }
        }
    }

    /**
     * Carries out the selected entry for the current screen. Most branches just request another
     * screen.
     */
    private static void activateItem() {
        switch (MenuScreen.currentScreen) {
            case 0: {
                requestScreen(1);
                return;
            }
            case 1: {
                int screen;
                switch (MenuScreen.selection[1]) {
                    case 0: {
                        // Play and Exit both fade to screen 0, set MainCanvas.targetOffset to
                        // barMax, and leave a pendingAction that update carries out after the
                        // fade.
                        MenuScreen.pendingAction = 1;
                        MainCanvas.targetOffset = MainCanvas.barMax;
                        screen = 0;
                        break;
                    }
                    case 1: {
                        screen = 3;
                        break;
                    }
                    case 2: {
                        screen = 2;
                        break;
                    }
                    case 3: {
                        screen = 5;
                        break;
                    }
                    case 4: {
                        MenuScreen.pendingAction = 2;
                        MainCanvas.targetOffset = MainCanvas.barMax;
                        screen = 0;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                requestScreen(screen);
                return;
            }
            case 2: {
                switch (MenuScreen.selection[1]) {
                    case 0: {
                        // Flips the first option between 0 and 1. The sound clip is stopped either
                        // way and restarted only when the new value is 1.
                        MainCanvas.options[0] ^= 1;
                        MainCanvas.stopClip();
                        if (MainCanvas.options[0] == 0) {
                            MenuScreen.itemLabels[0] = Language.lookup("MenuOptions_SoundsOn");
                            return;
                        }
                        MenuScreen.itemLabels[0] = Language.lookup("MenuOptions_SoundsOff");
                        MainCanvas.playClip(0);
                        return;
                    }
                    case 1: {
                        requestScreen(6);
                        return;
                    }
                    case 2: {
                        requestScreen(1);
                        // Options are only written out when they differ from
                        // MainCanvas.savedOptions. The write is wrapped in Storage.beginLoading
                        // and endLoading after a repaint.
                        if (GameUtils.manhattanDistance(MainCanvas.options, MainCanvas.savedOptions) != 0) {
                            MainCanvas.repaintView();
                            Storage.beginLoading(1, true, false);
                            MainCanvas.saveHighscores();
                            Storage.endLoading();
                        }
                        break;
                    }
                }
                return;
            }
            case 3: {
                requestScreen(1);
                return;
            }
            case 4: {
                final char c = MenuScreen.charTable[MenuScreen.selection[0]];
                // The finish entry stores the typed name with the pending score, then shows the
                // high-score table. An empty name is stored as a single space.
                if (c == '\u007f') {
                    String name;
                    if (MenuScreen.nameCursor != 0) {
                        name = MenuScreen.nameBuffer.toString().substring(0, MenuScreen.nameCursor);
                    }
                    else {
                        name = " ";
                    }
                    MainCanvas.addHighscore(name, GameWorld.scoreTarget);
                    requestScreen(3);
                    return;
                }
                if (c == '~') {
                    // Delete steps back and clears that slot. At cursor 0 it just clears slot 0
                    // again.
                    --MenuScreen.nameCursor;
                    if (MenuScreen.nameCursor < 0) {
                        MenuScreen.nameCursor = 0;
                    }
                    MenuScreen.nameBuffer.setCharAt(MenuScreen.nameCursor, '\0');
                    return;
                }
                // With all eight slots full, a new letter overwrites slot 7. The cursor returns to
                // 8, so the name stays eight long.
                if (MenuScreen.nameCursor >= 8) {
                    MenuScreen.nameCursor = 7;
                }
                MenuScreen.nameChars[MenuScreen.nameCursor] = c;
                MenuScreen.nameBuffer.setCharAt(MenuScreen.nameCursor, c);
                ++MenuScreen.nameCursor;
                return;
            }
            case 5: {
                requestScreen(1);
                return;
            }
            case 6: {
                // The selected row becomes the language option. The string tables are reloaded
                // only when it differs from the active language.
                MainCanvas.options[1] = MenuScreen.selection[1];
                if (Language.language != MenuScreen.selection[1]) {
                    Language.clear();
                    Language.load(MainCanvas.options[1]);
                }
                requestScreen(2);
                return;
            }
            case 7: {
                boolean pause;
                switch (MenuScreen.selection[1]) {
                    case 0: {
                        pause = false;
                        break;
                    }
                    case 1: {
                        // Leaving from the pause menu ends the game without counting it as
                        // finished, so enter will not offer name entry. It then fades to screen 0
                        // and unpauses.
                        GameWorld.gameOver = true;
                        MainCanvas.gameFinished = false;
                        MainCanvas.targetOffset = MainCanvas.barMax;
                        requestScreen(0);
                        pause = false;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                MainCanvas.setPaused(pause);
                break;
            }
        }
    }

    /**
     * Back behaviour per screen. On the main menu and in name entry it only moves the selection to
     * Exit or to the finish entry, so a second activate confirms.
     */
    private static void goBack() {
        switch (MenuScreen.currentScreen) {
            case 0: {
                return;
            }
            case 1: {
                MenuScreen.selection[1] = MenuScreen.screenConfig[MenuScreen.currentScreen][6] - 1;
                return;
            }
            case 2: {
                requestScreen(1);
                // Same conditional options write as the Back item on the options screen.
                if (GameUtils.manhattanDistance(MainCanvas.options, MainCanvas.savedOptions) != 0) {
                    MainCanvas.repaintView();
                    Storage.beginLoading(1, true, false);
                    MainCanvas.saveHighscores();
                    Storage.endLoading();
                    return;
                }
                return;
            }
            case 3:
            case 5: {
                requestScreen(1);
                return;
            }
            case 4: {
                MenuScreen.selection[0] = MenuScreen.charTable.length - 1;
                return;
            }
            case 6: {
                requestScreen(2);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Column 5 decides whether the panel is painted under or over the footer and particles. The
     * title image, footer and particles are only painted while MainCanvas.state is 1.
     */
    public static void paint(final Graphics graphics) {
        if (MainCanvas.state == 1) {
            MenuScreen.titleImage.draw(graphics, MainCanvas.screenWidth - MenuScreen.titleImage.getWidth(1) >> 1, 8, 1, false);
        }
        if (MenuScreen.screenConfig[MenuScreen.currentScreen][5] == 0 && MenuScreen.currentScreen != 0) {
            paintPanel(graphics);
        }
        if (MainCanvas.state == 1) {
            if (MenuScreen.footerImage != null) {
                MenuScreen.footerImage.draw(graphics, 0, MainCanvas.screenHeight - MenuScreen.footerImage.getHeight(1), 1, false);
            }
            for (int i = 0; i < MenuScreen.particles.length; ++i) {
                if (MenuScreen.particles[i] != null) {
                    MenuScreen.particles[i].paint(graphics);
                }
            }
        }
        if (MenuScreen.screenConfig[MenuScreen.currentScreen][5] != 0 && MenuScreen.currentScreen != 0) {
            paintPanel(graphics);
        }
    }

    /**
     * Clipping to clipBounds makes the fills and labels appear to open and close with the fade.
     * Every colour is passed through GameUtils.blendColor with alpha. The clip is reset to the
     * full screen at the end.
     */
    private static void paintPanel(final Graphics graphics) {
        graphics.setClip(MenuScreen.clipBounds[0], MenuScreen.clipBounds[1], MenuScreen.clipBounds[2] - MenuScreen.clipBounds[0], MenuScreen.clipBounds[3] - MenuScreen.clipBounds[1]);
        graphics.setColor(GameUtils.blendColor(0xFFFFFF, 0xC90B21, MenuScreen.alpha));
        // Title bar first, then the body below it, then 2-pixel lines at the top, under the title
        // bar and at the bottom.
        graphics.fillRect(MenuScreen.menuBounds[0], MenuScreen.menuBounds[1], MenuScreen.menuBounds[2] - MenuScreen.menuBounds[0], MenuScreen.itemHeight);
        graphics.setColor(GameUtils.blendColor(0xFFFFFF, 0x4D0504, MenuScreen.alpha));
        graphics.fillRect(MenuScreen.menuBounds[0], MenuScreen.menuBounds[1] + MenuScreen.itemHeight, MenuScreen.menuBounds[2] - MenuScreen.menuBounds[0], MenuScreen.menuBounds[3] - MenuScreen.menuBounds[1] - MenuScreen.itemHeight);
        graphics.setColor(GameUtils.blendColor(0xFFFFFF, 0x8E0706, MenuScreen.alpha));
        graphics.fillRect(MenuScreen.clipBounds[0], MenuScreen.clipBounds[1], MenuScreen.clipBounds[2] - MenuScreen.clipBounds[0], 2);
        graphics.setColor(GameUtils.blendColor(0xFFFFFF, 0x8E0706, MenuScreen.alpha));
        graphics.fillRect(MenuScreen.clipBounds[0], MenuScreen.menuBounds[1] + MenuScreen.itemHeight - 2, MenuScreen.clipBounds[2] - MenuScreen.clipBounds[0], 2);
        graphics.fillRect(MenuScreen.clipBounds[0], MenuScreen.menuBounds[3] - 2, MenuScreen.clipBounds[2] - MenuScreen.clipBounds[0], 2);
        paintLabels(graphics);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Draws the high-score table, with names left-aligned and scores right-aligned 5 pixels inside
     * the panel. Rows are lineHeight + 2 apart, and only those overlapping the view are drawn.
     */
    private static void paintRows(final Graphics graphics, final Font font) {
        int top = MenuScreen.menuBounds[1] + MenuScreen.itemHeight;
        int rowY = -MenuScreen.scrollPos;
        for (int i = 0; i < MainCanvas.highscoreNames.length; ++i) {
            if (rowY + MenuScreen.lineHeight >= 0 && rowY < MenuScreen.screenConfig[MenuScreen.currentScreen][1]) {
                final String score = MainCanvas.highscoreScores[i] + "";
                graphics.drawString(MainCanvas.highscoreNames[i], MenuScreen.menuBounds[0] + 5, rowY + top, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(score, MenuScreen.menuBounds[2] - 5 - font.stringWidth(score), rowY + top, Graphics.TOP | Graphics.LEFT);
            }
            rowY += MenuScreen.lineHeight + 2;
        }
    }

    /**
     * Draws the horizontal character strip shifted by scrollPos, which puts the selected
     * character's centre on the panel centre. Below it goes the typed name in quotes.
     */
    private static void paintNameEntry(final Graphics graphics, final Font font, final int normalColor, final int selectedColor) {
        graphics.setColor(normalColor);
        final int centerX = MenuScreen.menuBounds[0] + (MenuScreen.screenConfig[MenuScreen.currentScreen][0] >> 1);
        // Vertically centres a block two lines tall (the strip and the name) inside the content
        // area.
        final int rowY = MenuScreen.menuBounds[1] + MenuScreen.itemHeight + (MenuScreen.screenConfig[MenuScreen.currentScreen][1] - (MenuScreen.lineHeight + 1 << 1) >> 1);
        for (int i = 0; i < MenuScreen.charTable.length; ++i) {
            final int x = centerX + MenuScreen.charOffsets[i] - MenuScreen.scrollPos;
            if (x + MenuScreen.charWidths[i] > MenuScreen.menuBounds[0] && x < MenuScreen.menuBounds[2]) {
                // Switches to the selected colour at the selected entry and back at the next one.
                // The colour only changes on entries that pass the visibility test.
                if (i == MenuScreen.selection[0]) {
                    graphics.setColor(selectedColor);
                }
                if (i - 1 == MenuScreen.selection[0]) {
                    graphics.setColor(normalColor);
                }
                if (MenuScreen.charTable[i] == '\u007f') {
                    graphics.drawString(MenuScreen.endLabel, x, rowY, Graphics.TOP | Graphics.LEFT);
                }
                else if (MenuScreen.charTable[i] == '~') {
                    graphics.drawString(MenuScreen.deleteLabel, x, rowY, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawChar(MenuScreen.charTable[i], x, rowY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        final String name = MenuScreen.nameBuffer.toString().substring(0, MenuScreen.nameCursor);
        final String quotedName = "\" " + name + " \"";
        final int stringWidth = font.stringWidth(quotedName);
        graphics.setColor(selectedColor);
        graphics.drawString(quotedName, centerX - (stringWidth >> 1), rowY + MenuScreen.lineHeight + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints the title, then the rows or the custom content, then the scroll arrows. Each part
     * gets its own clip inside clipBounds.
     */
    private static void paintLabels(final Graphics graphics) {
        final Font font = GameUtils.getFont(0);
        graphics.setFont(font);
        int selectedColor = 0;
        int leavingColor = 0;
        final int blendColor = GameUtils.blendColor(0xFFFFFF, 0xFFFFFF, MenuScreen.alpha);
        // Screens whose column 7 is 2 get one colour for every row and leave the selection colours
        // at 0. Name entry relies on selectedColor, so its column 7 must not be 2.
        if (MenuScreen.screenConfig[MenuScreen.currentScreen][7] != 2) {
            selectedColor = GameUtils.blendColor(0xFFFFFF, 0xF5110F, MenuScreen.alpha);
            leavingColor = GameUtils.blendColor(0xFFFFFF, 0xF58E8D, MenuScreen.alpha);
        }
        else {
            graphics.setColor(blendColor);
        }
        graphics.setClip(MenuScreen.clipBounds[0] + 1, MenuScreen.clipBounds[1], MenuScreen.clipBounds[2] - MenuScreen.clipBounds[0] - 2, MenuScreen.clipBounds[3] - MenuScreen.clipBounds[1]);
        if (MenuScreen.title != null) {
            final int stringWidth = font.stringWidth(MenuScreen.title);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(MenuScreen.title, MenuScreen.menuBounds[0] + (MenuScreen.screenConfig[MenuScreen.currentScreen][0] - stringWidth >> 1), MenuScreen.menuBounds[1] + 5, Graphics.TOP | Graphics.LEFT);
        }
        // The body clip starts below the title bar and stops 4 pixels short of the panel bottom,
        // keeping text off the border lines.
        graphics.setClip(MenuScreen.clipBounds[0] + 1, MenuScreen.clipBounds[1] + MenuScreen.itemHeight + 1, MenuScreen.clipBounds[2] - MenuScreen.clipBounds[0] - 2, MenuScreen.clipBounds[3] - MenuScreen.clipBounds[1] - MenuScreen.itemHeight - 4);
        if (MenuScreen.itemLabels != null) {
            int top = MenuScreen.menuBounds[1] + MenuScreen.itemHeight;
            int rowY = -MenuScreen.scrollPos;
            for (int i = 0; i < MenuScreen.itemLabels.length; ++i) {
                if (rowY + MenuScreen.lineHeight >= 0 && rowY < MenuScreen.screenConfig[MenuScreen.currentScreen][1] && MenuScreen.itemLabels[i] != null) {
                    if (MenuScreen.screenConfig[MenuScreen.currentScreen][7] != 2) {
                        int color;
                        // While fading out, the selected row keeps a paler highlight; while fading
                        // in, every row uses the plain colour.
                        if (MenuScreen.transitioning) {
                            if (MenuScreen.currentScreen != MenuScreen.requestedScreen) {
                                color = ((MenuScreen.selection[1] == i) ? leavingColor : blendColor);
                            }
                            else {
                                color = blendColor;
                            }
                        }
                        else if (MenuScreen.selection[1] == i) {
                            color = selectedColor;
                        }
                        else {
                            color = blendColor;
                        }
                        graphics.setColor(color);
                    }
                    // Centres each row in the panel, using the wrapped widths when buildScreen
                    // stored them.
                    graphics.drawString(MenuScreen.itemLabels[i], MenuScreen.menuBounds[0] + (MenuScreen.screenConfig[MenuScreen.currentScreen][0] - ((MenuScreen.itemWidths != null) ? MenuScreen.itemWidths[i] : font.stringWidth(MenuScreen.itemLabels[i])) >> 1), rowY + top, Graphics.TOP | Graphics.LEFT);
                }
                rowY += MenuScreen.lineHeight + 1;
            }
        }
        else if (MenuScreen.currentScreen == 3) {
            graphics.setColor(0xFFFFFF);
            paintRows(graphics, font);
        }
        else if (MenuScreen.currentScreen == 4) {
            paintNameEntry(graphics, font, blendColor, selectedColor);
        }
        // Arrows appear only for content taller than its view and only when no fade is running.
        // Each arrow shows only if scrolling that way is still possible.
        if (!MenuScreen.fitsInView) {
            if (!MenuScreen.transitioning) {
                boolean canScrollUp = false;
                boolean canScrollDown = false;
                if (MenuScreen.scrollPos > 0) {
                    canScrollUp = true;
                }
                if (MenuScreen.scrollPos < MenuScreen.scrollLimit) {
                    canScrollDown = true;
                }
                if (MenuScreen.scrollArrows != null) {
                    // Clipping is reset so the arrows can overhang the panel's bottom edge.
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    final int arrowWidth = MenuScreen.scrollArrows.getWidth(1);
                    final int arrowHeight = MenuScreen.scrollArrows.getHeight(1);
                    final int downX = MenuScreen.menuBounds[2] - 2 * arrowWidth - 2;
                    final int arrowY = MenuScreen.menuBounds[3] - (arrowHeight >> 1);
                    if (canScrollDown) {
                        // (frameCounter >> 2) & 1 makes the arrows bob by one pixel, changing
                        // every four frames. Frames 0 to 3 give 0 and frames 4 to 7 give 1, with
                        // the two arrows moving in opposite directions.
                        MenuScreen.scrollArrows.draw(graphics, downX, arrowY + (MainCanvas.frameCounter >> 2 & 0x1), 1, false);
                    }
                    final int upX = downX + (arrowWidth - 1);
                    if (canScrollUp) {
                        MenuScreen.scrollArrows.draw(graphics, upX, arrowY - (MainCanvas.frameCounter >> 2 & 0x1), 2, false);
                    }
                }
            }
        }
    }
}
