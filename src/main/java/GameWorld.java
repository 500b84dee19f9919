/*
 * Runs the game's world: two fixed pools of Sprite slots (effects and enemies), reused by setting
 * their state, plus level, wave, ammo, score and message state kept in static fields. loadAssets
 * must run first, then reset fills the pools. Each frame, update (or updateAll) moves the sprites,
 * spawns enemies in timed waves and advances levels, and render draws background, sprites,
 * foreground and HUD from the same fields. Sprites call back into fireAt and onEnemyKilled, which
 * free enemy slots, spawn debris and raise scoreTarget; the shown score then counts up toward it.
 * When ammo runs out the game over message is shown and control returns to MainCanvas state 1.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameWorld {
    public static boolean gameOver;
    public static Storage archive;
    /**
     * Pool of 40 effect slots, where a slot in state 0 is free for findFree. In a normal game the
     * last two slots hold the crosshair and the gun.
     */
    public static Sprite[] effects = new Sprite[40];
    /**
     * Pool of 8 enemy slots. Only state 3 counts as a live enemy, so at most eight can be out at
     * once and any further spawn is dropped.
     */
    public static Sprite[] enemies = new Sprite[8];
    public static Sprite gun;
    public static Sprite crosshair;
    /**
     * While spawning is set, spawnTimer counts frames to the next enemy and spawnCount holds how
     * many are still to come.
     */
    private static boolean spawning;
    private static int spawnCount;
    private static int spawnTimer;
    private static Animation groundArt;
    private static Animation digits;
    private static Animation lifeIcon;
    /**
     * score steps toward scoreTarget each frame so points visibly count up. displayScore holds
     * score packed by GameUtils.packDigits for drawDigits.
     */
    public static int scoreTarget;
    public static int score;
    public static int displayScore;
    /**
     * A non-null message is drawn centred and removed once frameStart is more than 3000 past
     * messageTime. While it stands, enemies are frozen.
     */
    public static String message;
    public static long messageTime;
    public static int level;
    public static int enemySpeed;
    public static int spawnLimit;
    public static int scrollSpeed;
    /**
     * Waves left in the current level. It counts down each time the screen is empty, and below
     * zero the game moves to the next level.
     */
    private static int waveCounter;
    private static int ammo;
    private static int displayAmmo;
    private static int spread;
    private static long countdown;
    private static Animation background;
    /**
     * scene is the background shown and targetScene the one wanted. transition runs 0..256 during
     * the wipe between them.
     */
    private static int scene;
    private static int targetScene;
    private static int transition;

    /**
     * reset must refill both pools before update or fireAt run, because both read slot fields
     * directly.
     */
    public static void clearActors() {
        int i = 0;
        while (i < effects.length) {
            GameWorld.effects[i] = null;
            ++i;
        }
        i = 0;
        while (i < enemies.length) {
            enemies[i] = null;
            ++i;
        }
    }

    public static void loadAssets() {
        // Sprite.loadFrames reads GameWorld.archive, so the archive must be assigned before it is
        // called.
        DataInputStream pakStream = Storage.openStream("game.pak");
        GameWorld.archive = new Storage(pakStream);
        Storage.close(pakStream);
        MainCanvas.loadClips(archive);
        Sprite.loadFrames();
        GameWorld.digits = (Animation)GameWorld.archive.getResource("G0");
        GameWorld.lifeIcon = (Animation)GameWorld.archive.getResource("G1");
        GameWorld.background = (Animation)GameWorld.archive.getResource("B0");
        GameWorld.groundArt = (Animation)GameWorld.archive.getResource("B1");
    }

    /**
     * Fills both pools with fresh free sprites. With demo set it only starts a four-enemy wave at
     * base speed; otherwise a full game starts at level 0 with the crosshair and gun placed and
     * the score zeroed.
     */
    public static void reset(boolean demo) {
        GameWorld.gameOver = false;
        for (int i = 0; i < effects.length; ++i) {
            effects[i] = new Sprite();
        }
        for (int e = 0; e < enemies.length; ++e) {
            enemies[e] = new Sprite();
        }
        if (!demo) {
            // The crosshair takes the last slot and starts at 2048,2048, the middle of the
            // 4096-unit world. The gun takes the slot before it, at the bottom edge.
            int crosshairIndex = GameWorld.effects.length - 1;
            GameWorld.effects[crosshairIndex].state = 1;
            GameWorld.effects[crosshairIndex].posX = 2048;
            GameWorld.effects[crosshairIndex].posY = 2048;
            GameWorld.crosshair = GameWorld.effects[crosshairIndex];
            int gunIndex = GameWorld.effects.length - 2;
            GameWorld.effects[gunIndex].state = 4;
            GameWorld.effects[gunIndex].posX = 2048;
            GameWorld.effects[gunIndex].posY = Sprite.worldHeight;
            GameWorld.gun = GameWorld.effects[gunIndex];
            GameWorld.level = 0;
            // setupLevel adds its refill on top, so the first level starts with 10 + 10 = 20
            // rounds.
            GameWorld.ammo = 10;
            setupLevel();
            // scene already equals targetScene here, so the first level starts without a wipe.
            GameWorld.transition = 0;
            GameWorld.scene = GameWorld.level;
            GameWorld.targetScene = GameWorld.level;
            // Updating the crosshair once sets viewX and viewY from its position, and updateView
            // turns those into pixel offsets, so the first frame is drawn from the right camera
            // spot.
            GameWorld.crosshair.update();
            Sprite.updateView();
            GameWorld.scoreTarget = 0;
            GameWorld.score = 0;
            GameWorld.displayScore = 0;
            MainCanvas.gameFinished = false;
        } else {
            GameWorld.spawning = true;
            GameWorld.spawnCount = 4;
            GameWorld.enemySpeed = 32;
        }
    }

    /**
     * Per-level tuning, e.g. level 5: spawnLimit 2 + 2 = 4, enemySpeed 32 + 20 = 52, scrollSpeed
     * 128 + 40 = 168, refill 10 + 25 = 35 capped to 28, spread 5 × 16 = 80. The caps are reached
     * at level 8 for spawnLimit, 12 for scrollSpeed, 4 for refill and 16 for spread, and ammo
     * never exceeds 32 after a refill.
     */
    private static void setupLevel() {
        GameWorld.messageTime = MainCanvas.frameStart;
        // The shown level is one-based, so level 0 reads as Level 1.
        GameWorld.message = new StringBuffer().append(Language.lookup("Game_Level")).append(" ").append(GameWorld.level + 1).toString();
        GameWorld.spawnLimit = 2 + (GameWorld.level >> 1);
        if (GameWorld.spawnLimit > 6) {
            GameWorld.spawnLimit = 6;
        }
        GameWorld.enemySpeed = 32 + (GameWorld.level << 2);
        GameWorld.scrollSpeed = 128 + (GameWorld.level << 3);
        if (GameWorld.scrollSpeed > 224) {
            GameWorld.scrollSpeed = 224;
        }
        // Starting from 4, update starts a wave as the counter reaches 3, 2, 1 and 0, and moves up
        // a level when it drops to -1. Each level therefore has four waves.
        GameWorld.waveCounter = 4;
        int refill = 10 + 5 * GameWorld.level;
        if (refill > 28) {
            refill = 28;
        }
        GameWorld.ammo += refill;
        if (GameWorld.ammo > 32) {
            GameWorld.ammo = 32;
        }
        GameWorld.spread = GameWorld.level << 4;
        if (GameWorld.spread > 256) {
            GameWorld.spread = 256;
        }
        // Changing targetScene starts the background wipe in update, and spawning in update waits
        // until the wipe ends.
        GameWorld.targetScene = GameWorld.level;
        GameWorld.countdown = 11L;
    }

    /**
     * Moves every sprite and feeds the current wave. It reads no input, does no scoring, never
     * checks for game over, never starts new waves, and lacks the scene gate that update puts on
     * spawning.
     */
    public static void updateAll() {
        int i;
        int sx;
        int y;
        int x;
        for (i = 0; i < effects.length; ++i) {
            if (effects[i] == null) continue;
            effects[i].update();
        }
        for (i = 0; i < enemies.length; ++i) {
            if (enemies[i] == null) continue;
            enemies[i].update();
        }
        if (GameWorld.spawning) {
            --GameWorld.spawnTimer;
            if (GameWorld.spawnTimer < 0) {
                // spawnCount N yields N enemies: the count is decremented before each spawn, and
                // spawning stops once it drops below zero.
                --GameWorld.spawnCount;
                if (GameWorld.spawnCount < 0) {
                    GameWorld.spawning = false;
                } else {
                    // y lands in 1536..1791, and the next spawn comes 30..45 frames later. x
                    // becomes -512 or 4096 + 512 = 4608, one eighth of the world width outside it.
                    y = 1536 + (Main.random.nextInt() & 255);
                    x = 4096;
                    sx = Main.random.nextInt() & 1;
                    GameWorld.spawnTimer = 30 + (Main.random.nextInt() & 15);
                    // enter from just off the left or right edge
                    if (sx != 0) {
                        x = -(x >> 3);
                    } else {
                        x += x >> 3;
                    }
                    spawn(3, null, x, y);
                }
            }
        }
        Sprite.updateView();
    }

    /**
     * With updateGame false, only the camera, the score count-up, the wipe and the exit after game
     * over advance; nothing moves or spawns.
     */
    public static void update(boolean updateGame) {
        int i;
        int y;
        int x;
        int sx;
        int enemyCount = 0;
        int ac = 0;
        if (updateGame) {
            long deltaTime = 1L;
            if (GameWorld.countdown > 0L) {
                GameWorld.countdown -= deltaTime;
            }
            GameWorld.gun.update();
            for (i = 0; i < effects.length; ++i) {
                // ac counts state-2 effects still alive, because the game only ends once none
                // remains and ammo is zero.
                if (GameWorld.effects[i].state == 2) {
                    ++ac;
                }
                if (effects[i] == null) continue;
                // Only a state-1 sprite, the crosshair, takes input. Each held direction key adds
                // 64 to its velocity per frame, which Sprite.update then damps, and key 4 arms a
                // shot that fires when the crosshair's trigger animation completes.
                if (!GameWorld.gameOver && GameWorld.effects[i].state == 1) {
                    if (GameUtils.isDown(1)) {
                        GameWorld.effects[i].velX += 64;
                    }
                    if (GameUtils.isDown(0)) {
                        GameWorld.effects[i].velX -= 64;
                    }
                    if (GameUtils.isDown(3)) {
                        GameWorld.effects[i].velY += 64;
                    }
                    if (GameUtils.isDown(2)) {
                        GameWorld.effects[i].velY -= 64;
                    }
                    if (GameUtils.isPressed(4)) {
                        Sprite.triggered = true;
                    }
                    if (GameUtils.isPressed(6)) {
                        MainCanvas.setPaused(true);
                    }
                }
                GameWorld.effects[i].update();
            }
            if (ac == 0 && GameWorld.ammo == 0 && !GameWorld.gameOver) {
                GameWorld.gameOver = true;
                MainCanvas.gameFinished = true;
                GameWorld.message = Language.lookup("Game_GameOver");
                // messageTime is stored so the game over text is cleared by the same 3000 rule as
                // other messages; the exit below waits for that.
                GameWorld.messageTime = MainCanvas.frameStart;
            }
            if (GameWorld.message != null && MainCanvas.frameStart - GameWorld.messageTime > 3000L) {
                GameWorld.message = null;
            }
            // Enemies stand still and go uncounted while a message is up, except after the game
            // has finished.
            if (GameWorld.message == null || MainCanvas.gameFinished) {
                for (i = 0; i < enemies.length; ++i) {
                    if (enemies[i] == null) continue;
                    if (enemies[i].state == 3) {
                        ++enemyCount;
                    }
                    enemies[i].update();
                }
            }
            // Runs only when no live enemy was counted, no wave is pending and the game is still
            // on. It either starts the next wave of spawnLimit enemies, first due after 35 frames,
            // or goes up a level once the waves are spent.
            if (enemyCount == 0 && !GameWorld.spawning && !GameWorld.gameOver) {
                --GameWorld.waveCounter;
                if (GameWorld.waveCounter < 0) {
                    ++GameWorld.level;
                    setupLevel();
                } else {
                    GameWorld.spawning = true;
                    GameWorld.spawnTimer = 35;
                    GameWorld.spawnCount = GameWorld.spawnLimit;
                }
            }
            // Spawning is held while a wipe is running or about to start.
            if (GameWorld.scene == GameWorld.targetScene && GameWorld.transition == 0 && GameWorld.spawning) {
                --GameWorld.spawnTimer;
                if (GameWorld.spawnTimer < 0) {
                    --GameWorld.spawnCount;
                    if (GameWorld.spawnCount < 0) {
                        GameWorld.spawning = false;
                    } else {
                        y = 1536 + (Main.random.nextInt() & 255);
                        x = 4096;
                        sx = Main.random.nextInt() & 1;
                        GameWorld.spawnTimer = 30 + (Main.random.nextInt() & 15);
                        if (sx != 0) {
                            x = -(x >> 3);
                        } else {
                            x += x >> 3;
                        }
                        spawn(3, null, x, y);
                    }
                }
            }
        }
        Sprite.updateView();
        // Steps by 100, 10 or 1 depending on the gap left: a gap of 250 shrinks to 150 and 50,
        // then by tens to 10, then by ones to 0, ending exactly on scoreTarget.
        if (GameWorld.score != GameWorld.scoreTarget) {
            GameWorld.score += GameWorld.scoreTarget - GameWorld.score > 100 ? 100 : (GameWorld.scoreTarget - GameWorld.score > 10 ? 10 : 1);
        }
        GameWorld.displayScore = (int)GameUtils.packDigits(GameWorld.score);
        GameWorld.displayAmmo = (int)GameUtils.packDigits(GameWorld.ammo);
        // Wipe: transition climbs 16 per frame, and on passing 256 it is held at 256 while scene
        // switches. It then falls 16 per frame back to 0, and render uses it to hide and reveal
        // the background from the top.
        if (GameWorld.scene != GameWorld.targetScene || GameWorld.transition != 0) {
            if (GameWorld.scene != GameWorld.targetScene) {
                GameWorld.transition += 16;
                if (GameWorld.transition > 256) {
                    GameWorld.transition = 256;
                    GameWorld.scene = GameWorld.targetScene;
                }
            } else {
                GameWorld.transition -= 16;
                if (GameWorld.transition < 0) {
                    GameWorld.transition = 0;
                }
            }
        }
        // After game over, this waits until MainCanvas stops scrolling. A finished game then waits
        // for the message to clear, sets targetOffset to barMax and returns; once that scroll has
        // ended, setState(1) is called.
        if (GameWorld.gameOver && !MainCanvas.isScrolling()) {
            if (MainCanvas.gameFinished) {
                if (GameWorld.message != null) {
                    return;
                }
                if (MainCanvas.targetOffset != MainCanvas.barMax) {
                    MainCanvas.targetOffset = MainCanvas.barMax;
                    return;
                }
            }
            MainCanvas.setState(1);
        }
    }

    /**
     * Returns the first non-null slot in state 0, or null when all are busy, in which case callers
     * drop the spawn without notice.
     */
    public static Sprite findFree(Sprite[] sprs) {
        for (int i = 0; i < sprs.length; ++i) {
            if (sprs[i] == null || sprs[i].state != 0) continue;
            return sprs[i];
        }
        return null;
    }

    private static void spawn(int type, Sprite owner, int x, int y) {
        GameWorld.spawnAt(type, owner, x, y, 0);
    }

    /**
     * When owner is given, it replaces x and y with its own position and lends its velocity as a
     * base, so debris carries the killed enemy's motion.
     */
    private static void spawnAt(int type, Sprite owner, int x, int y, int extra) {
        int baseVelY;
        int baseVelX = baseVelY = 0;
        if (owner != null) {
            baseVelX = owner.velX;
            baseVelY = owner.velY;
            x = owner.posX;
            y = owner.posY;
        }
        switch (type) {
            case 3: {
                Sprite e = GameWorld.findFree(enemies);
                if (e != null) {
                    e.baseY = y;
                    // spread scales the first bob wave. At level 0 spread is 0, so only amplitude2
                    // moves the enemy; at level 5, 384..639 × 80 >> 8 gives 120..199.
                    e.amplitude = (384 + (Main.random.nextInt() & 255)) * spread >> 8;
                    e.phaseStep = 384 + (Main.random.nextInt() & 255);
                    e.amplitude2 = 384 + (Main.random.nextInt() & 255);
                    e.phaseStep2 = 384 + (Main.random.nextInt() & 255);
                    e.posX = x;
                    e.posY = y;
                    // Enemies head toward the middle, so one entering on the left moves right.
                    // limitVel keeps the cruise speed that Sprite.update eases velX back to after
                    // a turn.
                    if (x < 2048) {
                        e.velX = GameWorld.enemySpeed + (Main.random.nextInt() & 15);
                    } else {
                        e.velX = -(GameWorld.enemySpeed + (Main.random.nextInt() & 15));
                    }
                    e.limitVel = e.velX;
                    e.velY = 52;
                    e.timer = 80 >> 1;
                    e.state = type;
                    // timer ends at 150 and counts down while the enemy lives. onEnemyKilled adds
                    // what remains, so an instant hit scores 273 and one after 150 frames scores
                    // 123.
                    e.timer = 150;
                }
                return;
            }
            case 5: {
                for (int n = 0; n < 4; ++n) {
                    int dy;
                    Sprite p = GameWorld.findFree(effects);
                    if (p == null) continue;
                    // Four particles burst from the kill point with dx -64..63 and dy -64..-191,
                    // so they start moving up, and each lives 40..55 frames.
                    int dx = (Main.random.nextInt() & 127) - 64;
                    dy = -64 - (Main.random.nextInt() & 127);
                    p.resetAnim();
                    p.posX = x;
                    p.posY = y;
                    p.velX = baseVelX + dx;
                    p.velY = baseVelY + dy;
                    p.timer = 40 + (Main.random.nextInt() & 15);
                    p.state = type;
                }
                return;
            }
            case 7: {
                Sprite p = GameWorld.findFree(effects);
                if (p == null) return;
                p.posX = x;
                p.posY = y;
                p.velX = baseVelX;
                // A single piece is thrown up with 128 extra; Sprite.update frees it once it falls
                // below the world's bottom edge.
                p.velY = baseVelY - 128;
                p.timer = 30;
                p.state = 7;
                p.frame = 0;
                return;
            }
            case 10: {
                Sprite p = GameWorld.findFree(effects);
                if (p == null) return;
                p.posX = x;
                p.posY = y;
                p.velX = baseVelX + ((Main.random.nextInt() & 31) - 16);
                p.velY = baseVelY;
                p.timer = 7 << 1;
                p.phase = Main.random.nextInt();
                p.phase2 = Main.random.nextInt();
                p.state = type;
                p.frame = 0;
                // extra sets the size cap used by Sprite.paint, e.g. extra 22 gives (22 << 2) / 22
                // = 4.
                p.amplitude = (extra << 2) / 22;
                return;
            }
        }
        // Any other type gets a plain sprite at rest relative to owner.
        Sprite p = GameWorld.findFree(effects);
        if (p == null) return;
        p.posX = x;
        p.posY = y;
        p.velX = baseVelX;
        p.velY = baseVelY;
        p.timer = 0;
        p.state = type;
        p.frame = 0;
    }

    /**
     * Only a state-3 enemy scores and leaves debris. Sprite.update also calls this for other
     * states when they expire, which does nothing. It must run before resetAnim, which clears
     * state and would stop the match.
     */
    public static void onEnemyKilled(Sprite e) {
        switch (e.state) {
            case 3: {
                GameWorld.spawn(5, e, 0, 0);
                GameWorld.spawn(7, e, 0, 0);
                GameWorld.scoreTarget += 123 + e.timer;
            }
        }
    }

    public static void fireAt(Sprite attacker) {
        // Each shot costs one round whether or not it hits, and a single shot removes every live
        // enemy whose bounds overlap the attacker's.
        if (GameWorld.ammo > 0) {
            MainCanvas.playClip(1);
            --GameWorld.ammo;
            for (int i = 0; i < enemies.length; ++i) {
                if (enemies[i].state != 3 || !GameUtils.boundsOverlap(enemies[i], attacker)) continue;
                GameWorld.onEnemyKilled(enemies[i]);
                enemies[i].resetAnim();
            }
        }
    }

    /**
     * Draws in layers: white fill, background, enemies, effects, then the ground in front. In
     * state 2 it also draws the message and the HUD.
     */
    public static void render(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // Animation frames are 1-based and scene cycles through them: with 3 frames, scene 4 shows
        // frame 2.
        int fBg = GameWorld.scene % GameWorld.background.frameCount + 1;
        if (MainCanvas.state == 2) {
            // The clip starts at cy = screenHeight × transition / 256, so the background is hidden
            // from the top as the wipe rises. At transition 128 only the lower half shows.
            int cy = MainCanvas.screenHeight * GameWorld.transition >> 8;
            g.setClip(0, cy, MainCanvas.screenWidth, MainCanvas.screenHeight - cy);
            // The 4096-unit world is 256 pixels wide at scale 256, so this centres the background
            // across the world and puts its bottom on the world's bottom edge.
            GameWorld.background.draw(g, (256 - GameWorld.background.getWidth(fBg) >> 1) - Sprite.offsetX, 256 - GameWorld.background.getHeight(fBg) - Sprite.offsetY, fBg, false);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i] == null) continue;
            enemies[i].paint(g);
        }
        for (int i = 0; i < effects.length; ++i) {
            if (effects[i] == null) continue;
            effects[i].paint(g);
        }
        // Frame 1 is aligned to the world's right edge using frame 2's width, and frame 2 to its
        // left edge. Both scroll vertically at half the camera offset.
        int x1 = 256 - GameWorld.groundArt.getWidth(2) - Sprite.offsetX;
        int x2 = -Sprite.offsetX;
        GameWorld.groundArt.draw(g, x1, -(Sprite.offsetY >> 1), 1, false);
        GameWorld.groundArt.draw(g, x2, -(Sprite.offsetY >> 1), 2, false);
        if (MainCanvas.state == 2) {
            if (GameWorld.message != null) {
                Font nf = GameUtils.getFont(3);
                g.setFont(nf);
                int width = nf.stringWidth(GameWorld.message);
                int x = MainCanvas.screenWidth - width >> 1;
                int y = MainCanvas.screenHeight >> 2;
                // outline drawn around the message text
                g.setColor(0xFFFFFF);
                g.drawString(GameWorld.message, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(GameWorld.message, x, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(GameWorld.message, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(GameWorld.message, x - 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(GameWorld.message, x, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(GameWorld.message, x + 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(GameWorld.message, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(GameWorld.message, x, y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(GameWorld.message, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xF560E4);
                g.drawString(GameWorld.message, x, y, Graphics.TOP | Graphics.LEFT);
            }
            // The score is five digits, right-aligned at the top; ammo is two digits placed after
            // the life icon.
            GameUtils.drawDigits(g, MainCanvas.screenWidth - (2 + GameWorld.digits.getWidth(1) * 5), 2, 0, 5, GameWorld.digits, false, GameWorld.displayScore);
            GameWorld.lifeIcon.draw(g, 2, 2, 1, false);
            int x = 2 + (GameWorld.lifeIcon.getWidth(1) + 2);
            // ammo blinks once it runs low
            if (GameWorld.ammo > 10 || (MainCanvas.frameStart & 256L) != 0L) {
                GameUtils.drawDigits(g, x, 2, 0, 2, GameWorld.digits, false, GameWorld.displayAmmo);
            }
        }
    }
}
