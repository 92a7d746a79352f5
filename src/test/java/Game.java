import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game as the host does, in this JVM and without a screen, and plays it. */
final class Game {
    /**
     * Canvas key codes: 50 to 56 are KEY_NUM2 to KEY_NUM8; the soft keys are negative.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int KEY_2 = 50;
    static final int KEY_4 = 52;
    static final int KEY_5 = 53;
    static final int KEY_6 = 54;
    static final int KEY_8 = 56;

    static Main main;

    private Game() {
    }

    /** Starts Main in MicroEmulator's headless runner and waits for the title menu. */
    static Main start() throws Exception {
        // With the system class loader, the game's GameCanvas is the same class whose static state
        // the tests read and write.
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "Main"});
        // The canvas is null until startApp has built it, so the MIDlet alone is not enough.
        waitFor("the MIDlet to run", () -> MIDletBridge.getCurrentMIDlet() instanceof Main
                && ((Main) MIDletBridge.getCurrentMIDlet()).canvas != null);
        main = (Main) MIDletBridge.getCurrentMIDlet();
        waitFor("the title menu", () -> state(0) == 1);
        return main;
    }

    /**
     * Presses a key as the device does, holds it for more than one frame, then releases it. The
     * game reads a key that it already saw held as no new press, so the press waits until it has
     * seen no key.
     */
    static void press(int keyCode) throws InterruptedException {
        waitFor("no key held", () -> state(4) == 0, 2000);
        main.canvas.keyPressed(keyCode);
        Thread.sleep(150);
        main.canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, condition, 30000);
    }

    static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Polls every 10 ms, because the game changes its state on its own thread.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // AssertionError makes JUnit report a failure that names what was awaited.
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Reads a field that the game keeps to itself: GameCanvas's static state, its player. */
    static Object field(Object owner, String name) {
        try {
            // A Class means a static field, read with a null owner.
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int[] states() {
        // Returns the game's live array, so a write here changes the running game.
        return (int[]) field(GameCanvas.class, "state");
    }

    static int state(int slot) {
        return states()[slot];
    }
}
