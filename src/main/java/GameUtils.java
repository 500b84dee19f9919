/*
 * Static helpers shared by the game: a per-frame keyboard snapshot, font selection, decimal digit
 * packing and drawing from an image strip, color blending, rectangle overlap, text wrapping and
 * stream reading. Canvas key callbacks write heldKeys and pressedQueue. updateKeys, called once
 * per frame, folds them into keyState and keeps the previous frame in prevKeyState, so isDown and
 * isPressed give one answer for a whole frame. countLines and wrapText apply the same wrapping
 * rule, so countLines can size the arrays that wrapText fills.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameUtils {

    // Key mapping: each entry maps a logical key index to physical key code(s).
    // Positive values are the numeric keypad, negative values are device-specific
    // codes for the arrows, fire and soft keys.
    private static final int[][] keyGroups;

    /**
     * Set on each key press for the matching logical key and cleared by updateKeys, so a press and
     * a release that both land between two frames still show as down for one frame.
     */
    public static boolean[] pressedQueue;
    /**
     * True while a mapped physical key is held; written by onKeyPressed and onKeyReleased between
     * frames.
     */
    public static boolean[] heldKeys;
    /**
     * This frame's snapshot of each logical key, built by updateKeys.
     */
    private static boolean[] keyState;
    /**
     * The previous frame's snapshot; isPressed compares against it to find the frame a key went
     * down.
     */
    private static boolean[] prevKeyState;

    // Sine over a full turn in 128 steps, scaled to 256.
    public static final short[] sinTable = {
        0, 12, 25, 37, 50, 62, 74, 86,
        98, 109, 121, 132, 142, 153, 163, 172,
        181, 190, 198, 206, 213, 220, 226, 232,
        237, 241, 245, 249, 252, 254, 255, 256,
        256, 256, 255, 254, 252, 249, 245, 241,
        237, 232, 226, 220, 213, 206, 198, 190,
        181, 172, 163, 153, 142, 132, 121, 109,
        98, 86, 74, 62, 50, 37, 25, 12,
        0, -12, -25, -37, -50, -62, -74, -86,
        -98, -109, -121, -132, -142, -153, -163, -172,
        -181, -190, -198, -206, -213, -220, -226, -232,
        -237, -241, -245, -249, -252, -254, -255, -256,
        -256, -256, -255, -254, -252, -249, -245, -241,
        -237, -232, -226, -220, -213, -206, -198, -190,
        -181, -172, -163, -153, -142, -132, -121, -109,
        -98, -86, -74, -62, -50, -37, -25, -12
    };

    static {
        // The row index is the logical key index used by isDown and isPressed; a row may list
        // several codes so that any of them drives the same logical key, e.g. row 4 reacts to -5
        // and to KEY_NUM5.
        int[][] groups = {
            {Canvas.KEY_NUM4, -3},
            {Canvas.KEY_NUM6, -4},
            {Canvas.KEY_NUM2, -1},
            {Canvas.KEY_NUM8, -2},
            {-5, Canvas.KEY_NUM5},
            {-6},
            {-7}
        };
        keyGroups = groups;

        // All four arrays share the mapping's length, which sets the range of valid logical key
        // indexes.
        pressedQueue = new boolean[groups.length];
        heldKeys = new boolean[groups.length];
        keyState = new boolean[groups.length];
        prevKeyState = new boolean[groups.length];
    }

    /**
     * Must run once per frame before anything reads isDown or isPressed.
     */
    public static void updateKeys() {
        // The old snapshot is saved first; overwriting keyState before this copy would stop
        // isPressed from ever firing.
        for (int i = 0; i < heldKeys.length; i++) {
            prevKeyState[i] = keyState[i];
        }
        for (int i = 0; i < heldKeys.length; i++) {
            // A queued press counts even if the key was already released, and the queue is then
            // emptied so it lasts one frame.
            keyState[i] = heldKeys[i] || pressedQueue[i];
            pressedQueue[i] = false;
        }
    }

    public static boolean isDown(int keyIndex) {
        // Indexes past the mapping read as not down; only the upper bound is checked.
        return keyIndex < keyState.length ? keyState[keyIndex] : false;
    }

    public static boolean isPressed(int keyIndex) {
        // True only on the first frame a key is down: keyState is true and prevKeyState is false.
        return keyIndex < keyState.length && keyState[keyIndex] && !prevKeyState[keyIndex];
    }

    public static void onKeyPressed(int keyCode) {
        // Every group is checked, so a code listed in several rows would set all of them.
        for (int i = 0; i < keyGroups.length; i++) {
            if (containsKey(keyCode, keyGroups[i])) {
                heldKeys[i] = true;
                pressedQueue[i] = true;
            }
        }
    }

    public static void onKeyReleased(int keyCode) {
        for (int i = 0; i < keyGroups.length; i++) {
            if (containsKey(keyCode, keyGroups[i])) {
                // The queued press is left alone so a short tap is still seen by the next
                // updateKeys.
                heldKeys[i] = false;
            }
        }
    }

    private static boolean containsKey(int keyCode, int[] keyList) {
        for (int i = 0; i < keyList.length; i++) {
            if (keyList[i] == keyCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Types 0 to 3 choose small or medium proportional text, plain or bold; any other value yields
     * null.
     */
    public static Font getFont(int type) {
        switch (type) {
            case 0: return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            case 1: return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            case 2: return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            case 3: return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            default: return null;
        }
    }

    // Packs up to 7 decimal digits, one digit per 4 bits, lowest digit first.
    public static long packDigits(int value) {
        // Example: 305 gives 5, then 0 shifted by 4, then 3 shifted by 8, i.e. 0x305, and the loop
        // stops once value reaches 0. Zero yields 0, and any digits past the seventh are dropped.
        long packed = 0;
        for (int i = 0; i < 7; i++) {
            packed |= (value % 10) << (i << 2);
            if ((value /= 10) == 0) {
                break;
            }
        }
        return packed;
    }

    // Draws packed digits from a vertical strip of ten digit images.
    public static void drawDigits(Graphics g, int x, int y, int spacing, int count, Animation anim, boolean skipLeadingZeros, long packedDigits) {
        // The image holds digits 0 to 9 stacked top to bottom, so each cell is a tenth of its
        // height.
        int frameHeight = anim.images[0].getHeight() / 10;
        int frameWidth = anim.images[0].getWidth();

        // The clip shows one cell row across count cells, so drawing the whole strip shifted up by
        // digit*frameHeight leaves only that digit visible.
        g.setClip(x, y, (frameWidth + spacing) * count, frameHeight);

        // Walks from the highest packed digit to the lowest so digits appear left to right.
        for (int i = count - 1; i >= 0; i--) {
            // Masks the 4 bits of digit i and shifts them down, e.g. i=2 on 0x305 gives 3.
            int digit = (int)(packedDigits & 15 << (i << 2)) >> (i << 2);

            // Zeros are skipped until the first nonzero digit; digit i=0 is always drawn, so zero
            // shows as 0.
            if (!skipLeadingZeros || digit != 0 || i == 0) {
                skipLeadingZeros = false;
                anim.draw(g, x, y - digit * frameHeight, 1, false);
            }
            // x advances even for skipped zeros, which keeps numbers right-aligned within count
            // cells.
            x += frameWidth + spacing;
        }

        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Moves each channel from colorA toward colorB by alpha out of 256; e.g. 0 toward 0xF50F94 at
     * 128 gives red 245*128>>8 = 122, green 7 and blue 74, i.e. 0x7A074A. The top byte of both
     * inputs is ignored and the result has none.
     */
    public static int blendColor(int colorA, int colorB, int alpha) {
        if (alpha <= 0)   return colorA;
        if (alpha >= 256) return colorB;

        int r = (colorA & 0xff0000) >> 16;
        int g = (colorA & 0x00ff00) >> 8;
        int b = (colorA & 0x0000ff);

        // A negative channel difference times alpha is shifted arithmetically, and & 0xff keeps
        // each channel to one byte.
        return ((r + ((((colorB & 0xff0000) >> 16) - r) * alpha >> 8)) & 0xff) << 16
             | ((g + ((((colorB & 0x00ff00) >> 8)  - g) * alpha >> 8)) & 0xff) << 8
             | ((b + (((colorB & 0x0000ff)          - b) * alpha >> 8)) & 0xff);
    }

    /**
     * Sums the absolute difference of each component; arrays of unequal length give -1 and empty
     * arrays give 0.
     */
    public static int manhattanDistance(int[] vecA, int[] vecB) {
        int dist = 0;
        if (vecA.length == vecB.length) {
            for (int i = 0; i < vecA.length; i++) {
                dist += Math.abs(vecA[i] - vecB[i]);
            }
            return dist;
        }
        return -1;
    }

    public static boolean boundsOverlap(Sprite spriteA, Sprite spriteB) {
        int[] boundsA = new int[4];
        int[] boundsB = new int[4];
        // getBounds fills four ints, which rectsOverlap reads as x and y at indexes 0 and 1, then
        // at 2 and 3.
        spriteA.getBounds(boundsA);
        spriteB.getBounds(boundsB);
        return rectsOverlap(boundsA, boundsB);
    }

    private static boolean rectsOverlap(int[] rectA, int[] rectB) {
        // Compares the distance between centres with the sum of half extents on each axis;
        // equality counts, so rectangles touching at an edge overlap. Half sizes are truncated by
        // the shift.
        int halfW1 = Math.abs(rectA[2] - rectA[0]) >> 1;
        int halfW2 = Math.abs(rectB[2] - rectB[0]) >> 1;
        int cx1 = rectA[0] + halfW1;
        int cx2 = rectB[0] + halfW2;

        if (Math.abs(cx2 - cx1) <= halfW1 + halfW2) {
            int halfH1 = Math.abs(rectA[3] - rectA[1]) >> 1;
            int halfH2 = Math.abs(rectB[3] - rectB[1]) >> 1;
            int cy1 = rectA[1] + halfH1;
            int cy2 = rectB[1] + halfH2;

            if (Math.abs(cy2 - cy1) <= halfH1 + halfH2) {
                return true;
            }
        }
        return false;
    }

    public static int toFixed(int val) {
        // Equals val*16 while the shift does not overflow, e.g. 3 gives 12288/256 = 48; overflow
        // starts once |val| reaches 2^19.
        return (val << 12) / 256;
    }

    /**
     * Returns the number of lines wrapText produces for the same text, font and width, or 0 for
     * null text or font and when a word cannot fit within maxWidth.
     */
    public static int countLines(String text, Font font, int maxWidth) {
        int lines = 0;

        if (text == null || font == null) {
            return lines;
        }

        int lineStart = 0;
        int wordEnd = 0;

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                // A newline adds a line only when at least two characters follow lineStart.
                if (i != lineStart && i - 1 != lineStart) {
                    lines++;
                }
                // A newline that is the last character leaves lineStart unchanged, so the tail
                // check below still covers that line.
                if (i != text.length() - 1) {
                    lineStart = wordEnd = i + 1;
                }
            }

            if (text.charAt(i) == ' ' && i != lineStart) {
                // While the text since lineStart is narrower than maxWidth, this space becomes the
                // latest break point.
                if (font.stringWidth(text.substring(lineStart, i)) < maxWidth) {
                    wordEnd = i;
                    continue;
                }
                // No earlier break on this line means the first word alone is too wide.
                if (wordEnd == lineStart) {
                    return 0;
                }
                lines++;
                // The next line starts after the last break; if the words since then are already
                // too wide, no wrap can work.
                lineStart = wordEnd + 1;
                if (font.stringWidth(text.substring(lineStart, i)) > maxWidth) {
                    return 0;
                }
                // Steps back so this same space is tested again against the new lineStart.
                i--;
                continue;
            }
        }

        // A tail too wide for one line is split at the last break point and counts as two lines.
        if (lineStart != text.length()) {
            if (font.stringWidth(text.substring(lineStart, text.length())) > maxWidth) {
                lines++;
            }
            lines++;
        }

        return lines;
    }

    /**
     * Fills lines and lineWidths with the wrapped lines and their pixel widths and returns how
     * many there are; both arrays need at least countLines entries. Returns 0 for null arguments
     * or when a word is wider than maxWidth.
     */
    public static int wrapText(String text, String[] lines, int[] lineWidths, Font font, int maxWidth) {
        int numLines = 0;

        if (text == null || font == null || lines == null || lineWidths == null) {
            return numLines;
        }

        int lineStart = 0;
        int wordEnd = 0;

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                if (i != lineStart && i - 1 != lineStart) {
                    lines[numLines] = text.substring(lineStart, i - 1);
                    lineWidths[numLines] = font.stringWidth(lines[numLines]);
                    numLines++;
                }
                if (i != text.length() - 1) {
                    lineStart = wordEnd = i + 1;
                }
            }

            if (text.charAt(i) == ' ' && i != lineStart) {
                if (font.stringWidth(text.substring(lineStart, i)) < maxWidth) {
                    wordEnd = i;
                    continue;
                }
                if (wordEnd == lineStart) {
                    return 0;
                }
                // Stores the text up to the last break point; the space at wordEnd belongs to
                // neither line.
                lines[numLines] = text.substring(lineStart, wordEnd);
                lineWidths[numLines] = font.stringWidth(lines[numLines]);
                numLines++;
                lineStart = wordEnd + 1;
                if (font.stringWidth(text.substring(lineStart, i)) > maxWidth) {
                    return 0;
                }
                i--;
                continue;
            }
        }

        if (lineStart != text.length()) {
            if (font.stringWidth(text.substring(lineStart, text.length())) > maxWidth) {
                // The over-wide tail is split at wordEnd before the rest is stored.
                lines[numLines] = text.substring(lineStart, wordEnd);
                lineWidths[numLines] = font.stringWidth(lines[numLines]);
                lineStart = wordEnd + 1;
                numLines++;
            }
            lines[numLines] = text.substring(lineStart, text.length());
            lineWidths[numLines] = font.stringWidth(lines[numLines]);
            numLines++;
        }

        return numLines;
    }

    /**
     * Reads up to remaining bytes into buf from offset, in slices of at most 1024, and returns how
     * many arrived; fewer come back when read returns 0 or less.
     */
    public static final int readFully(InputStream in, byte[] buf, int offset, int remaining) throws IOException {
        int totalRead = 0;

        do {
            int chunk = remaining - totalRead;
            if (chunk > 1024) {
                chunk = 1024;
            }
            int bytesRead;
            if ((bytesRead = in.read(buf, offset, chunk)) < 1) {
                break;
            }
            totalRead += bytesRead;
            offset += bytesRead;
        } while (totalRead < remaining);

        return totalRead;
    }

    /**
     * Repeats skip until bytesToSkip bytes are gone, stopping early when skip returns 0 or less.
     */
    public static final void skipFully(InputStream in, int bytesToSkip) throws IOException {
        int skipped = 0;

        do {
            int count;
            if ((count = (int)in.skip(bytesToSkip - skipped)) < 1) {
                break;
            }
            skipped += count;
        } while (skipped < bytesToSkip);
    }
}
