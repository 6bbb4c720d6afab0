import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Runs GameMIDlet in MicroEmulator in-process and drives it as the emulator does. */
final class Emulator {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final MIDlet midlet;
    final FishCanvas canvas;

    Emulator() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("canvas shown", () -> Display.getDisplay(midlet).getCurrent() instanceof FishCanvas);
        canvas = (FishCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Starts the emulator with only its launcher, for tests that build the canvas themselves. */
    static void startDevice() {
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320"});
    }

    void stop() throws Exception {
        canvas.running = false;
        ((Thread) get(canvas, "gameThread")).join(5000);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** A tap, given time to arrive; then the game loop must have taken it before the next one. */
    void key(int keyCode) throws Exception {
        press(keyCode);
        release(keyCode);
        Thread.sleep(120);
        waitFor("key taken", () -> !(Boolean) get(canvas, "keyPending"));
    }

    void action(int gameAction) throws Exception {
        key(canvas.getKeyCode(gameAction));
    }

    /** A tap, then the screen it leads to. */
    void keyTo(int keyCode, int state) throws Exception {
        key(keyCode);
        waitForState(state);
    }

    void actionTo(int gameAction, int state) throws Exception {
        keyTo(canvas.getKeyCode(gameAction), state);
    }

    int state() throws Exception {
        return (Integer) get(canvas, "state");
    }

    void waitForState(int expected) throws Exception {
        waitFor("state " + expected, () -> state() == expected);
    }

    /** Answers the intro prompt with HA and waits through both splashes for the main menu. */
    void toMenu() throws Exception {
        waitForState(-2);
        keyTo(LEFT_SOFT, 0);
    }

    /** Opens a main menu row from row 0, moving down to it, and waits for its screen. */
    void openRow(int row, int state) throws Exception {
        for (int i = 0; i < row; i++) action(Canvas.DOWN);
        actionTo(Canvas.FIRE, state);
    }

    /** Starts a round and lets the fish sink onto the seabed. */
    void dieInRound() throws Exception {
        openRow(0, 20);
        waitFor("death", () -> (Boolean) get(canvas, "gameOver"));
    }

    int playerState(int index) throws Exception {
        return ((Player[]) get(canvas, "players"))[index].getState();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : FishCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
