package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs game.Main in MicroEmulator's headless device (record stores in memory), sends
 * the device's key codes through its display and reads the game's statics by reflection. The
 * game's classes come from MicroEmulator's MIDlet class loader, as on the phone.
 */
public final class Phone {
    public static final int LSK = -6, RSK = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static MIDlet midlet;
    private static Class game;
    private static org.microemu.DisplayAccess display;

    private Phone() {
    }

    /** Starts the MIDlet once per JVM (the build forks one JVM per test class). */
    public static synchronized void start() throws Exception {
        // Later calls return at once, so every test can boot; game state carries over between
        // tests in one JVM.
        if (midlet != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(new Runnable() {
            public void run() {
                // Headless.main blocks while the MIDlet runs, so it gets a daemon thread that
                // cannot keep the JVM alive.
                Headless.main(new String[] {"--rms", "memory", "game.Main"});
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 seconds, and only for game.Main, not any other MIDlet current on the way.
        while (MIDletBridge.getCurrentMIDlet() == null || !(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.Main"))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("game.Main did not start");
            }
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        // Loaded through the MIDlet's loader: the same name loaded from the test class path would
        // be another class with its own statics.
        game = midlet.getClass().getClassLoader().loadClass("unnamed.GameCanvas");
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static Class type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    public static Object current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The game canvas, Main.gameEngine. */
    public static Object engine() throws Exception {
        // Read on each call: it is null once the MIDlet has ended, which the exit tests wait for.
        return midlet.getClass().getField("gameEngine").get(null);
    }

    /** A static field of GameCanvas, or of another game class given as "Class.field". */
    public static Object get(String name) throws Exception {
        Class c = game;
        int dot = name.indexOf('.');
        if (dot > 0) {
            // A dotted name looks in that class of package unnamed; a leading dot is not treated
            // as one.
            c = type("unnamed." + name.substring(0, dot));
            name = name.substring(dot + 1);
        }
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Instance fields are read from the current game canvas.
        return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : engine());
    }

    public static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** An int field of an object (a Hero ...). */
    public static int num(Object o, String name) throws Exception {
        return ((Number) field(o, name)).intValue();
    }

    public static boolean flag(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    /** A field of an object (a Hero, a Sprite ...). */
    public static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only the object's own class, not fields declared in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Calls a public no-argument method of an object (a Sprite's getAnimState ...). */
    public static Object invoke(Object o, String name) throws Exception {
        // getMethod finds public methods only, inherited ones included.
        return o.getClass().getMethod(name, new Class[0]).invoke(o, new Object[0]);
    }

    public static void setField(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    public static void set(String name, Object value) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = game.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : engine(), args);
    }

    public static int scene() throws Exception {
        return num("currentSceneId");
    }

    /** Presses and releases a key as a player would: held for a few frames. */
    public static void press(int code) throws Exception {
        hold(code, 200);
    }

    public static void hold(int code, int millis) throws Exception {
        display.keyPressed(code);
        Thread.sleep(millis);
        display.keyReleased(code);
        // The pause after release lets the game react before the next key, so two presses do not
        // merge.
        Thread.sleep(150);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition c) throws Exception {
        waitFor(what, c, 15000);
    }

    public static void waitFor(String what, Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                // The message lists the scene, script, dialog and fade state at the moment it gave
                // up.
                throw new AssertionError("timed out waiting for " + what + " " + describe());
            }
            Thread.sleep(40);
        }
    }

    private static String describe() throws Exception {
        String[] names = {"currentSceneId", "scriptRunning", "dialogOpen", "isNoticeShown", "isMessageShown", "isFading",
            "fadeFinishedFlag", "transitionActive", "savePromptOpen", "scriptIndex", "commandIndex"};
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            b.append(names[i]).append('=').append(get(names[i])).append(' ');
        }
        return b.toString();
    }

    /** Boots to the title, answering the sound prompt with the left (sound on) or right key. */
    public static void bootToTitle(boolean sound) throws Exception {
        start();
        waitScene(2);
        // The left soft key turns sound on, the right leaves it off.
        press(sound ? LSK : RSK);
        waitScene(4);
    }

    /** From the title: New game (confirming the overwrite prompt), until the field is playable. */
    public static void newGame() throws Exception {
        while (num("selectedIndex") != 0) {
            press(LEFT);
        }
        press(SELECT);
        if (flag("newGamePromptOpen")) {
            press(SELECT);
        }
        waitField();
    }

    /** Waits for the field with no script, dialog, message or fade running. */
    public static void waitField() throws Exception {
        waitScene(10);
        talkUntil("a free field", new Condition() {
            public boolean holds() throws Exception {
                return scene() == 10 && !flag("scriptRunning") && !flag("dialogOpen") && !flag("isNoticeShown")
                        && !flag("isMessageShown") && !flag("isFading") && !flag("fadeFinishedFlag");
            }
        });
    }

    /** Waits for a condition, confirming every dialog, notice and message box on the way. */
    public static void talkUntil(String what, final Condition c) throws Exception {
        waitFor(what, new Condition() {
            public boolean holds() throws Exception {
                // At most one SELECT per poll, about 350 ms each; a box needing several presses
                // gets them on later polls.
                if (flag("dialogOpen") || flag("isNoticeShown") || flag("isMessageShown")) {
                    press(SELECT);
                }
                return c.holds();
            }
        });
    }

    /** Waits for a message box with this text (it closes by itself after about two seconds). */
    public static void waitMessage(final String text) throws Exception {
        waitFor("message " + text, new Condition() {
            public boolean holds() throws Exception {
                return text.equals(get("messageBoxText"));
            }
        });
    }

    /** Waits for a notice (the queued message box) with this text. */
    public static void waitNotice(final String text) throws Exception {
        waitFor("notice " + text, new Condition() {
            public boolean holds() throws Exception {
                String[] lines = (String[]) get("noticeLines");
                // noticeLines is null while no notice is up.
                if (lines == null) {
                    return false;
                }
                // Lines are joined with no separator, so callers give the lines run together.
                StringBuffer all = new StringBuffer();
                for (int i = 0; i < lines.length; i++) {
                    all.append(lines[i]);
                }
                return all.toString().equals(text);
            }
        });
    }

    /** The hero sprite's position: {x, y}. */
    public static int[] heroAt() throws Exception {
        Object hero = get("hero");
        return new int[] {((Integer) field(hero, "posX")).intValue(), ((Integer) field(hero, "posY")).intValue()};
    }

    /** Holds a key until the condition holds, then lets it go. */
    public static void holdUntil(int code, Condition c) throws Exception {
        display.keyPressed(code);
        try {
            waitFor("a held key's effect", c);
        } finally {
            // Released in finally, even on a timeout, so the key is never left held into the next
            // step.
            display.keyReleased(code);
            Thread.sleep(150);
        }
    }

    /** Walks with a direction key until the hero's x (axis 0) or y (axis 1) passes the target. */
    public static void walk(int code, final int axis, final int target) throws Exception {
        // Whether the coordinate must rise or fall is fixed from the start; a hero already on the
        // target passes at once.
        final boolean up = heroAt()[axis] < target;
        holdUntil(code, new Condition() {
            public boolean holds() throws Exception {
                return up ? heroAt()[axis] >= target : heroAt()[axis] <= target;
            }
        });
    }

    /** Back to the title through the system menu, then a new game. */
    public static void freshGame() throws Exception {
        if (scene() == 28) {
            waitFor("the battle to end", new Condition() {
                public boolean holds() throws Exception {
                    Object battle = get("battleState");
                    int state = battle == null ? 0 : ((Integer) field(battle, "state")).intValue();
                    // back out of the skill list, item grid, hero choice and kill-all prompt
                    int entry = battle == null ? 0 : ((Integer) invoke(field(battle, "menu"), "getAnimState")).intValue();
                    // These four battle states are sub-screens that RSK backs out of.
                    boolean back = state == 5 || state == 7 || state == 11 || state == 15;
                    // Notices, other states and the attack or first entry get SELECT; entries 2 to
                    // 5 are steered back instead.
                    if (flag("isNoticeShown") || !back && (state != 0 || entry <= 1)) {
                        press(SELECT);
                    } else if (back) {
                        press(RSK);
                    } else {
                        // from skill, item, kill-all or flee back to attack
                        press(new int[] {0, 0, RIGHT, LEFT, DOWN, UP}[entry]);
                    }
                    return scene() != 28;
                }
            }, 90000);
            waitFor("the field, game over or the title", new Condition() {
                public boolean holds() throws Exception {
                    // After a battle the game lands on the field, game over or the title.
                    return !flag("transitionActive") && (scene() == 10 || scene() == 13 || scene() == 4);
                }
            });
        }
        if (scene() == 13) {
            // Game over: SELECT goes to the title.
            press(SELECT);
            waitScene(4);
        }
        if (scene() == 10) {
            toTitle();
        }
        newGame();
    }

    /** From the field through the system menu's last row back to the title. */
    public static void toTitle() throws Exception {
        waitField();
        press(RSK);
        waitScene(25);
        // Row 3 is the system menu's last row; the two selects pick it and confirm.
        while (num("hoverIndex") != 3) {
            press(DOWN);
        }
        press(SELECT);
        press(SELECT);
        waitScene(4);
    }

    /** From stage 35's start: talk to the elder and let his script run to its end. */
    public static void visitElder() throws Exception {
        walk(DOWN, 1, 76);
        walk(RIGHT, 0, 100);
        press(SELECT);
        waitField();
    }

    /** From stage 35's start: down to the path, along it and through the south door. */
    public static void walkThroughSouthDoor() throws Exception {
        walk(DOWN, 1, 108);
        walk(RIGHT, 0, 168);
        walk(DOWN, 1, 240);
        waitStage(34);
    }

    public static void waitStage(final int stage) throws Exception {
        waitFor("stage " + stage, new Condition() {
            public boolean holds() throws Exception {
                return num("currentStage") == stage;
            }
        });
        // A stage change also fades, so the field must be free again before the next move.
        waitField();
    }

    /** Waits until the given scene is current and its transition has finished. */
    public static void waitScene(final int id) throws Exception {
        waitFor("scene " + id, new Condition() {
            public boolean holds() throws Exception {
                return scene() == id && !flag("transitionActive");
            }
        });
        // A further 300 ms before the next key so the new scene takes input.
        Thread.sleep(300);
    }
}
