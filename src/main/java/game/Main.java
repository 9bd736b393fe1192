/*
 * Boots the MIDlet. The constructor builds the GameCanvas before the GameCanvas2 that takes it,
 * shows the GameCanvas2, and keeps all three objects in static fields. startApp and pauseApp are
 * passed on to the GameCanvas, and exitApp ends the app.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.GameCanvas2;

public class Main extends MIDlet {
    public static MIDlet midlet;
    public static GameCanvas gameEngine;
    public static GameCanvas2 startScreen;
    public static boolean openSiteOnExit;
    //site
    public static String siteUrl = "http://publisher.example/gamecms/go/jpgd";

    public Main() {
        midlet = this;
        gameEngine = new GameCanvas(this);
        startScreen = new GameCanvas2(this, gameEngine);
        Display.getDisplay(this).setCurrent(startScreen);
    }

    public void startApp() throws MIDletStateChangeException {
        gameEngine.showNotify();
    }

    public void pauseApp() {
        gameEngine.hideNotify();
    }

    public void destroyApp(boolean destroy) throws MIDletStateChangeException {
    }

    public static void openSite() {
        try {
            // Any exception from platformRequest is ignored, so openSite returns normally either
            // way.
            midlet.platformRequest(siteUrl);
        } catch (Exception ex) {
        }
    }

    /**
     * The work runs on a new thread: the site is requested first, only while openSiteOnExit is
     * true, then gameEngine is cleared before notifyDestroyed.
     */
    public final void exitApp() {
        new Thread() {
        public final void run() {
        	if (openSiteOnExit) openSite(); 
            gameEngine = null;
            Main.this.notifyDestroyed();
        }
        }.start();
    }
}
