/*
 * Shows a MainCanvas and runs its loop on a separate thread, ending the MIDlet when that loop
 * returns.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet implements Runnable {
    public static Random random = new Random();
    private MainCanvas canvas;

    public final void startApp() {
        // Guards against startApp being called again after a pause, which would otherwise start a
        // second canvas thread.
        if (canvas == null) {
            canvas = new MainCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        }
    }

    public final void run() {
        canvas.run();
        notifyDestroyed();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }
}
