package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public int posX, posY, listIndex, id, type, animIndex, state, baseY, lastY, direction, depth, halfWidth, halfHeight, width, height, effectTotal, effectStep, scale, size;
    public boolean isFinished, customDrawn;
    public Image[] images;
    public Animation animation;
    public Sprite attached;
    public int[] offsets = new int[4];

    public Sprite init(int index, int type, int row) { return this; }
    public void activate() {}
    public void reset() {}
    public void setIndex(int index) {}
    public void setAnimation(int action, boolean restart) {}
    public int getAnimState() { return 0; }
    public void draw(Graphics g) {}
    public void paint(Graphics g, int x, int y, boolean a, boolean b, boolean c) {}
    public void update() {}
    public void animate() {}
    public void follow(Sprite leader) {}
    public void copyFrom(Sprite other) {}
    public void startMove(short move, boolean a, boolean b) {}
    public void triggerEvent(short event) {}
    public void setFlag(int mask, boolean on) {}
    public boolean hasFlag(int mask) { return false; }
    public int[] getFrame(boolean b) { return new int[4]; }
    public int[] getBounds(boolean b) { return new int[4]; }
    public int getFrameIndex() { return 0; }
}
