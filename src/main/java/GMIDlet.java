/*
 * Runs the game as a MIDlet. It builds the GameScreen canvas, shows it on start, and runs a
 * background thread that bumps frameCount and requests a repaint every sleepMillis milliseconds.
 * It also opens platform URLs for the billing client and for numbered Tj app properties.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import pay.sdk.core.BillingClient;

public class GMIDlet extends MIDlet implements Runnable {

    private GameScreen canvas;
    private Thread thread;
    /**
     * Counts loop passes. PayPoint uses it to animate its sending dots.
     */
    static int frameCount;
    static short sleepMillis;
    static GMIDlet instance;

    static {
        Runtime.getRuntime();
        sleepMillis = 30;
    }

    public GMIDlet() {
        // Published before the canvas is built. PayPoint reads GMIDlet.instance to construct its
        // BillingClient.
        instance = this;
        this.canvas = new GameScreen();
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void openPlatformUrl() {
        try {
            platformRequest(BillingClient.getPlatformUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * idx 0 reads the app property Tj1Url, idx 1 reads Tj2Url, and so on.
     */
    public final void openTjUrl(int idx) {
        try {
            System.out.println("get=======" + getAppProperty("Tj" + (idx + 1) + "Url"));
            platformRequest(getAppProperty("Tj" + (idx + 1) + "Url"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * The loop has no exit, and exceptions are swallowed so that an interrupt does not stop
     * repainting.
     */
    public void run() {
        while(true) {
            try {
                ++frameCount;
                Thread.sleep(sleepMillis);
                this.canvas.repaint();
            } catch (Exception e) {
            }
        }
    }
}
