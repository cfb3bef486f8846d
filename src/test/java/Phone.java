import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: runs the game on MicroEmulator's headless 240x320 device and presses its keys the
 * way the phone does, through GameScreen.keyPressed and keyReleased.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static game midlet;
    static GameScreen screen;

    /** Starts the MIDlet and returns once the splash has ended and the main menu is up. */
    static GameScreen start() {
        Thread host = new Thread(() -> Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "--rms", "memory", "--appclassloader", "system", "game"}));
        host.setDaemon(true);
        host.start();
        await("MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof game);
        midlet = (game) MIDletBridge.getCurrentMIDlet();
        // Asking for the Display before startApp has run can bind an empty one.
        pause(1000);
        await("GameScreen", () -> Display.getDisplay(midlet).getCurrent() instanceof GameScreen);
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        await("main menu", () -> screen.ready && screen.menu != null && screen.menu.state == 1);
        return screen;
    }

    /** Holds a key past one frame of the slower menu loop, then lets it go. */
    static void press(int key) {
        screen.keyPressed(key);
        pause(250);
        screen.keyReleased(key);
        pause(150);
    }

    static void hold(int key, BooleanSupplier until) {
        screen.keyPressed(key);
        try {
            await("while holding " + key, until);
        } finally {
            screen.keyReleased(key);
        }
    }

    /** From the main menu, through character and level select, into a level 1 battle. */
    static BattleScreen battle() {
        await("main menu", () -> screen.menu != null && screen.menu.state == 1);
        while (screen.menu.menuIndex != 0) {
            press(UP);
        }
        press(FIRE);
        press(FIRE);
        press(FIRE);
        await("battle", () -> screen.battle != null && !screen.battle.introActive);
        return screen.battle;
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a private field, such as the battle's enemy arrays, which tests then write into. */
    static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
