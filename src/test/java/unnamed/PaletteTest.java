/*
 * Starts the MIDlet without waiting for the ROM and holds the background palette at 0 through its
 * set-up, then expects both checkerboard tiles painted white.
 */
package unnamed;

import static unnamed.GameTest.at;

import org.junit.Test;

public class PaletteTest {
    @Test
    public void aBackgroundPaletteOf0x00SetBeforeTheFirstDrawnLineIsShownWhite() {
        Phone.start();
        Phone.await("the ROM is unpacked", () -> Boolean.TRUE.equals(Phone.field("initialized")) && Phone.memory() != null);
        // Held at 0x00 (every shade white) over the ROM's own set-up, until a while after it turns
        // the screen on.
        long end = 0;
        // Rewrites 0xFF47 every millisecond to undo the ROM's own palette writes; seeing 0x93 at
        // 0xFF40 starts the last 300 ms.
        while (end == 0 || System.currentTimeMillis() < end) {
            Phone.memory()[0xFF47] = 0;
            if (end == 0 && Phone.mem(0xFF40) == 0x93) {
                end = System.currentTimeMillis() + 300;
            }
            Phone.sleep(1);
        }
        Phone.await("the checkerboard is white", () -> Phone.screen()[at(0, 0)] == 0xffffff && Phone.screen()[at(8, 0)] == 0xffffff);
    }
}
