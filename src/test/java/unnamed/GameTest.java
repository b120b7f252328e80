/*
 * Plays one session of the demo ROM through the host's key events and checks memory, reflected
 * EmulatorThread fields and the pixels the canvas paints. The tests run in name order and share
 * the emulator started once for the class. Each starts from what the one before left: the moved
 * sprite, the saved slot, the menu state. The at helper maps ROM pixels onto the 240x320 image
 * that Phone.screen returns.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.SOFT_RIGHT;
import static unnamed.Phone.UP;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.field;
import static unnamed.Phone.mem;
import static unnamed.Phone.press;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One game, played in the order of the method names: each step starts where the one before ended. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    @BeforeClass
    public static void startGame() {
        Phone.startGame();
    }

    /** Where GB pixel (x, y) lands on the 240x320 screen, 1.5x below the 30-pixel title band. */
    static int at(int x, int y) {
        // Each source pixel covers one or two screen pixels in turn: at(7, 0) is 30 * 240 + 7 + 4,
        // which is 11 past at(0, 0), and 8 rows down is 8 + 4 = 12 screen rows.
        return (30 + y + (y + 1) / 2) * 240 + x + (x + 1) / 2;
    }

    /**
     * True if any pixel in the rectangle is black (0); the coordinates are screen pixels, not ROM
     * pixels.
     */
    static boolean hasBlack(int[] screen, int x, int y, int width, int height) {
        for (int row = y; row < y + height; row++) {
            for (int column = x; column < x + width; column++) {
                if (screen[row * 240 + column] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void a_theRomsFrameReachesTheCanvasAtOneAndAHalfTimesItsSize() {
        // The first frame shown is blank; wait for a whole drawn one, from its first row to its
        // last, with the sprite's top row (0x3C) black at (84, 64).
        final int[][] shown = new int[1][];
        // Polls fresh paints until the white tile corner, the black sprite row and the last row
        // all show, so the checks below see a complete frame.
        Phone.await("a frame is shown", () -> {
            shown[0] = Phone.screen();
            return shown[0][at(8, 0)] != 0 && shown[0][at(84, 64)] == 0 && shown[0][at(8, 143)] != 0;
        });
        int[] screen = shown[0];
        // Checkerboard of 8x8 tiles, white and light grey: 12 screen pixels each way.
        assertEquals(0xffffff, screen[at(0, 0)]);
        assertEquals(11, at(7, 0) - at(0, 0));
        assertEquals(0xffffff, screen[at(7, 0)]);
        assertEquals(0xaaaaaa, screen[at(8, 0)]);
        assertEquals(12 * 240, at(0, 8) - at(0, 0));
        assertEquals(0xaaaaaa, screen[at(0, 8)]);
        assertEquals(0xffffff, screen[at(8, 8)]);
        // The round sprite at x 80..87, y 64..71: its corners show the white tile behind it.
        assertEquals(0xffffff, screen[at(80, 64)]);
        assertEquals(0, screen[at(80, 67)]);
        assertEquals(0, screen[at(87, 68)]);
        assertEquals(0xffffff, screen[at(87, 71)]);
    }

    @Test
    public void b_directionsAndTheAAndBKeysChangeWhatTheRomShows() {
        // Sprite bytes in the order Y, X, tile at 0xFE00..0xFE02; the background palette is at
        // 0xFF47.
        int x = mem(0xFE01), y = mem(0xFE00), palette = mem(0xFF47), tile = mem(0xFE02);
        press(RIGHT);
        assertEquals(x + 8, mem(0xFE01));
        press(UP);
        assertEquals(y - 8, mem(0xFE00));
        // KEY_POUND must flip bits 0x05 of the palette and KEY_NUM9 bit 0 of the tile number.
        press(Canvas.KEY_POUND);
        assertEquals(palette ^ 0x05, mem(0xFF47));
        press(Canvas.KEY_NUM9);
        assertEquals(tile ^ 1, mem(0xFE02));
        // The sprite's top left is at (X - 8, Y - 16); its centre, (4, 4), is set in both shapes.
        Phone.await("the moved sprite is shown", () -> Phone.screen()[at(x + 8 - 8 + 4, y - 8 - 16 + 4)] == 0);
    }

    @Test
    public void c_theSaveTabWritesTheSlotAndShowsThePlayTime() throws Exception {
        // The sprite palette is saved all white (0x00).
        Phone.memory()[0xFF48] = 0;
        // SOFT_LEFT opens the menu and the two FIREs save into slot 0, the only slot checked
        // below.
        press(SOFT_LEFT);
        press(FIRE);
        press(FIRE);
        assertTrue(((String[]) field("saveSlots"))[0].matches("\\d+ : \\d+ : \\d+"));
        // The store name is the ROM title followed by the slot number; with false, a store that
        // does not exist makes the open throw.
        RecordStore store = RecordStore.openRecordStore("JOYPAD DEMO0", false);
        assertEquals(3, store.getNumRecords());
        assertEquals(3, store.getRecord(1).length);
        // Record 2 must equal the last 0x8000 bytes of memory, from 0x8000 to the end.
        assertArrayEquals(StartTest.slice(Phone.memory(), 0x8000, 0x8000), store.getRecord(2));
        assertEquals(32, store.getRecord(3).length);
        store.closeRecordStore();
        press(SOFT_LEFT);
        assertTrue((Boolean) field("running"));
    }

    @Test
    public void d_loadingTheSlotBringsBackTheSavedGameAndEmptySlotsShowAsEmpty() {
        int x = mem(0xFE01), y = mem(0xFE00), palette = mem(0xFF47), tile = mem(0xFE02);
        // The sprite is made black again so that the load, which brings back palette 0, shows a
        // visible change to white.
        Phone.memory()[0xFF48] = (byte) 0xE4;
        // (x - 4, y - 12) is the sprite's centre: X - 8 + 4, Y - 16 + 4.
        Phone.await("the sprite is black", () -> Phone.screen()[at(x - 4, y - 12)] == 0);
        press(LEFT);
        press(Canvas.KEY_POUND);
        press(Canvas.KEY_NUM9);
        // Moving the sprite and flipping the palette and the tile make the live state differ from
        // the save, so the load can be seen.
        assertNotEquals(x, mem(0xFE01));
        press(SOFT_LEFT);
        // RIGHT moves to the next tab and FIRE opens it, filling saveSlots; empty slots are
        // labelled with an empty string.
        press(RIGHT);
        press(FIRE);
        String[] labels = (String[]) field("saveSlots");
        assertEquals("", labels[1]);
        assertEquals("", labels[2]);
        assertTrue(labels[0].length() > 0);
        // FIRE on the first slot loads it; the state comes back on the emulator thread, so each
        // value is awaited, not asserted.
        press(FIRE);
        Phone.await("the saved game is back", () -> mem(0xFE01) == x && mem(0xFF47) == palette
            && mem(0xFE02) == tile && (Boolean) field("running"));
        // The loaded palette, though 0, is turned into colours again.
        Phone.await("the loaded sprite palette is shown", () -> Phone.screen()[at(x - 4, y - 12)] == 0xffffff);
    }

    @Test
    public void e_keypadAndAboutPagesOpenAndTheCursorsStopAtTheirEnds() {
        press(SOFT_LEFT);
        // The menu opens on tab 0x10, and LEFT there leaves it, so the cursor stops at its left
        // end.
        assertEquals(0x10, field("menuState"));
        press(LEFT);
        assertEquals(0x10, field("menuState"));
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        // Four RIGHTs from 0x10 end at 0x40, not 0x50, so the cursor stops at its right end.
        assertEquals(0x40, field("menuState"));
        press(FIRE);
        // The about page: white, with black text from (5, 35).
        assertEquals(0xffffff, Phone.pixel(75, 78));
        assertTrue(hasBlack(Phone.screen(), 5, 35, 60, 20));
        press(LEFT);
        press(FIRE);
        // The keypad chart: a grid of grey cells from (75, 78).
        assertEquals(0x7f7f7f, Phone.pixel(75, 78));
        press(LEFT);
        press(LEFT);
        press(FIRE);
        // The high byte moves with UP and DOWN: UP leaves it at 1, and three DOWNs end at 3, not
        // 4.
        assertEquals(0x0110, field("menuState"));
        press(UP);
        assertEquals(0x0110, field("menuState"));
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(0x0310, field("menuState"));
        press(SOFT_LEFT);
        assertTrue((Boolean) field("running"));
    }

    @Test
    public void f_theExitPromptResumesOnNoAndEndsTheMidletOnYes() {
        // SOFT_RIGHT stops the emulator and opens the exit prompt at menuState 1, where FIRE
        // resumes.
        press(SOFT_RIGHT);
        assertEquals(Boolean.FALSE, field("running"));
        assertEquals(1, field("menuState"));
        press(FIRE);
        assertEquals(Boolean.TRUE, field("running"));
        press(SOFT_RIGHT);
        // LEFT moves the prompt to 0, where FIRE ends the MIDlet and MicroEmulator drops its
        // context.
        press(LEFT);
        assertEquals(0, field("menuState"));
        press(FIRE);
        Phone.await("the MIDlet has ended", () -> MIDletBridge.getMIDletContext(Phone.midlet) == null);
    }
}
