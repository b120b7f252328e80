/*
 * Starts the game and checks the unpacked 64 KB ROM image and what the ROM's set-up code left in
 * memory.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void slideshowEndsAndTheThreadUnpacksAndRunsTheRom() {
        Phone.startGame();
        byte[] rom = (byte[]) Phone.field("rom");
        assertEquals(0x10000, rom.length);
        assertEquals("JOYPAD DEMO", new String(rom, 0x134, 11));
        // Entry point: NOP; JP 0x0150.
        assertArrayEquals(new byte[] { 0x00, (byte) 0xC3, 0x50, 0x01 }, slice(rom, 0x100, 4));
        // Tile 1 in bank 2 follows a gap; the gaps themselves are filled with zeros.
        assertArrayEquals(new byte[] { (byte) 0xFF, 0, (byte) 0xFF, 0 }, slice(rom, 0x8000, 4));
        // Every byte from 0x300 up to 0x8000, and from 0x8030 to the end, must be zero.
        assertArrayEquals(new byte[0x8000 - 0x300], slice(rom, 0x300, 0x8000 - 0x300));
        assertArrayEquals(new byte[0x10000 - 0x8030], slice(rom, 0x8030, 0x10000 - 0x8030));
        // Memory 0..0x3FFF holds bank 0 of the ROM.
        assertArrayEquals(slice(rom, 0, 0x4000), slice(Phone.memory(), 0, 0x4000));
        // The ROM ran its set-up: the sprite, the palettes and tile 1 copied out of bank 2.
        assertArrayEquals(new byte[] { 80, 88, 2, 0 }, slice(Phone.memory(), 0xFE00, 4));
        assertEquals(0xE4, Phone.mem(0xFF47));
        assertArrayEquals(slice(rom, 0x8000, 48), slice(Phone.memory(), 0x8010, 48));
    }

    static byte[] slice(byte[] data, int from, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, from, part, 0, length);
        return part;
    }
}
