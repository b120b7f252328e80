/*
 * Runs the MIDlet in MicroEmulator's headless host inside the test JVM and gives the tests a
 * handle on it. Keys go through the canvas as the host sends them, and the screen is read by
 * painting the canvas into an image. Emulator state is read and written by reflection on the
 * EmulatorThread in midlet.gameLoop. snapshot and runCode work through flags that the paused
 * emulator thread watches, so they need pauseApp first.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import mgb.emulator.j2me.free.n6131.v0.MGBMIDlet;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the MIDlet in MicroEmulator with no display, sends keys the way the host
 * does, and reads the emulator's state.
 */
final class Phone {
    /**
     * In-memory record stores, the system class loader for the MIDlet's classes and a 240x320
     * screen; LaunchChecksTest passes the same arguments to its child JVM.
     */
    static final String[] HEADLESS_ARGS = { "--rms", "memory", "--appclassloader", "system",
        "--resizableDevice", "240", "320", MGBMIDlet.class.getName() };
    /**
     * Negative codes, as the host reports its game and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MGBMIDlet midlet;

    private Phone() {
    }

    static void start() {
        Headless.main(HEADLESS_ARGS);
        midlet = (MGBMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet and waits until the slideshow is over and the ROM has set up its screen. */
    static void startGame() {
        start();
        await("the ROM turns the screen on", () -> Boolean.TRUE.equals(field("initialized"))
            && memory() != null && memory()[0xFF40] == (byte) 0x93);
    }

    static void await(String what, BooleanSupplier condition) {
        // Polls every 10 ms and fails the test after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * getDeclaredField looks only at EmulatorThread itself, so fields inherited from a superclass
     * are not found.
     */
    private static Field declared(String name) throws NoSuchFieldException {
        Field f = EmulatorThread.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object field(String name) {
        try {
            return declared(name).get(midlet.gameLoop);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            declared(name).set(midlet.gameLoop, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] memory() {
        return (byte[]) field("memory");
    }

    static int mem(int address) {
        return memory()[address] & 0xff;
    }

    /** Presses and releases a key through the canvas, as the host delivers it. */
    static void press(int key) {
        midlet.canvas.keyPressed(key);
        // Each step is held 120 ms so the running emulator sees the key go down and then come up.
        sleep(120);
        midlet.canvas.keyReleased(key);
        sleep(120);
    }

    /** What the canvas shows, as 0xRRGGBB values, 240 per row. */
    static int[] screen() {
        Image image = Image.createImage(240, 320);
        midlet.canvas.paint(image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < rgb.length; i++) {
            // Drops the alpha byte so pixels compare as plain 0xRRGGBB and black as 0.
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    static int pixel(int x, int y) {
        return screen()[y * 240 + x];
    }

    /** Has the paused CPU write its registers into saveHeader, and returns them. */
    static byte[] snapshot() {
        set("saveDone", Boolean.FALSE);
        // Clearing saveDone has the paused thread fill saveHeader; it sets the flag again when
        // done.
        await("the paused CPU writes its state", () -> Boolean.TRUE.equals(field("saveDone")));
        return (byte[]) field("saveHeader");
    }

    /**
     * Pauses the game, puts code at 0xC100 and points PC at it through a load of saveHeader,
     * lets it run for a while, pauses again and returns the CPU's state.
     */
    static byte[] runCode(int... code) throws Exception {
        midlet.pauseApp();
        byte[] header = snapshot();
        for (int i = 0; i < code.length; i++) {
            memory()[0xC100 + i] = (byte) code[i];
        }
        // The returned array is the saveHeader field itself, so setting bytes 8 and 9, PC low then
        // high, to 0xC100 changes what the load below reads.
        header[8] = 0x00;
        header[9] = (byte) 0xC1;
        set("loadDone", Boolean.FALSE);
        // Clearing loadDone makes the paused thread load saveHeader, now holding the new PC.
        await("the paused CPU loads its state", () -> Boolean.TRUE.equals(field("loadDone")));
        midlet.startApp();
        sleep(100);
        midlet.pauseApp();
        return snapshot();
    }
}
