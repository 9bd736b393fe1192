package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map and battle actor: position, animation state (see Animation), flags and drawing.
 * Pool sprites on the field also walk (the hero), trail a leader, run scripted moves and start
 * talk/touch scripts.
 */
public final class Sprite {
    public int posX, posY, listIndex, id, type, animIndex, state, baseY, lastY, direction, depth, bodyWidth, bodyHeight, width, height, effectTotal, effectStep, scale, sortY;
    public boolean isFinished, customDrawn;
    public Image[] images;
    public Animation animation;
    public Sprite attached;
    public int[] offsets = new int[4];

    // step per direction: 0 up, 1 down, 2 left, 3 right
    private static final int[] DX = {0, 0, -1, 1};
    /**
     * The index order matters: walk turns a talker with direction ^ 1, which swaps 0 with 1 and 2
     * with 3.
     */
    private static final int[] DY = {-1, 1, 0, 0};

    private int flags;
    private int action, step, tick;
    // script indices from the scene record, -1 = none
    private int talk, touch;
    private Sprite leader;
    // pixels left of a startMove, and whether it uses the walking action
    private int moveLeft;
    private boolean moveWalk;

    /**
     * A new sprite is free: with listIndex -1 it is skipped by the field logic in update and never
     * matches inside().
     */
    public Sprite() {
        clear();
        listIndex = -1;
    }

    /**
     * bind runs before setAnimation so that syncSize measures the new images.
     */
    public Sprite init(int index, int type, int row) {
        clear();
        listIndex = index;
        bind(type);
        setAnimation(row, true);
        return this;
    }

    public void activate() {
        // Clears flags 8, 16 and 64. Flag 16 is the hidden flag set by end mode 2, so this shows
        // the sprite again.
        setFlag(8 | 16 | 64, false);
    }

    /**
     * Scene slots are rebuilt from their scene record, other slots are cleared. listIndex is
     * kept. Record bytes after its length: s16 id, s16 type (animation), s16 x, s16 y, s8 action,
     * s8 flags, then the s8 script indices talk (OK facing it), touch (stepping into its rect) and
     * auto (started with the scene when no script runs), -1 = none; spriteRects holds the trigger
     * rect and spriteBoxes the solid box, relative to the position.
     */
    public void reset() {
        clear();
        // An out-of-range slot, or no loaded scene, leaves the sprite cleared.
        if (listIndex < 0 || listIndex >= GameCanvas.spriteCount || GameCanvas.sceneData == null) {
            return;
        }
        byte[] data = GameCanvas.sceneData;
        int offset = GameCanvas.spriteOffsets[listIndex];
        id = GameCanvas.readShortAt(data, offset + 2);
        bind(GameCanvas.readShortAt(data, offset + 4));
        posX = GameCanvas.readShortAt(data, offset + 6);
        posY = GameCanvas.readShortAt(data, offset + 8);
        baseY = posY;
        lastY = posY;
        sortY = posY;
        // The facing is the low two bits of the action byte, so action 5 faces down (1).
        direction = data[offset + 10] & 3;
        setAnimation(data[offset + 10], true);
        flags = data[offset + 11];
        // The script indices are signed bytes, so 0xff reads as -1, which means none.
        talk = data[offset + 12];
        touch = data[offset + 13];
        // The auto script is skipped while another script is running.
        if (data[offset + 14] >= 0 && !GameCanvas.scriptRunning) {
            GameCanvas.startScript(data[offset + 14], id);
        }
    }

    public void setIndex(int index) {
        listIndex = index;
    }

    /**
     * restart is ignored: the cycle always starts over at step 0. Use play to keep a running
     * cycle.
     */
    public void setAnimation(int action, boolean restart) {
        this.action = action;
        step = 0;
        tick = 0;
        isFinished = false;
        syncSize();
    }

    public int getAnimState() {
        return action;
    }

    public void draw(Graphics g) {
        drawAt(g, posX - GameCanvas.cameraX, posY - GameCanvas.cameraY);
    }

    public void paint(Graphics g, int x, int y, boolean a, boolean b, boolean c) {
        drawAt(g, x, y);
    }

    /**
     * One animation tick; on the field, pool sprites also move (scripted move, hero, follower).
     */
    public void update() {
        byte[] s = steps();
        if (s != null && !isFinished) {
            tick++;
            // The duration is read unsigned, so byte 0xc8 lasts 200 ticks. Because tick is
            // incremented before the compare, durations 0 and 1 both advance on every tick.
            if (tick >= (s[step * Animation.STEP + 1] & 0xff)) {
                if (step + 1 < s.length / Animation.STEP) {
                    step++;
                    tick = 0;
                } else if (animation.ends[action] == 0) {
                    step = 0;
                    tick = 0;
                } else {
                    isFinished = true;
                    if (animation.ends[action] == 2) {
                        setFlag(16, true);
                    }
                }
                // Runs only after a step change, so width and height always match the frame shown.
                syncSize();
            }
        }
        Sprite[] pool = GameCanvas.sprites;
        // Movement runs only in scene 10, and only for the sprite stored at its own pool slot. Any
        // other sprite just animates.
        if (GameCanvas.currentSceneId != 10 || listIndex < 0 || listIndex >= pool.length || pool[listIndex] != this) {
            return;
        }
        if (moveLeft > 0) {
            walkStep(direction);
            // moveLeft starts at 16, so a move takes four updates of 4 px.
            moveLeft -= 4;
            // At the end of a walking move the sprite returns to the standing action of the same
            // direction (walking actions are direction + 4).
            if (moveLeft <= 0 && moveWalk) {
                play(direction);
            }
        } else if (this == GameCanvas.hero) {
            walk();
        } else if (leader != null && leader != this && !hasFlag(8) && !(GameCanvas.moveFlag && GameCanvas.movingSprite == this)) {
            trail();
        }
        // baseY and sortY follow posY after every move, and scale goes back to 1 on every update.
        baseY = posY;
        sortY = posY;
        scale = 1;
    }

    /**
     * Scripted walk (moveToTarget): one 4 px step along direction; the caller clamps at the
     * target. The walk cycle is advanced by update().
     */
    public void animate() {
        walkStep(direction);
    }

    /**
     * Links both ways: the leader's attached points back to this sprite. A sprite never attaches
     * to itself, and follow(null) clears only this side.
     */
    public void follow(Sprite leader) {
        this.leader = leader;
        if (leader != null && leader != this) {
            leader.attached = this;
        }
    }

    /**
     * Copies position and facing only. sortY is taken from the new posY, not from other.
     */
    public void copyFrom(Sprite other) {
        posX = other.posX;
        posY = other.posY;
        baseY = other.baseY;
        lastY = other.lastY;
        direction = other.direction;
        sortY = posY;
    }

    /**
     * Script op 15: walk one 16 px tile in direction dir, with the walking action when walk.
     */
    public void startMove(short dir, boolean a, boolean walk) {
        // No tile or box check is made: update moves 4 px per tick whatever is in the way.
        direction = dir;
        moveLeft = 16;
        moveWalk = walk;
        if (walk) {
            // Walking actions are dir + 4, so a move down (1) plays action 5.
            setAnimation(dir + 4, true);
        }
    }

    public void triggerEvent(short event) {
        GameCanvas.startScript(event, id);
    }

    public void setFlag(int mask, boolean on) {
        if (on) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }
    }

    public boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    /** Current frame image relative to the anchor: left, top, right, bottom (0s when none). */
    public int[] getFrame(boolean b) {
        // The offsets are signed bytes: dx -8 with a 16 px wide image gives left -8 and right 8.
        int[] r = new int[4];
        Image im = image();
        if (im != null) {
            int k = step * Animation.STEP;
            r[0] = animation.steps[action][k + 2];
            r[1] = animation.steps[action][k + 3];
            r[2] = r[0] + im.getWidth();
            r[3] = r[1] + im.getHeight();
        }
        return r;
    }

    /** Hit box of the current step relative to the anchor; 0s when finished or none. */
    public int[] getBounds(boolean b) {
        int[] r = new int[4];
        byte[] s = steps();
        // A step whose four hit bytes are all 0 reads as no hit.
        if (s != null && !isFinished) {
            for (int i = 0; i < 4; i++) {
                r[i] = s[step * Animation.STEP + 4 + i];
            }
        }
        return r;
    }

    public int getStepTick() {
        return tick;
    }

    // free state: no animation, not drawn, no id
    private void clear() {
        flags = 0;
        animation = null;
        images = null;
        animIndex = -1;
        type = -1;
        id = -1;
        action = 0;
        step = 0;
        tick = 0;
        isFinished = false;
        customDrawn = false;
        leader = null;
        attached = null;
        moveLeft = 0;
        talk = -1;
        touch = -1;
        posX = 0;
        posY = 0;
        baseY = 0;
        lastY = 0;
        // Direction 1 means a cleared sprite faces down.
        direction = 1;
        width = 0;
        height = 0;
        scale = 1;
        sortY = 0;
    }

    // takes GameCanvas.animations[t] and, unless it has no images (flags bit 0), its frame images
    private void bind(int t) {
        type = t;
        animIndex = t;
        animation = GameCanvas.animations[t];
        // bind relies on a preceding clear, or images from an earlier type would survive. With
        // flags bit 0 set, images stays null, so image() returns null and nothing is drawn.
        if (animation != null && (animation.flags & 1) == 0) {
            images = new Image[animation.frames.length];
            for (int f = 0; f < images.length; f++) {
                // Frame ids index the global GameCanvas.images. A step's frame byte indexes this
                // local array.
                images[f] = GameCanvas.images[animation.frames[f]];
            }
        }
    }

    // steps of the current action, null when there is none
    private byte[] steps() {
        // An action out of range or without steps counts as none, so callers may set any action
        // number.
        if (animation == null || action < 0 || action >= animation.steps.length || animation.steps[action].length == 0) {
            return null;
        }
        return animation.steps[action];
    }

    // image of the current step, null when nothing is drawn
    private Image image() {
        byte[] s = steps();
        if (s == null || images == null) {
            return null;
        }
        // The frame byte is signed, so 0xff (-1) draws nothing for that step. A frame past the
        // images array throws.
        int f = s[step * Animation.STEP];
        return f < 0 ? null : images[f];
    }

    private void syncSize() {
        Image im = image();
        width = im == null ? 0 : im.getWidth();
        height = im == null ? 0 : im.getHeight();
    }

    // draws the current frame with the anchor at screen (x, y); flag 1 mirrors it
    private void drawAt(Graphics g, int x, int y) {
        Image im = image();
        if (im == null || hasFlag(16)) {
            return;
        }
        int k = step * Animation.STEP;
        int dx = animation.steps[action][k + 2];
        int dy = animation.steps[action][k + 3];
        // Resets the clip to the full 176x208 screen, overriding any clip the caller set.
        g.setClip(0, 0, 176, 208);
        if (hasFlag(1)) {
            // Mirrored, the image spans x - dx - width to x - dx, the mirror image of the plain
            // span x + dx to x + dx + width.
            g.drawRegion(im, 0, 0, im.getWidth(), im.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                    x - dx - im.getWidth(), y + dy, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(im, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    // sets an action only when it changes, so a running cycle goes on
    private void play(int a) {
        if (action != a) {
            setAnimation(a, true);
        }
    }

    /**
     * Moves 4 px with no collision test; walk checks the target spot before calling this.
     */
    private void walkStep(int dir) {
        direction = dir;
        posX += DX[dir] * 4;
        posY += DY[dir] * 4;
        baseY = posY;
    }

    // a live, visible sprite with (x, y) inside its rect r (left, top, right, bottom at i*4)
    private boolean inside(short[] r, int i, int x, int y) {
        int k = i * 4;
        // The right and bottom edges are exclusive, and hidden or free sprites never match.
        // Example: posX 100 with a rect of left -8 and right 8 covers x 92 to 107.
        return listIndex >= 0 && !hasFlag(16)
                && x >= posX + r[k] && x < posX + r[k + 2] && y >= posY + r[k + 1] && y < posY + r[k + 3];
    }

    /**
     * The hero: talk on select/'5', walk with the held direction key (layer 2 and solid boxes
     * block), touch scripts when the anchor enters a rect.
     */
    private void walk() {
        // Any script, open overlay, fade or pending notice freezes the hero, talking included.
        if (GameCanvas.scriptRunning || GameCanvas.blockInput || GameCanvas.isNoticeShown || GameCanvas.dialogOpen
                || GameCanvas.isMessageShown || GameCanvas.savePromptOpen || GameCanvas.isFading || !GameCanvas.noticeQueue.isEmpty()) {
            return;
        }
        Sprite[] pool = GameCanvas.sprites;
        int n = GameCanvas.spriteCount;
        int i;
        if (GameCanvas.isKeyPressed(144)) {
            // Probes 12 px ahead of the anchor in the facing direction: facing left from x 100
            // tests x 88.
            int x = posX + DX[direction] * 12;
            int y = posY + DY[direction] * 12;
            for (i = 0; i < n; i++) {
                Sprite s = pool[i];
                if (s != this && s.talk >= 0 && s.inside(GameCanvas.spriteRects, i, x, y)) {
                    // the talker turns to face the hero when it has standing actions
                    s.direction = direction ^ 1;
                    if (s.animation != null && s.animation.steps.length > 3) {
                        s.play(s.direction);
                    }
                    play(direction);
                    GameCanvas.startScript(s.talk, s.id);
                    return;
                }
            }
        }
        int dir = -1;
        if (GameCanvas.isKeyHeld(260)) {
            dir = 0;
        } else if (GameCanvas.isKeyHeld(2056)) {
            dir = 1;
        } else if (GameCanvas.isKeyHeld(513)) {
            dir = 2;
        } else if (GameCanvas.isKeyHeld(1026)) {
            dir = 3;
        }
        // With no direction key held, the hero returns to standing in the last facing.
        if (dir < 0) {
            play(direction);
            return;
        }
        direction = dir;
        // The walking pose is set before the block test, so a hero pushing into a wall walks in
        // place.
        play(dir + 4);
        int x = posX + DX[dir] * 4;
        int y = posY + DY[dir] * 4;
        // Only the anchor's new spot is tested, against layer 2, and any nonzero tile blocks.
        // Negative coordinates block too.
        if (x < 0 || y < 0 || GameCanvas.getTile(x, y, 2, GameCanvas.flipped, false) != 0) {
            return;
        }
        for (i = 0; i < n; i++) {
            // a box the hero already stands in does not hold him
            if (pool[i] != this && pool[i].inside(GameCanvas.spriteBoxes, i, x, y)
                    && !pool[i].inside(GameCanvas.spriteBoxes, i, posX, posY)) {
                return;
            }
        }
        // The old position is kept so that a touch script fires only on entering a rect, not on
        // every step inside it.
        int ox = posX;
        int oy = posY;
        walkStep(dir);
        for (i = 0; i < n; i++) {
            Sprite s = pool[i];
            if (s != this && s.touch >= 0 && s.inside(GameCanvas.spriteRects, i, posX, posY)
                    && !s.inside(GameCanvas.spriteRects, i, ox, oy)) {
                play(direction);
                GameCanvas.startScript(s.touch, s.id);
                return;
            }
        }
    }

    // a follower steps 4 px toward its leader (dominant axis) while farther than 16 px
    private void trail() {
        // Example: a leader 20 px right and 5 px up gives ax 20, so the follower steps right (3)
        // with walking action 7. On a tie the horizontal axis wins.
        int dx = leader.posX - posX;
        int dy = leader.posY - posY;
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax > 16 || ay > 16) {
            int dir = ax >= ay ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1);
            play(dir + 4);
            walkStep(dir);
        } else if (action >= 4 && action < 8) {
            play(action - 4);
        }
    }
}
