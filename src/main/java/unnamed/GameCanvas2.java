package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The first screen Main shows: once visible it hands the display to the game canvas and starts
 * scene 1, the splash.
 */
public final class GameCanvas2 extends Canvas {
    private final Main midlet;
    private final GameCanvas engine;

    public GameCanvas2(Main midlet, GameCanvas engine) {
        this.midlet = midlet;
        this.engine = engine;
        setFullScreenMode(true);
    }

    /**
     * Only shows black for the moment before showNotify hands the display to the engine.
     */
    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Runs each time this canvas becomes visible, so showing it again restarts scene 1. The
     * display switches first, so the splash starts on the canvas that is shown.
     */
    protected void showNotify() {
        Display.getDisplay(midlet).setCurrent(engine);
        engine.startScene((byte) 1, 4);
    }
}
