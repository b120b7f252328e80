/*
 * Checks the emulated CPU with small hand-assembled programs passed to Phone.runCode. That call
 * loads the bytes at 0xC100, points PC at them and lets them run. Every program ends in JR -2, a
 * jump onto itself, so the CPU is parked at a known PC when the test pauses and reads the register
 * snapshot or memory. All tests share the one game started for the class, so each program sets up
 * whatever it relies on.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.mem;
import static unnamed.Phone.runCode;

import org.junit.BeforeClass;
import org.junit.Test;

/** CPU rules, each group run as a small program at 0xC100 that ends in a loop on itself. */
public class CpuTest {
    @BeforeClass
    public static void startGame() {
        Phone.startGame();
    }

    static int u(byte b) {
        return b & 0xff;
    }

    /**
     * Little-endian 16-bit value from two snapshot bytes, e.g. 0x14, 0xC1 give 0xC114; offset 8
     * holds PC and 10 holds SP, where runCode writes PC.
     */
    static int word(byte[] state, int at) {
        return u(state[at]) + (u(state[at + 1]) << 8);
    }

    @Test
    public void compareAndArithmeticSetZeroSubtractAndCarry() throws Exception {
        runCode(0x31, 0x00, 0xC3, // LD SP,0xC300
            0x3E, 0x10, // LD A,0x10
            0xFE, 0x20, 0xF5, // CP 0x20: less; PUSH AF
            0xFE, 0x10, 0xF5, // CP 0x10: equal
            0xFE, 0x05, 0xF5, // CP 0x05: greater
            0xC6, 0xF0, 0xF5, // ADD A,0xF0: 0x100 wraps to 0
            0xD6, 0x01, 0xF5, // SUB 0x01: borrows to 0xFF
            0x18, 0xFE); // JR -2
        // Pairs of (flags, A) from the stack, first push highest: Z 0x80, N 0x40, C 0x10.
        int[][] pushed = { { 0x50, 0x10 }, { 0xC0, 0x10 }, { 0x40, 0x10 }, { 0x90, 0x00 }, { 0x50, 0xFF } };
        // The expected flags hold only Z, N and C; e.g. CP 0x20 on A = 0x10 borrows, giving N|C =
        // 0x50.
        for (int i = 0; i < pushed.length; i++) {
            // PUSH AF stores A at the higher address and F below it, and SP starts at 0xC300 and
            // drops by two per push, so push i has F at 0xC2FE - 2i, e.g. 0xC2FA for i = 2.
            int sp = 0xC2FE - 2 * i;
            assertArrayEquals("push " + i, pushed[i], new int[] { mem(sp), mem(sp + 1) });
        }
    }

    @Test
    public void jumpsCallsAndReturnsFollowTheirConditions() throws Exception {
        // Slots left at 0 run as NOP; the subroutine sits at offset 0x20 and the target that must
        // not be reached sits at 0x30.
        int[] code = new int[0x34];
        int[] main = { 0x31, 0x00, 0xC3, // C100 LD SP,0xC300
            0xCD, 0x20, 0xC1, // C103 CALL 0xC120
            0xAF, // C106 XOR A: Z set
            0xC2, 0x30, 0xC1, // C107 JP NZ,0xC130: not taken
            0xCA, 0x10, 0xC1, // C10A JP Z,0xC110: taken
            0x16, 0xBB, 0x00, // C10D LD D,0xBB (skipped)
            0x16, 0x99, // C110 LD D,0x99
            0x20, 0x02, // C112 JR NZ,+2: not taken
            0x18, 0xFE }; // C114 JR -2
        System.arraycopy(main, 0, code, 0, main.length);
        code[0x20] = 0x0E; // C120 LD C,0x11; RET
        code[0x21] = 0x11;
        code[0x22] = 0xC9;
        code[0x30] = 0x16; // C130 LD D,0xBB; JR -2
        code[0x31] = 0xBB;
        code[0x32] = 0x18;
        code[0x33] = 0xFE;
        byte[] state = runCode(code);
        // PC ends on the self-jump at 0xC114 only if JP Z was taken and JR NZ was not; the loads
        // leave Z set from XOR A.
        assertEquals(0xC114, word(state, 8));
        // SP back at 0xC300 shows that RET popped what CALL pushed.
        assertEquals(0xC300, word(state, 10));
        assertEquals(0x11, u(state[3]));
        assertEquals(0x99, u(state[4]));
        // CALL pushed the address after it, low byte first.
        assertEquals(0xC106, mem(0xC2FE) + (mem(0xC2FF) << 8));
    }

    @Test
    public void writesTo0x2000SwitchTheBankSeenAt0x4000() throws Exception {
        // The third group writes to 0x3000, so that address selects the bank too; B, C, D and E
        // are snapshot bytes 2 to 5.
        byte[] state = runCode(0x3E, 0x01, 0xEA, 0x00, 0x20, 0xFA, 0x00, 0x40, 0x5F, // bank 1 -> E
            0x3E, 0x02, 0xEA, 0x00, 0x20, 0xFA, 0x00, 0x40, 0x47, // bank 2 -> B
            0x3E, 0x09, 0xEA, 0x00, 0x30, 0xFA, 0x00, 0x40, 0x4F, // bank 9 (no such bank) -> C
            0x3E, 0x00, 0xEA, 0x00, 0x20, 0xFA, 0x00, 0x40, 0x57, // bank 0, shown as 1 -> D
            0x18, 0xFE);
        // 0x4000 of bank 2 is the first byte of tile 1 (0xFF); bank 1 has zeros there.
        assertArrayEquals(new int[] { 0xFF, 0xFF, 0x00, 0x00 },
            new int[] { u(state[2]), u(state[3]), u(state[4]), u(state[5]) });
    }

    @Test
    public void aWriteTo0xFF46Copies160BytesToTheSpriteTable() throws Exception {
        byte[] pattern = new byte[160];
        for (int i = 0; i < 160; i++) {
            pattern[i] = (byte) (i * 3 + 1);
        }
        System.arraycopy(pattern, 0, Phone.memory(), 0xC400, 160);
        // A = 0xC4 makes the copy source 0xC400, where the pattern i * 3 + 1, wrapped to a byte,
        // was placed.
        runCode(0x3E, 0xC4, 0xE0, 0x46, 0x18, 0xFE); // LD A,0xC4; LDH (0x46),A
        assertArrayEquals(pattern, StartTest.slice(Phone.memory(), 0xFE00, 160));
        // A source in the bank window is read from the selected bank (2: the tiles).
        runCode(0x3E, 0x02, 0xEA, 0x00, 0x20, 0x3E, 0x40, 0xE0, 0x46, 0x18, 0xFE);
        byte[] rom = (byte[]) Phone.field("rom");
        // Bank 2 starts at 2 * 0x4000 = 0x8000 in the ROM image, so the source 0x4000 reads from
        // there.
        assertArrayEquals(StartTest.slice(rom, 0x8000, 160), StartTest.slice(Phone.memory(), 0xFE00, 160));
    }

    @Test
    public void theTimerReloadsFromTheModuloOnOverflowAndRaisesItsInterrupt() throws Exception {
        runCode(0x3E, 0xF0, 0xE0, 0x06, // TMA = 0xF0
            0x3E, 0xFE, 0xE0, 0x05, // TIMA = 0xFE
            0xAF, 0xE0, 0x0F, // IF = 0
            0x3E, 0x04, 0xE0, 0x07, // TAC: on, one tick per 256 cycles
            0x18, 0xFE);
        assertTrue("interrupt flag 2 raised", (mem(0xFF0F) & 4) != 0);
        // Two ticks take TIMA from 0xFE past 0xFF to the reload value 0xF0, and any later overflow
        // reloads again, so it stays within 0xF0..0xFF.
        assertTrue("TIMA " + mem(0xFF05), mem(0xFF05) >= 0xF0);
    }
}
