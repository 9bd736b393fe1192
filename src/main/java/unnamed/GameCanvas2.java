package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends Canvas {
    public GameCanvas2(Main midlet, GameCanvas engine) {
    }

    protected void paint(Graphics g) {
    }
}
