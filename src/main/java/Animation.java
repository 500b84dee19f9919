/*
 * Holds the frames of one image entry, as Storage builds them from a .pak archive, and draws a
 * chosen frame either plain or mirrored left to right through drawRegion with TRANS_MIRROR; the
 * size getters index frames the same way draw does.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
    public Image[] images;
    public int frameCount;

    public Animation(Image[] frames) {
        images = frames;
        frameCount = frames.length;
    }

    // Frames are counted from 1; (x, y) is the top left corner.
    public final void draw(Graphics g, int x, int y, int frame, boolean flip) {
        // Frame 0, or any frame above frameCount, throws ArrayIndexOutOfBoundsException.
        Image img = images[frame - 1];
        if (flip) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final int getWidth(int frame) {
        return images[frame - 1].getWidth();
    }

    public final int getHeight(int frame) {
        return images[frame - 1].getHeight();
    }
}
