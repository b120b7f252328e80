/*
 * Checks that the host's pause parks the emulator at a fixed point, and that destroy still sees
 * the emulator thread stop when that thread is held up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class PauseTest {
    @Test
    public void theHostsPauseStopsTheCpuAtScanline144AndDestroyStopsTheThread() throws Exception {
        Phone.startGame();
        Thread emulator = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                // The emulator's thread is the one whose stack is inside EmulatorThread.run.
                if (frame.getClassName().equals(EmulatorThread.class.getName()) && frame.getMethodName().equals("run")) {
                    emulator = thread;
                }
            }
        }
        assertNotNull(emulator);

        Phone.midlet.pauseApp();
        assertEquals(144, Phone.snapshot()[18] & 0xff);
        // The divider at 0xFF04 counts while the CPU runs, so the same value after 200 ms shows
        // that it stopped.
        int divider = Phone.mem(0xFF04);
        Phone.sleep(200);
        assertEquals(divider, Phone.mem(0xFF04));

        Phone.midlet.startApp();
        Phone.await("the CPU goes on", () -> Phone.mem(0xFF04) != divider);

        // The host's destroy waits for the CPU to stop; held up a while, it must still see it stop.
        emulator.suspend();
        Thread destroy = new Thread(() -> {
            try {
                Phone.midlet.destroyApp(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Marked as a daemon so that a destroy that never returns cannot keep the JVM alive.
        destroy.setDaemon(true);
        destroy.start();
        // For this second, destroy is waiting on the suspended thread; after resume, both threads
        // must end within five seconds.
        Phone.sleep(1000);
        emulator.resume();
        emulator.join(5000);
        assertFalse(emulator.isAlive());
        destroy.join(5000);
        assertFalse(destroy.isAlive());
    }
}
