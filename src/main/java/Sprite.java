/*
 * Holds one actor whose integer state picks its per-frame behaviour in update and its drawing in
 * paint, with state 0 meaning free. Static tables indexed by state give the shared image, looping
 * and frame rate. Positions are fixed point, 4096 units to 256 pixels at scale 256, so screen =
 * pos × scale >> 12. The state-1 sprite sets viewX and viewY as it moves, updateView turns those
 * into pixel offsets, and paint and GameWorld.render subtract them. Behaviour calls back into
 * GameWorld: fireAt when a shot's animation ends, and onEnemyKilled when an effect expires.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
    /**
     * Archive resource number for each state, or -1 where the state has no image; several states
     * share resource 1.
     */
    public static final int[] frameIds = new int[]{-1, 0, 1, 1, 2, 3, 1, 1, 1, 1, -1, -1, -1};
    public static final boolean[] loopable = new boolean[]{false, false, false, true, true, true, true, true, true, false, false, false, false};
    /**
     * A frame index is shifted right by this before drawing, so shift 1 holds each image for two
     * updates.
     */
    public static int[] loopShift = new int[]{0, 1, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
    public static Animation[] frames;
    public static int[] frameHeights;
    public static int[] frameWidths;
    public static int scale;
    public static int worldHeight;
    public static int viewX;
    public static int viewY;
    public static int offsetX;
    public static int offsetY;
    public static int screenW;
    public static int screenH;
    public int state;
    public int decel = 4;
    public int baseY;
    public int amplitude;
    public int phaseStep;
    public int phase;
    public int amplitude2;
    public int phaseStep2;
    public int phase2;
    public int edgeMargin = 512;
    public int posX = 0;
    public int posY = 0;
    public int velX;
    public int velY;
    public int limitVel;
    public int timer;
    public int frame;
    public static boolean triggered;
    private static final int[] palette;

    static {
        frames = new Animation[frameIds.length];
        frameHeights = new int[frameIds.length];
        frameWidths = new int[frameIds.length];
        palette = new int[]{0x989898, 0x909090, 0x888888, 0x787878, 0x707070, 0x686868, 0x606060, 0x585858};
    }

    public static void loadFrames() {
        int i;
        scale = 256;
        // worldHeight comes out as 1048576 / 256 = 4096 units.
        worldHeight = 1048576 / scale;
        // Screen size in world units: a 176-pixel-wide screen gives 4096 × 176 / 256 = 2816.
        screenW = 4096 * MainCanvas.screenWidth / scale;
        screenH = 4096 * MainCanvas.screenHeight / scale;
        for (i = 0; i < frameIds.length; ++i) {
            if (frameIds[i] != -1) {
                frames[i] = (Animation)GameWorld.archive.getResource(new StringBuffer().append("I").append(frameIds[i]).toString());
                // Frame sizes are kept in world units, 16 per pixel at scale 256.
                frameWidths[i] = 4096 * frames[i].getWidth(1) / scale;
                frameHeights[i] = 4096 * frames[i].getHeight(1) / scale;
                continue;
            }
            frames[i] = null;
            frameWidths[i] = 0;
            frameHeights[i] = 0;
        }
    }

    public final void resetAnim() {
        this.frame = 0;
        this.state = 0;
    }

    public final void update() {
        if (this.state != 0) {
            // Looping states wrap frame when frame >> shift reaches frameCount: 4 images with
            // shift 1 give frames 0..7.
            if (loopable[this.state]) {
                ++this.frame;
                if (this.frame >> loopShift[this.state] >= frames[this.state].frameCount) {
                    this.frame = 0;
                }
            }
            int oldX = this.posX;
            int oldY = this.posY;
            switch (this.state) {
                case 1:
                    this.posX += this.velX;
                    this.posY += this.velY;
                    // Drag by scrollSpeed/256, with speeds under 16 snapped to zero. At 128, a
                    // velocity of 64 decays to 32, 16, then 0.
                    this.velX = this.velX * GameWorld.scrollSpeed >> 8;
                    this.velY = this.velY * GameWorld.scrollSpeed >> 8;
                    if (Math.abs(this.velX) < 16) {
                        this.velX = 0;
                    }
                    if (Math.abs(this.velY) < 16) {
                        this.velY = 0;
                    }
                    if (this.posX < 0) {
                        this.posX = 0;
                        this.velX = 0;
                    } else if (this.posX > 4096) {
                        this.posX = 4096;
                        this.velX = 0;
                    }
                    if (this.posY < 0) {
                        this.posY = 0;
                        this.velY = 0;
                    } else if (this.posY > worldHeight) {
                        this.posY = worldHeight;
                        this.velY = 0;
                    }
                    // Maps the crosshair's 0..4096 range onto the camera range 0..4096 - screenW:
                    // with screenW 2816, posX 2048 gives viewX 640.
                    int rangeW = 4096 - screenW;
                    int rangeH = 4096 - screenH;
                    viewX = this.posX * rangeW >> 12;
                    viewY = this.posY * rangeH / worldHeight;
                    // State 1 does not loop, so its frame advances only while a shot is armed. The
                    // shot reaches fireAt when the animation completes.
                    if (triggered && ++this.frame >= frames[this.state].frameCount) {
                        this.frame = 0;
                        triggered = false;
                        GameWorld.fireAt(this);
                    }
                    return;
                case 2:
                    --this.timer;
                    if (this.timer < 0) {
                        GameWorld.onEnemyKilled(this);
                        resetAnim();
                    } else {
                        this.posX += this.velX;
                        this.posY += this.velY;
                    }
                    return;
                case 3:
                    // timer stops at 0, and GameWorld adds what is left to the kill score.
                    if (this.timer > 0) {
                        --this.timer;
                    }
                    this.posX += this.velX;
                    phase += phaseStep;
                    phase2 += phaseStep2;
                    // vertical bobbing from two overlaid sine waves
                    int y1 = GameUtils.sinTable[phase >> 8 & 127];
                    int y2 = GameUtils.sinTable[phase2 >> 8 & 127];
                    posY = baseY + (y1 * amplitude >> 8) + (y2 * amplitude2 >> 8);
                    // velY holds this frame's vertical change, so debris spawned from this enemy
                    // keeps its motion.
                    velY = posY - oldY;
                    // Crossing into either edge band flips limitVel. velX then eases by decel per
                    // frame, so a turn at speed 40 takes 80 / 4 = 20 frames.
                    if (posX < edgeMargin && oldX >= edgeMargin) {
                        limitVel = -limitVel;
                    }
                    if (posX > 4096 - edgeMargin && oldX <= 4096 - edgeMargin) {
                        limitVel = -limitVel;
                    }
                    if (velX > limitVel) {
                        velX -= decel;
                        if (velX < limitVel) {
                            velX = limitVel;
                        }
                    } else if (velX < limitVel) {
                        velX += decel;
                        if (velX > limitVel) {
                            velX = limitVel;
                        }
                    }
                    return;
                case 4:
                    return;
                case 5:
                    posX += velX;
                    posY += velY;
                    // Drag of 240/256 and 8 of gravity per frame; the sprite is freed when timer
                    // runs out.
                    velX = velX * 240 >> 8;
                    velY = velY * 240 >> 8;
                    velY += 8;
                    --timer;
                    if (timer < 0) {
                        GameWorld.onEnemyKilled(this);
                        resetAnim();
                    }
                    return;
                case 6:
                    if (frame == 0) {
                        GameWorld.onEnemyKilled(this);
                        resetAnim();
                    }
                    return;
                case 7:
                    posX += velX;
                    posY += velY;
                    velX = velX * 248 >> 8;
                    velY = velY * 248 >> 8;
                    velY += 16;
                    // Freed once the top of its frame passes the bottom of the world, so it is
                    // fully out of sight.
                    if (posY > worldHeight + (frameHeights[state] >> 1)) {
                        GameWorld.onEnemyKilled(this);
                        resetAnim();
                    }
                    return;
                case 8:
                    return;
                case 9:
                // States 9 and 10 are freed on their first update.
                case 10:
                    resetAnim();
                    return;
            }
        }
    }

    /**
     * Fills bounds with left, top, right and bottom in world units, a box the size of the state's
     * frame centred on the position. bounds needs at least four entries.
     */
    public final void getBounds(int[] bounds) {
        bounds[0] = posX - (frameWidths[state] >> 1);
        bounds[1] = posY - (frameHeights[state] >> 1);
        bounds[2] = bounds[0] + frameWidths[state];
        bounds[3] = bounds[1] + frameHeights[state];
    }

    public final void paint(Graphics g) {
        if (this.state != 0) {
            int off = 0;
            int w = 0;
            int h = 0;
            int anim = loopable[this.state] ? this.frame >> loopShift[this.state] : this.frame;
            if (this.state == 2) {
                // State 2 is raised by off: timer maps into the first half of sinTable, capped at
                // that half's last entry, and the value is multiplied by 4.
                int sinIdx = (GameUtils.sinTable.length >> 1) * timer / 22;
                if (sinIdx >= (GameUtils.sinTable.length >> 1)) {
                    sinIdx = (GameUtils.sinTable.length >> 1) - 1;
                }
                off = GameUtils.sinTable[sinIdx] * 4;
            }
            // State 4 is drawn in screen space, centred and resting on the bottom edge, shifted by
            // half the camera offset. Image 2 is drawn over it only while no shot is armed.
            if (this.state == 4) {
                w = Sprite.frames[this.state].getWidth(1) - (offsetX >> 1);
                h = Sprite.frames[this.state].getHeight(1) - (offsetY >> 1);
                Sprite.frames[this.state].draw(g, MainCanvas.screenWidth - w >> 1, MainCanvas.screenHeight - h, 1, false);
                if (!triggered) {
                    Sprite.frames[this.state].draw(g, MainCanvas.screenWidth - w >> 1, MainCanvas.screenHeight - h, 2, false);
                }
                return;
            }
            if (this.state == 10) {
                w = 16;
                h = 16;
            } else {
                w = frameWidths[this.state] >> 1;
                h = frameHeights[this.state] >> 1;
            }
            if (frame >= 0) {
                // State 10 draws four squares whose spots follow phase and phase2. When phase is
                // odd, each square grows by a pixel per draw, up to amplitude + 1.
                if (this.state == 10) {
                    int tx = phase;
                    int ty = phase2;
                    for (int i = 0; i < 4; ++i) {
                        int px = posX - w + (GameUtils.sinTable[timer + tx & 127] >> 2);
                        int py = posY - off - h + (GameUtils.sinTable[timer + ty & 127] >> 2);
                        px = px * scale >> 12;
                        py = py * scale >> 12;
                        int colIdx = i * phase & 7;
                        g.setColor(palette[colIdx]);
                        if ((phase & 1) != 0) {
                            ++frame;
                        }
                        if (frame > amplitude + 1) {
                            frame = amplitude + 1;
                        }
                        g.fillRect(px - offsetX, py - offsetY, frame, frame);
                        tx += phase;
                        ty += phase2;
                    }
                    return;
                }
                // World to screen, e.g. posX 2048 with half width 160 gives 1888 × 256 >> 12 =
                // 118, before the camera offset is subtracted.
                int sx = (posX - w) * scale >> 12;
                int sy = (posY - off - h) * scale >> 12;
                Sprite.frames[this.state].draw(g, sx - offsetX, sy - offsetY, anim + 1, false);
            }
        }
    }

    /**
     * Converts the camera from world units to pixels, e.g. viewX 640 gives offsetX 40. It must run
     * after the state-1 sprite updates.
     */
    public static void updateView() {
        offsetX = viewX * scale >> 12;
        offsetY = viewY * scale >> 12;
    }
}
