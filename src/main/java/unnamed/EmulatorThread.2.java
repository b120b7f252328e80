package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Interprets the program in rom one instruction at a time. All CPU registers live in locals of
 * run(); memory, input bits and the pause, save and load requests are shared through static
 * fields.
 */
public class EmulatorThread implements Runnable {
	// Emulation thread //

	private Image frameImage;
	/**
	 * Indexed directly by CPU address up to 0xFFFF, so it must be at least 0x10000 bytes long.
	 * Reads of 0x4000-0x7FFF go to rom instead, and writes there only change banking state.
	 */
	private static byte[] memory;
	/**
	 * The whole program image. Bank n starts at n * 0x4000, and the 0x4000-0x7FFF window reads
	 * rom[address + bankOffset].
	 */
	private static byte[] rom;
	/**
	 * Exchange buffer of at least 23 bytes, written by a save request and read by a load request,
	 * both served only while paused. Bytes 0-7 are A, the flag byte, B, C, D, E, H, L; 8-11 are PC
	 * and SP low byte first; 12-22 are cycles, drawCounter, bankOffset in two bytes, the two
	 * remainders, scanline, bankIndex, nextEvent and the two key masks.
	 */
	private static byte[] saveHeader;
	/**
	 * Cleared to pause. The execution loop only looks at it when scanline 144 is reached, so a
	 * pause always lands at the start of the vertical blank.
	 */
	private static boolean running;
	private static int[][] paletteTable;
	private static int[] grayLevels;
	private static int[] faked;
	private static int cachedPaletteB;
	private static int cachedPaletteA;
	private static int frameState;
	/**
	 * One flag per 16-byte block of 0x8000-0x97FF, which makes 384 entries. A flag is set only
	 * when a store actually changes a byte in that block.
	 */
	private static boolean[] dirtyTiles;
	/**
	 * Set each time execution resumes. It is not cleared on pause, only when run() returns.
	 */
	private static boolean executing;
	/**
	 * Checked only while paused. Clearing it alone does not stop a running execution loop; running
	 * must also be false.
	 */
	private static boolean alive;
	/**
	 * Another thread sets this false to ask for a snapshot into saveHeader. It becomes true once
	 * the snapshot is written, and it is served only while paused.
	 */
	private static boolean saveDone;
	/**
	 * Another thread sets this false after filling saveHeader. All state is restored from it on
	 * the next pass of the paused loop, and then this becomes true.
	 */
	private static boolean loadDone;
	/**
	 * Bits are set for held keys in the low nibble. They only reach 0xFF00 when the program writes
	 * that register with bit 5 clear.
	 */
	private static int buttonKeys;
	/**
	 * Same layout as buttonKeys. These bits are merged into 0xFF00 when bit 4 of the written value
	 * is clear.
	 */
	private static int directionKeys;
	private static EmulatorCanvas canvas;
	private Graphics graphics;

	/**
	 * Runs until alive is false. The outer loop alternates between a paused phase that serves save
	 * and load requests and an execution phase that ends at scanline 144 once running is false.
	 * Leaving the paused phase resets nothing, so execution continues from the saved or restored
	 * locals.
	 */
	public void run() {
		Graphics graphics = this.graphics;
		initialize();

		// Invariant: pc is an index into code. When code is rom, pc equals the CPU address plus
		// bankOffset. Every jump, call, return and interrupt re-derives both whenever the target
		// may be in the 0x4000-0x7FFF window.
		int pc = 0x100;
		byte[] code = memory;

		// Timer mode (0xFF07 & 3) maps to log2 of the cycles per timer tick. Mode 0 ticks every
		// 256 cycles and mode 1 every 4.
		int[] shifts = new int[] { 8, 2, 4, 6 };

		// Palette bytes last turned into paletteTable entries. They are compared as signed bytes
		// against 0xFF48 and 0xFF49.
		byte lastPaletteB = 0;
		byte lastPaletteA = 0;

		// Toggled by writes to 0x6000-0x7FFF; a written value with bit 0 clear gives 1. While it
		// is 1, writes to 0x4000-0x5FFF supply bank bits 5-6.
		int ramEnabled = 1;
		// Integer division, so a trailing partial bank is not counted. Any bank selection at or
		// above this count is ignored and leaves bankOffset unchanged.
		int numRomBanks = rom.length / 0x4000;

		buttonKeys = 0;
		directionKeys = 0;

		// Divider cycles left over below one 64-cycle step. It is carried to the next scanline so
		// no cycles are lost.
		int cycleRemainder = 0;
		// Timer cycles left over below one tick of the current mode, carried between scanlines.
		int timerRemainder = 0;
		int bankIndex = 0;
		int bankOffset = 0;
		// Cycles spent in the current scanline. It is compared against nextEvent after every
		// instruction and restarts at 6 when a line ends.
		int cycles = 0;

		int scanline = 0;
		// Next point within the scanline: 21 checks interrupts, 64 ends the 0xFF41 mode window,
		// and 114 ends the line.
		int nextEvent = 21;
		int drawCounter = 1; // Frames are drawn every 7th frame
		// Set by HALT and STOP while the halting opcode is re-executed. Interrupt entry advances
		// pc past the opcode when this is set. The timer and divider are not advanced while it is
		// set.
		int skipNext = 0;
		// Master interrupt enable. DI, EI, RETI, HALT and STOP write it, and taking an interrupt
		// clears it.
		int interruptFlag = 0;
		// 1 from scanline 144 until the wrap at 154. HALT fast-forwards to the line end while it
		// is set, and it keeps 0xFF41 mode updates and line drawing off.
		int inVblank = 0;

		// Regs
		int zeroFlag = 1;
		// Flags are kept as 0/1 ints. Half-carry is not tracked, so only Z (0x80), N (0x40) and C
		// (0x10) go into PUSH AF and the save header.
		int subtractFlag = 0;
		int carryFlag = 1;
		// Each 8-bit register holds 0..255 as an int. Instructions wrap their own results back
		// into that range, and the flag logic depends on it.
		int b1_acc = 1;
		int regC = 0x13;
		int regB = 0x00;
		int regE = 0xD8;
		int regD = 0x00;
		int regL = 0x4D;
		int regH = 0x01;
		// Kept in 0..0xFFFF by the masked pushes. Memory is indexed with it directly.
		int sp = 0xFFFE;

		while (alive) {
			// Paused: serve save and load requests
			while (!running) {
				// The only way out of run() besides falling off the outer loop.
				if (!alive) {
					return;
				}
				if (!saveDone) {
					saveHeader[0] = (byte) b1_acc;
					// Flag byte example: Z and C set with interrupts enabled gives 128 + 16 + 8 =
					// 152. Bits 3-0 hold the emulator-only state, so this byte is not the CPU's F
					// register.
					saveHeader[1] = (byte) ((zeroFlag != 0 ? 128 : 0) + (subtractFlag != 0 ? 64 : 0) + (carryFlag != 0 ? 16 : 0)
							+ (interruptFlag != 0 ? 8 : 0) + (skipNext != 0 ? 4 : 0) + (inVblank != 0 ? 2 : 0) + (ramEnabled != 0 ? 1 : 0));
					saveHeader[2] = (byte) regB;
					saveHeader[3] = (byte) regC;
					saveHeader[4] = (byte) regD;
					saveHeader[5] = (byte) regE;
					saveHeader[6] = (byte) regH;
					saveHeader[7] = (byte) regL;
					// Stores the CPU address, not the array index. For example, bankOffset 0x8000
					// with pc 0xC123 in rom gives 0x4123. Load re-adds the offset of the bank
					// restored with it.
					int storedPC = code == memory ? pc : pc - bankOffset;
					saveHeader[8] = (byte) (storedPC & 0xff); // PC
					saveHeader[9] = (byte) (storedPC >>> 8);
					saveHeader[10] = (byte) (sp & 0xff); // SP
					saveHeader[11] = (byte) (sp >>> 8);
					saveHeader[12] = (byte) (cycles & 0xff);
					saveHeader[13] = (byte) drawCounter;
					// bankOffset is a multiple of 0x4000, so bits 12-27 keep all of it. For
					// example, bank 5 gives 0x10000, stored as 0x10 and 0x00.
					saveHeader[14] = (byte) (bankOffset >>> 12 & 0xff); // bankOffset
					saveHeader[15] = (byte) (bankOffset >>> 20);
					saveHeader[16] = (byte) timerRemainder;
					saveHeader[17] = (byte) cycleRemainder;
					saveHeader[18] = (byte) scanline;
					saveHeader[19] = (byte) bankIndex; // bank value
					saveHeader[20] = (byte) nextEvent;
					saveHeader[21] = (byte) buttonKeys;
					saveHeader[22] = (byte) directionKeys;
					saveDone = true;
				}
				if (!loadDone) {
					b1_acc = saveHeader[0] & 0xff;
					// A negative byte means bit 7 (Z) is set.
					byte flogger = saveHeader[1];
					zeroFlag = flogger < 0 ? 1 : 0;
					subtractFlag = (flogger & 0x40) > 0 ? 1 : 0;
					carryFlag = (flogger & 0x10) > 0 ? 1 : 0;
					interruptFlag = (flogger & 8) > 0 ? 1 : 0;
					skipNext = (flogger & 4) > 0 ? 1 : 0;
					inVblank = (flogger & 2) > 0 ? 1 : 0;
					ramEnabled = (flogger & 1) > 0 ? 1 : 0;
					regB = saveHeader[2] & 0xff;
					regC = saveHeader[3] & 0xff;
					regD = saveHeader[4] & 0xff;
					regE = saveHeader[5] & 0xff;
					regH = saveHeader[6] & 0xff;
					regL = saveHeader[7] & 0xff;
					int loadedPC = (saveHeader[8] & 0xff) + ((saveHeader[9] & 0xff) << 8);
					sp = (saveHeader[10] & 0xff) + ((saveHeader[11] & 0xff) << 8);
					cycles = saveHeader[12] & 0xff;
					drawCounter = saveHeader[13] & 0xff;
					bankOffset = ((saveHeader[14] & 0xff) << 12) + ((saveHeader[15] & 0xff) << 20);
					timerRemainder = saveHeader[16] & 0xff;
					cycleRemainder = saveHeader[17] & 0xff;
					scanline = saveHeader[18] & 0xff;
					bankIndex = saveHeader[19] & 0xff;
					nextEvent = saveHeader[20] & 0xff;
					buttonKeys = saveHeader[21] & 0xff;
					directionKeys = saveHeader[22] & 0xff;
					// Rebuilds the pc/code invariant from the restored bankOffset, since saved PCs
					// are CPU addresses.
					if (loadedPC >= 0x4000 && loadedPC < 0x8000) {
						code = rom;
						pc = loadedPC + bankOffset;
					} else {
						code = memory;
						pc = loadedPC;
					}
					frameState = 0;
					// Zeroed so the palette tables are rebuilt on the next draw frame. A palette
					// byte that is itself 0 matches this and is not rebuilt.
					lastPaletteB = 0;
					lastPaletteA = 0;
					loadDone = true;
					try {
						Thread.sleep(50L);
					} catch (InterruptedException e) {
					}
				}
			}

			// Wait until all keys are released
			while (((GameCanvas) canvas).getKeyStates() != 0)
				;

			// Begin emulation!
			executing = true;
			// Entered only after the busy-wait above sees no key held. The loop exits solely
			// through the break at scanline 144 when running is false.
			while (true) {
				// Fetched as a signed byte. Java bytes make 0x80-0xFF negative, and the two
				// switches below split on that.
				byte opcode = code[pc++];
				// 0x00-0x7F use their plain values as cases. 0x80-0xFF appear as value - 256, so
				// 0xC3 (JP) is case -61.
				if (opcode >= 0) {
					switch (opcode) {
					case 0: // NOP
						cycles++;
						break;
					case 1: // LD BC,d16
						// 16-bit immediates are little-endian. For example, bytes 0x34 0x12 give
						// BC = 0x1234.
						regC = code[pc] & 0xff;
						regB = code[pc + 1] & 0xff;
						pc += 2;
						cycles += 3;
						break;
					case 2: // LD (BC),A
						{
							// B is the high byte. regB 0x98 with regC 0x10 gives address 0x9810.
							int addr = regC + (regB << 8);
							// Store dispatch shared by every memory write. 0x9800-0xFEFF and
							// 0xFF70 and above are plain stores. 0x8000-0x97FF also marks the tile
							// block dirty. 0xFF00-0xFF6F goes through the register switch.
							// 0x2000-0x7FFF changes banking state. Writes below 0x2000 match no
							// branch and are dropped.
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = (byte) b1_acc;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								// Compared first so that rewriting an unchanged byte does not mark
								// its tile for redraw.
								if ((memory[addr] & 0xff) != b1_acc) {
									memory[addr] = (byte) b1_acc;
									// Sixteen bytes per block. For example, 0x8123 marks block
									// 0x12 (18).
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										// Keeps bits 4 and 5 of the written value and forces every
										// other bit to 1, so the low nibble starts as all
										// released.
										int select = b1_acc | 0xcf;
										int keys = 0;
										if ((select & 0x10) == 0) {
											keys |= directionKeys;
										}
										if ((select & 0x20) == 0) {
											keys |= buttonKeys;
										}
										// XOR clears the bits of held keys. With direction bits
										// 0x01 held and bit 4 selected, the low nibble reads 0xE.
										memory[0xFF00] = (byte) (keys ^ select);
										break;
									}
								case 0xFF02:
									// A write with bit 0 set completes at once: 0xFF01 reads back
									// 0xFF and bit 3 of 0xFF0F is raised. The value itself is not
									// stored at 0xFF02.
									if ((b1_acc & 1) > 0) {
										memory[0xFF0F] |= 8;
										memory[0xFF01] = -1;
										break;
									}
									memory[0xFF01] = 0;
									break;
								case 0xFF04:
								case 0xFF44:
									// Any write to these two resets them to 0, whatever the value.
									memory[addr] = 0;
									break;
								case 0xFF46:
									{
										// The value selects a 256-byte-aligned source page. The
										// 160 bytes from there are copied to 0xFE00.
										int source = b1_acc << 8;
										if (source >= 0x4000 && source < 0x8000) {
											// A source in the bank window must be read from rom at
											// the current bank, because memory has nothing valid
											// there.
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) b1_acc;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									// The low 7 bits select the bank and replace any upper bits
									// set earlier.
									bankIndex = b1_acc & 0x7f;
									if (numRomBanks > bankIndex) {
										// Banks 0 and 1 both map to offset 0, so selecting bank 0
										// still shows bank 1. Bank 3 gives 0x8000, and address
										// 0x4000 then reads rom[0xC000].
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									// A written value with bit 0 clear sets ramEnabled to 1; bit 0
									// set clears it.
									ramEnabled = (b1_acc & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									// Keeps the low 5 bits and takes bits 5-6 from the value.
									// bankIndex 0x05 with value 2 gives 0x45 (69).
									bankIndex = (bankIndex & 0x1f) + ((b1_acc & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
							cycles += 2;
							break;
						}
					case 3: // INC BC
						// 16-bit increment with carry from C into B; 0x00FF becomes 0x0100. Z and
						// C are left unchanged.
						if (regC < 255) {
							regC++;
						} else {
							regC = 0;
							regB = regB + 1 & 0xff;
						}
						subtractFlag = 0;
						cycles += 2;
						break;
					case 4: // INC B
						// Z comes from the wrap to 0, and C is left unchanged.
						if (regB < 255) {
							regB++;
							zeroFlag = 0;
						} else {
							regB = 0;
							zeroFlag = 1;
						}
						subtractFlag = 0;
						cycles++;
						break;
					case 5: // DEC B
						// The & 0xff turns 0 - 1 into 255.
						regB = regB - 1 & 0xff;
						zeroFlag = regB == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case 6: // LD B,d8
						regB = code[pc++] & 0xff;
						cycles += 2;
						break;
					case 7: // RLCA
						// Rotations of A through these one-byte opcodes always clear Z, unlike the
						// CB-prefixed forms.
						zeroFlag = 0;
						// Bit 7 moves into C and into bit 0. 0x81 (129) gives 129 + 129 - 255 = 3
						// with C set.
						if (b1_acc < 128) {
							carryFlag = 0;
							b1_acc += b1_acc;
						} else {
							carryFlag = 1;
							b1_acc += b1_acc - 255;
						}
						subtractFlag = 0;
						cycles++;
						break;
					case 8: // LD (a16),SP
						{
							int addr = (code[pc] & 0xff) + ((code[pc + 1] & 0xff) << 8);
							pc += 2;
							// Written straight into memory without the store dispatch, so the
							// tile-dirty and banking side effects do not apply.
							memory[addr] = (byte) (sp & 0xff);
							memory[addr + 1] = (byte) (sp >>> 8);
							cycles += 5;
							break;
						}
					case 9: // ADD HL,BC
						// Adds L first and carries into H. L 0xF0 + C 0x20 gives L 0x10 and one
						// extra added to H. C reflects only the carry out of H.
						regL += regC;
						if (regL >= 256) {
							regL -= 256;
							regH += regB + 1;
						} else {
							regH += regB;
						}
						if (regH >= 256) {
							carryFlag = 1;
							regH -= 256;
						} else {
							carryFlag = 0;
						}
						subtractFlag = 0;
						cycles += 2;
						break;
					case 10: // LD A,(BC)
						{
							int addr = regC + (regB << 8);
							// Reads from 0x4000-0x7FFF come from the selected bank. Every other
							// address reads memory directly.
							b1_acc = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							cycles += 2;
							break;
						}
					case 11: // DEC BC
						// 16-bit decrement with borrow from B; 0x0100 becomes 0x00FF.
						if (regC > 0) {
							regC--;
						} else {
							regC = 255;
							regB = regB - 1 & 0xff;
						}
						subtractFlag = 1;
						cycles += 2;
						break;
					case 12: // INC C
						if (regC < 255) {
							regC++;
							zeroFlag = 0;
						} else {
							regC = 0;
							zeroFlag = 1;
						}
						subtractFlag = 0;
						cycles++;
						break;
					case 13: // DEC C
						regC = regC - 1 & 0xff;
						zeroFlag = regC == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case 14: // LD C,d8
						regC = code[pc++] & 0xff;
						cycles += 2;
						break;
					case 15: // RRCA
						zeroFlag = 0;
						// Bit 0 moves into C and into bit 7. 0x03 gives 0x81 with C set.
						if ((b1_acc & 1) > 0) {
							carryFlag = 1;
							b1_acc = (b1_acc >>> 1) + 128;
						} else {
							carryFlag = 0;
							b1_acc >>>= 1;
						}
						subtractFlag = 0;
						cycles++;
						break;
					case 16: // STOP, handled like HALT
						// STOP behaves exactly like HALT; see opcode 118.
						interruptFlag = 1;
						skipNext = 1;
						// Stays on this opcode so it re-executes until an interrupt is taken.
						pc--;
						if (inVblank != 0) {
							// During vblank it jumps straight to the line end, because the 21 and
							// 64 events only run outside vblank.
							cycles = 114;
							break;
						}
						// Skips idle cycles so the pending scanline event fires right after this
						// instruction.
						cycles = nextEvent;
						break;
					case 17: // LD DE,d16
						regE = code[pc] & 0xff;
						regD = code[pc + 1] & 0xff;
						pc += 2;
						cycles += 3;
						break;
					case 18: // LD (DE),A
						{
							int addr = regE + (regD << 8);
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = (byte) b1_acc;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								if ((memory[addr] & 0xff) != b1_acc) {
									memory[addr] = (byte) b1_acc;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										int select = b1_acc | 0xcf;
										int keys = 0;
										if ((select & 0x10) == 0) {
											keys |= directionKeys;
										}
										if ((select & 0x20) == 0) {
											keys |= buttonKeys;
										}
										memory[0xFF00] = (byte) (keys ^ select);
										break;
									}
								case 0xFF02:
									if ((b1_acc & 1) > 0) {
										memory[0xFF0F] |= 8;
										memory[0xFF01] = -1;
										break;
									}
									memory[0xFF01] = 0;
									break;
								case 0xFF04:
								case 0xFF44:
									memory[addr] = 0;
									break;
								case 0xFF46:
									{
										int source = b1_acc << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) b1_acc;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									bankIndex = b1_acc & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (b1_acc & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									bankIndex = (bankIndex & 0x1f) + ((b1_acc & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
							cycles += 2;
							break;
						}
					case 19: // INC DE
						if (regE < 255) {
							regE++;
						} else {
							regE = 0;
							regD = regD + 1 & 0xff;
						}
						subtractFlag = 0;
						cycles += 2;
						break;
					case 20: // INC D
						if (regD < 255) {
							regD++;
							zeroFlag = 0;
						} else {
							regD = 0;
							zeroFlag = 1;
						}
						subtractFlag = 0;
						cycles++;
						break;
					case 21: // DEC D
						regD = regD - 1 & 0xff;
						zeroFlag = regD == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case 22: // LD D,d8
						regD = code[pc++] & 0xff;
						cycles += 2;
						break;
					case 23: // RLA
						zeroFlag = 0;
						if (b1_acc >= 128) {
							// Bit 7 goes to C and the old C enters bit 0. 0x80 with C set gives
							// 0x01 with C set.
							b1_acc = b1_acc + b1_acc - 256 + (carryFlag != 0 ? 1 : 0);
							carryFlag = 1;
						} else {
							b1_acc = b1_acc + b1_acc + (carryFlag != 0 ? 1 : 0);
							carryFlag = 0;
						}
						subtractFlag = 0;
						cycles++;
						break;
					case 24: // JR e
						// The offset is signed and relative to the byte after it. For example,
						// 0xFE (-2) lands back on the JR opcode. The target stays an index into
						// the current code array, so no bank remap happens.
						pc += code[pc] + 1;
						cycles += 3;
						break;
					case 25: // ADD HL,DE
						regL += regE;
						if (regL >= 256) {
							regL -= 256;
							regH += regD + 1;
						} else {
							regH += regD;
						}
						if (regH >= 256) {
							carryFlag = 1;
							regH -= 256;
						} else {
							carryFlag = 0;
						}
						subtractFlag = 0;
						cycles += 2;
						break;
					case 26: // LD A,(DE)
						{
							int addr = regE + (regD << 8);
							b1_acc = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							cycles += 2;
							break;
						}
					case 27: // DEC DE
						if (regE > 0) {
							regE--;
						} else {
							regE = 255;
							regD = regD - 1 & 0xff;
						}
						subtractFlag = 1;
						cycles += 2;
						break;
					case 28: // INC E
						if (regE < 255) {
							regE++;
							zeroFlag = 0;
						} else {
							regE = 0;
							zeroFlag = 1;
						}
						subtractFlag = 0;
						cycles++;
						break;
					case 29: // DEC E
						regE = regE - 1 & 0xff;
						zeroFlag = regE == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case 30: // LD E,d8
						regE = code[pc++] & 0xff;
						cycles += 2;
						break;
					case 31: // RRA
						zeroFlag = 0;
						if ((b1_acc & 1) > 0) {
							b1_acc = (b1_acc >>> 1) + (carryFlag != 0 ? 128 : 0);
							carryFlag = 1;
						} else {
							b1_acc = (b1_acc >>> 1) + (carryFlag != 0 ? 128 : 0);
							carryFlag = 0;
						}
						subtractFlag = 0;
						cycles++;
						break;
					case 32: // JR NZ,e
						if (zeroFlag == 0) {
							pc += code[pc] + 1;
							cycles += 3;
							break;
						}
						// Not taken: only the offset byte is skipped.
						cycles += 2;
						pc++;
						break;
					case 33: // LD HL,d16
						regL = code[pc] & 0xff;
						regH = code[pc + 1] & 0xff;
						pc += 2;
						cycles += 3;
						break;
					case 34: // LD (HL+),A
						{
							int addr = regL + (regH << 8);
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = (byte) b1_acc;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								if ((memory[addr] & 0xff) != b1_acc) {
									memory[addr] = (byte) b1_acc;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										int select = b1_acc | 0xcf;
										int keys = 0;
										if ((select & 0x10) == 0) {
											keys |= directionKeys;
										}
										if ((select & 0x20) == 0) {
											keys |= buttonKeys;
										}
										memory[0xFF00] = (byte) (keys ^ select);
										break;
									}
								case 0xFF02:
									if ((b1_acc & 1) > 0) {
										memory[0xFF0F] |= 8;
										memory[0xFF01] = -1;
										break;
									}
									memory[0xFF01] = 0;
									break;
								case 0xFF04:
								case 0xFF44:
									memory[addr] = 0;
									break;
								case 0xFF46:
									{
										int source = b1_acc << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) b1_acc;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									bankIndex = b1_acc & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (b1_acc & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									bankIndex = (bankIndex & 0x1f) + ((b1_acc & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
							// The store uses HL before the increment. L wraps into H, so 0x00FF
							// becomes 0x0100.
							if (regL < 255) {
								regL++;
							} else {
								regL = 0;
								regH = regH + 1 & 0xff;
							}
							cycles += 2;
							break;
						}
					case 35: // INC HL
						if (regL < 255) {
							regL++;
						} else {
							regL = 0;
							regH = regH + 1 & 0xff;
						}
						subtractFlag = 0;
						cycles += 2;
						break;
					case 36: // INC H
						if (regH < 255) {
							regH++;
							zeroFlag = 0;
						} else {
							regH = 0;
							zeroFlag = 1;
						}
						subtractFlag = 0;
						cycles++;
						break;
					case 37: // DEC H
						regH = regH - 1 & 0xff;
						zeroFlag = regH == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case 38: // LD H,d8
						regH = code[pc++] & 0xff;
						cycles += 2;
						break;
					case 39: // DAA
						if (subtractFlag != 0) {
							int low = b1_acc & 0xf;
							int high = b1_acc & 0xf0;
							b1_acc = low > 9 ? 9 : low;
							if (high > 144) {
								carryFlag = 1;
								b1_acc += 144;
							} else {
								carryFlag = 0;
								b1_acc += high;
							}
						} else {
							if ((b1_acc & 0xf) > 9) {
								b1_acc += 6;
							}
							if (b1_acc > 159) {
								b1_acc -= 160;
								carryFlag = 1;
							} else {
								carryFlag = 0;
							}
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						cycles++;
						break;
					case 40: // JR Z,e
						if (zeroFlag != 0) {
							pc += code[pc] + 1;
							cycles += 3;
							break;
						}
						cycles += 2;
						pc++;
						break;
					case 41: // ADD HL,HL
						regL += regL;
						if (regL >= 256) {
							regL -= 256;
							regH += regH + 1;
						} else {
							regH += regH;
						}
						if (regH >= 256) {
							carryFlag = 1;
							regH -= 256;
						} else {
							carryFlag = 0;
						}
						subtractFlag = 0;
						cycles += 2;
						break;
					case 42: // LD A,(HL+)
						{
							int addr = regL + (regH << 8);
							b1_acc = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							if (regL < 255) {
								regL++;
							} else {
								regL = 0;
								regH = regH + 1 & 0xff;
							}
							cycles += 2;
							break;
						}
					case 43: // DEC HL
						if (regL > 0) {
							regL--;
						} else {
							regL = 255;
							regH = regH - 1 & 0xff;
						}
						subtractFlag = 1;
						cycles += 2;
						break;
					case 44: // INC L
						if (regL < 255) {
							regL++;
							zeroFlag = 0;
						} else {
							regL = 0;
							zeroFlag = 1;
						}
						subtractFlag = 0;
						cycles++;
						break;
					case 45: // DEC L
						regL = regL - 1 & 0xff;
						zeroFlag = regL == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case 46: // LD L,d8
						regL = code[pc++] & 0xff;
						cycles += 2;
						break;
					case 47: // CPL
						// Inverts all eight bits. Z and C are left unchanged.
						b1_acc ^= 0xff;
						subtractFlag = 1;
						cycles++;
						break;
					case 48: // JR NC,e
						if (carryFlag == 0) {
							pc += code[pc] + 1;
							cycles += 3;
							break;
						}
						cycles += 2;
						pc++;
						break;
					case 49: // LD SP,d16
						// The new SP is not remapped. Stack reads and writes index memory with it
						// directly.
						sp = (code[pc] & 0xff) + ((code[pc + 1] & 0xff) << 8);
						pc += 2;
						cycles += 3;
						break;
					case 50: // LD (HL-),A
						{
							int addr = regL + (regH << 8);
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = (byte) b1_acc;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								if ((memory[addr] & 0xff) != b1_acc) {
									memory[addr] = (byte) b1_acc;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										int select = b1_acc | 0xcf;
										int keys = 0;
										if ((select & 0x10) == 0) {
											keys |= directionKeys;
										}
										if ((select & 0x20) == 0) {
											keys |= buttonKeys;
										}
										memory[0xFF00] = (byte) (keys ^ select);
										break;
									}
								case 0xFF02:
									if ((b1_acc & 1) > 0) {
										memory[0xFF0F] |= 8;
										memory[0xFF01] = -1;
										break;
									}
									memory[0xFF01] = 0;
									break;
								case 0xFF04:
								case 0xFF44:
									memory[addr] = 0;
									break;
								case 0xFF46:
									{
										int source = b1_acc << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) b1_acc;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									bankIndex = b1_acc & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (b1_acc & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									bankIndex = (bankIndex & 0x1f) + ((b1_acc & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
							// The store uses HL before the decrement. 0x0100 becomes 0x00FF.
							if (regL > 0) {
								regL--;
							} else {
								regL = 255;
								regH = regH - 1 & 0xff;
							}
							cycles += 2;
							break;
						}
					case 51: // INC SP
						sp++;
						subtractFlag = 0;
						cycles += 2;
						break;
					case 52: // INC (HL)
						{
							int addr = regL + (regH << 8);
							// The byte arithmetic wraps 0xFF to 0x00, so Z is set exactly on that
							// wrap.
							byte value = (byte) (memory[addr] + 1);
							zeroFlag = value == 0 ? 1 : 0;
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = value;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								// Comparing with the still-unchanged memory byte always marks the
								// tile here, since INC changes it.
								if (memory[addr] != value) {
									memory[addr] = value;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										// The byte is signed, so a negative value also sets bits 8
										// and up in select. Only bits 0-5 of the result survive
										// the store.
										int select = value | 0xcf;
										int keys = 0;
										if ((select & 0x10) == 0) {
											keys |= directionKeys;
										}
										if ((select & 0x20) == 0) {
											keys |= buttonKeys;
										}
										memory[0xFF00] = (byte) (keys ^ select);
										break;
									}
								case 0xFF02:
									if ((value & 1) > 0) {
										memory[0xFF0F] |= 8;
										memory[0xFF01] = -1;
										break;
									}
									memory[0xFF01] = 0;
									break;
								case 0xFF04:
								case 0xFF44:
									memory[addr] = 0;
									break;
								case 0xFF46:
									{
										// The & 0xff is needed because value is a signed byte.
										// Without it, pages 0x80-0xFF would give a negative
										// source.
										int source = (value & 0xff) << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = value;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									bankIndex = value & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (value & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									bankIndex = (bankIndex & 0x1f) + ((value & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
							subtractFlag = 0;
							cycles += 3;
							break;
						}
					case 53: // DEC (HL)
						{
							int addr = regL + (regH << 8);
							byte value = (byte) (memory[addr] - 1);
							zeroFlag = value == 0 ? 1 : 0;
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = value;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								if (memory[addr] != value) {
									memory[addr] = value;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										int select = value | 0xcf;
										int keys = 0;
										if ((select & 0x10) == 0) {
											keys |= directionKeys;
										}
										if ((select & 0x20) == 0) {
											keys |= buttonKeys;
										}
										memory[0xFF00] = (byte) (keys ^ select);
										break;
									}
								case 0xFF02:
									if ((value & 1) > 0) {
										memory[0xFF0F] |= 8;
										memory[0xFF01] = -1;
										break;
									}
									memory[0xFF01] = 0;
									break;
								case 0xFF04:
								case 0xFF44:
									memory[addr] = 0;
									break;
								case 0xFF46:
									{
										int source = (value & 0xff) << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = value;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									bankIndex = value & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (value & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									bankIndex = (bankIndex & 0x1f) + ((value & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
							subtractFlag = 1;
							cycles += 3;
							break;
						}
					case 54: // LD (HL),d8
						{
							int addr = regL + (regH << 8);
							// The immediate stays a signed byte because every consumer below masks
							// or casts it as needed.
							byte value = code[pc++];
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = value;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								if (memory[addr] != value) {
									memory[addr] = value;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										int select = value | 0xcf;
										int keys = 0;
										if ((select & 0x10) == 0) {
											keys |= directionKeys;
										}
										if ((select & 0x20) == 0) {
											keys |= buttonKeys;
										}
										memory[0xFF00] = (byte) (keys ^ select);
										break;
									}
								case 0xFF02:
									if ((value & 1) > 0) {
										memory[0xFF0F] |= 8;
										memory[0xFF01] = -1;
										break;
									}
									memory[0xFF01] = 0;
									break;
								case 0xFF04:
								case 0xFF44:
									memory[addr] = 0;
									break;
								case 0xFF46:
									{
										int source = (value & 0xff) << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = value;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									bankIndex = value & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (value & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									bankIndex = (bankIndex & 0x1f) + ((value & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
							cycles += 3;
							break;
						}
					case 55: // SCF
						carryFlag = 1;
						subtractFlag = 0;
						cycles++;
						break;
					case 56: // JR C,e
						if (carryFlag != 0) {
							pc += code[pc] + 1;
							cycles += 3;
							break;
						}
						cycles += 2;
						pc++;
						break;
					case 57: // ADD HL,SP
						// Same carry chain as ADD HL,BC, with SP split into its low and high
						// bytes.
						regL += sp & 0xff;
						if (regL >= 256) {
							regL -= 256;
							regH += (sp >>> 8) + 1;
						} else {
							regH += sp >>> 8;
						}
						if (regH >= 256) {
							carryFlag = 1;
							regH -= 256;
						} else {
							carryFlag = 0;
						}
						subtractFlag = 0;
						cycles += 2;
						break;
					case 58: // LD A,(HL-)
						{
							int addr = regL + (regH << 8);
							b1_acc = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							if (regL > 0) {
								regL--;
							} else {
								regL = 255;
								regH = regH - 1 & 0xff;
							}
							cycles += 2;
							break;
						}
					case 59: // DEC SP
						sp--;
						subtractFlag = 1;
						cycles += 2;
						break;
					case 60: // INC A
						if (b1_acc < 255) {
							b1_acc++;
							zeroFlag = 0;
						} else {
							b1_acc = 0;
							zeroFlag = 1;
						}
						subtractFlag = 0;
						cycles++;
						break;
					case 61: // DEC A
						b1_acc = b1_acc - 1 & 0xff;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case 62: // LD A,d8
						b1_acc = code[pc++] & 0xff;
						cycles += 2;
						break;
					case 63: // CCF
						// Inverts C. Z is left unchanged.
						carryFlag = carryFlag == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					// LD r,r'
					case 64:
						// LD r,r with the same register only costs a cycle.
						cycles++;
						break;
					case 65:
						regB = regC;
						cycles++;
						break;
					case 66:
						regB = regD;
						cycles++;
						break;
					case 67:
						regB = regE;
						cycles++;
						break;
					case 68:
						regB = regH;
						cycles++;
						break;
					case 69:
						regB = regL;
						cycles++;
						break;
					case 70:
						{
							int addr = regL + (regH << 8);
							// Register loads from (HL) follow the same bank window rule as other
							// reads.
							regB = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							cycles += 2;
							break;
						}
					case 71:
						regB = b1_acc;
						cycles++;
						break;
					case 72:
						regC = regB;
						cycles++;
						break;
					case 73:
						cycles++;
						break;
					case 74:
						regC = regD;
						cycles++;
						break;
					case 75:
						regC = regE;
						cycles++;
						break;
					case 76:
						regC = regH;
						cycles++;
						break;
					case 77:
						regC = regL;
						cycles++;
						break;
					case 78:
						{
							int addr = regL + (regH << 8);
							regC = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							cycles += 2;
							break;
						}
					case 79:
						regC = b1_acc;
						cycles++;
						break;
					case 80:
						regD = regB;
						cycles++;
						break;
					case 81:
						regD = regC;
						cycles++;
						break;
					case 82:
						cycles++;
						break;
					case 83:
						regD = regE;
						cycles++;
						break;
					case 84:
						regD = regH;
						cycles++;
						break;
					case 85:
						regD = regL;
						cycles++;
						break;
					case 86:
						{
							int addr = regL + (regH << 8);
							regD = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							cycles += 2;
							break;
						}
					case 87:
						regD = b1_acc;
						cycles++;
						break;
					case 88:
						regE = regB;
						cycles++;
						break;
					case 89:
						regE = regC;
						cycles++;
						break;
					case 90:
						regE = regD;
						cycles++;
						break;
					case 91:
						cycles++;
						break;
					case 92:
						regE = regH;
						cycles++;
						break;
					case 93:
						regE = regL;
						cycles++;
						break;
					case 94:
						{
							int addr = regL + (regH << 8);
							regE = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							cycles += 2;
							break;
						}
					case 95:
						regE = b1_acc;
						cycles++;
						break;
					case 96:
						regH = regB;
						cycles++;
						break;
					case 97:
						regH = regC;
						cycles++;
						break;
					case 98:
						regH = regD;
						cycles++;
						break;
					case 99:
						regH = regE;
						cycles++;
						break;
					case 100:
						cycles++;
						break;
					case 101:
						regH = regL;
						cycles++;
						break;
					case 102:
						{
							int addr = regL + (regH << 8);
							regH = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							cycles += 2;
							break;
						}
					case 103:
						regH = b1_acc;
						cycles++;
						break;
					case 104:
						regL = regB;
						cycles++;
						break;
					case 105:
						regL = regC;
						cycles++;
						break;
					case 106:
						regL = regD;
						cycles++;
						break;
					case 107:
						regL = regE;
						cycles++;
						break;
					case 108:
						regL = regH;
						cycles++;
						break;
					case 109:
						cycles++;
						break;
					case 110:
						{
							int addr = regL + (regH << 8);
							regL = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							cycles += 2;
							break;
						}
					case 111:
						regL = b1_acc;
						cycles++;
						break;
					case 112: // LD (HL),B
						{
							int addr = regL + (regH << 8);
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = (byte) regB;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								if ((memory[addr] & 0xff) != regB) {
									memory[addr] = (byte) regB;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										int select = regB | 0xcf;
										int keys = 0;
										if ((select & 0x10) == 0) {
											keys |= directionKeys;
										}
										if ((select & 0x20) == 0) {
											keys |= buttonKeys;
										}
										memory[0xFF00] = (byte) (keys ^ select);
										break;
									}
								case 0xFF02:
									if ((regB & 1) > 0) {
										memory[0xFF0F] |= 8;
										memory[0xFF01] = -1;
										break;
									}
									memory[0xFF01] = 0;
									break;
								case 0xFF04:
								case 0xFF44:
									memory[addr] = 0;
									break;
								case 0xFF46:
									{
										int source = regB << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) regB;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									bankIndex = regB & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (regB & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									bankIndex = (bankIndex & 0x1f) + ((regB & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
							cycles += 2;
							break;
						}
					case 113: // LD (HL),C
						{
							int addr = regL + (regH << 8);
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = (byte) regC;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								if ((memory[addr] & 0xff) != regC) {
									memory[addr] = (byte) regC;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										int select = regC | 0xcf;
										int keys = 0;
										if ((select & 0x10) == 0) {
											keys |= directionKeys;
										}
										if ((select & 0x20) == 0) {
											keys |= buttonKeys;
										}
										memory[0xFF00] = (byte) (keys ^ select);
										break;
									}
								case 0xFF02:
									if ((regC & 1) > 0) {
										memory[0xFF0F] |= 8;
										memory[0xFF01] = -1;
										break;
									}
									memory[0xFF01] = 0;
									break;
								case 0xFF04:
								case 0xFF44:
									memory[addr] = 0;
									break;
								case 0xFF46:
									{
										int source = regC << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) regC;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									bankIndex = regC & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (regC & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									bankIndex = (bankIndex & 0x1f) + ((regC & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
							cycles += 2;
							break;
						}
					case 114: // LD (HL),D
						{
							int addr = regL + (regH << 8);
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = (byte) regD;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								if ((memory[addr] & 0xff) != regD) {
									memory[addr] = (byte) regD;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										int select = regD | 0xcf;
										int keys = 0;
										if ((select & 0x10) == 0) {
											keys |= directionKeys;
										}
										if ((select & 0x20) == 0) {
											keys |= buttonKeys;
										}
										memory[0xFF00] = (byte) (keys ^ select);
										break;
									}
								case 0xFF02:
									if ((regD & 1) > 0) {
										memory[0xFF0F] |= 8;
										memory[0xFF01] = -1;
										break;
									}
									memory[0xFF01] = 0;
									break;
								case 0xFF04:
								case 0xFF44:
									memory[addr] = 0;
									break;
								case 0xFF46:
									{
										int source = regD << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) regD;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									bankIndex = regD & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (regD & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									bankIndex = (bankIndex & 0x1f) + ((regD & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
							cycles += 2;
							break;
						}
					case 115: // LD (HL),E
						{
							int addr = regL + (regH << 8);
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = (byte) regE;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								if ((memory[addr] & 0xff) != regE) {
									memory[addr] = (byte) regE;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										int select = regE | 0xcf;
										int keys = 0;
										if ((select & 0x10) == 0) {
											keys |= directionKeys;
										}
										if ((select & 0x20) == 0) {
											keys |= buttonKeys;
										}
										memory[0xFF00] = (byte) (keys ^ select);
										break;
									}
								case 0xFF02:
									if ((regE & 1) > 0) {
										memory[0xFF0F] |= 8;
										memory[0xFF01] = -1;
										break;
									}
									memory[0xFF01] = 0;
									break;
								case 0xFF04:
								case 0xFF44:
									memory[addr] = 0;
									break;
								case 0xFF46:
									{
										int source = regE << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) regE;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									bankIndex = regE & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (regE & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									bankIndex = (bankIndex & 0x1f) + ((regE & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
							cycles += 2;
							break;
						}
					case 116: // LD (HL),H
						{
							int addr = regL + (regH << 8);
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = (byte) regH;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								if ((memory[addr] & 0xff) != regH) {
									memory[addr] = (byte) regH;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										int select = regH | 0xcf;
										int keys = 0;
										if ((select & 0x10) == 0) {
											keys |= directionKeys;
										}
										if ((select & 0x20) == 0) {
											keys |= buttonKeys;
										}
										memory[0xFF00] = (byte) (keys ^ select);
										break;
									}
								case 0xFF02:
									if ((regH & 1) > 0) {
										memory[0xFF0F] |= 8;
										memory[0xFF01] = -1;
										break;
									}
									memory[0xFF01] = 0;
									break;
								case 0xFF04:
								case 0xFF44:
									memory[addr] = 0;
									break;
								case 0xFF46:
									{
										int source = regH << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) regH;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									bankIndex = regH & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (regH & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									bankIndex = (bankIndex & 0x1f) + ((regH & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
							cycles += 2;
							break;
						}
					case 117: // LD (HL),L
						{
							int addr = regL + (regH << 8);
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = (byte) regL;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								if ((memory[addr] & 0xff) != regL) {
									memory[addr] = (byte) regL;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										int select = regL | 0xcf;
										int keys = 0;
										if ((select & 0x10) == 0) {
											keys |= directionKeys;
										}
										if ((select & 0x20) == 0) {
											keys |= buttonKeys;
										}
										memory[0xFF00] = (byte) (keys ^ select);
										break;
									}
								case 0xFF02:
									if ((regL & 1) > 0) {
										memory[0xFF0F] |= 8;
										memory[0xFF01] = -1;
										break;
									}
									memory[0xFF01] = 0;
									break;
								case 0xFF04:
								case 0xFF44:
									memory[addr] = 0;
									break;
								case 0xFF46:
									{
										int source = regL << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) regL;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									bankIndex = regL & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (regL & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									bankIndex = (bankIndex & 0x1f) + ((regL & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
							cycles += 2;
							break;
						}
					case 118: // HALT
						// Forces interrupts on and parks pc on this opcode. Only the interrupt
						// check at event 21 resumes execution, stepping pc past HALT first.
						interruptFlag = 1;
						skipNext = 1;
						pc--;
						if (inVblank != 0) {
							cycles = 114;
							break;
						}
						cycles = nextEvent;
						break;
					case 119: // LD (HL),A
						{
							int addr = regL + (regH << 8);
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = (byte) b1_acc;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								if ((memory[addr] & 0xff) != b1_acc) {
									memory[addr] = (byte) b1_acc;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										int select = b1_acc | 0xcf;
										int keys = 0;
										if ((select & 0x10) == 0) {
											keys |= directionKeys;
										}
										if ((select & 0x20) == 0) {
											keys |= buttonKeys;
										}
										memory[0xFF00] = (byte) (keys ^ select);
										break;
									}
								case 0xFF02:
									if ((b1_acc & 1) > 0) {
										memory[0xFF0F] |= 8;
										memory[0xFF01] = -1;
										break;
									}
									memory[0xFF01] = 0;
									break;
								case 0xFF04:
								case 0xFF44:
									memory[addr] = 0;
									break;
								case 0xFF46:
									{
										int source = b1_acc << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) b1_acc;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									bankIndex = b1_acc & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (b1_acc & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									bankIndex = (bankIndex & 0x1f) + ((b1_acc & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
							cycles += 2;
							break;
						}
					case 120:
						b1_acc = regB;
						cycles++;
						break;
					case 121:
						b1_acc = regC;
						cycles++;
						break;
					case 122:
						b1_acc = regD;
						cycles++;
						break;
					case 123:
						b1_acc = regE;
						cycles++;
						break;
					case 124:
						b1_acc = regH;
						cycles++;
						break;
					case 125:
						b1_acc = regL;
						cycles++;
						break;
					case 126:
						{
							int addr = regL + (regH << 8);
							b1_acc = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							cycles += 2;
							break;
						}
					case 127:
						cycles++;
						break;
					// Opcodes not listed here consume their one byte and add no cycles.
					default:
						break;
					}
				} else {
					// Label targeted by the CB handler. Its nested switches break straight out of
					// the opcode switch to the event check below.
					highOps: switch (opcode) {
					case -128: // ADD A,B
						// Overflow past 255 sets C and wraps. 200 + 100 gives 44 with C set.
						b1_acc += regB;
						if (b1_acc >= 256) {
							carryFlag = 1;
							b1_acc -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -127: // ADD A,C
						b1_acc += regC;
						if (b1_acc >= 256) {
							carryFlag = 1;
							b1_acc -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -126: // ADD A,D
						b1_acc += regD;
						if (b1_acc >= 256) {
							carryFlag = 1;
							b1_acc -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -125: // ADD A,E
						b1_acc += regE;
						if (b1_acc >= 256) {
							carryFlag = 1;
							b1_acc -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -124: // ADD A,H
						b1_acc += regH;
						if (b1_acc >= 256) {
							carryFlag = 1;
							b1_acc -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -123: // ADD A,L
						b1_acc += regL;
						if (b1_acc >= 256) {
							carryFlag = 1;
							b1_acc -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -122: // ADD A,(HL)
						{
							int addr = regL + (regH << 8);
							b1_acc += (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							if (b1_acc >= 256) {
								carryFlag = 1;
								b1_acc -= 256;
							} else {
								carryFlag = 0;
							}
							zeroFlag = b1_acc == 0 ? 1 : 0;
							subtractFlag = 0;
							cycles += 2;
							break;
						}
					case -121: // ADD A,A
						b1_acc += b1_acc;
						if (b1_acc >= 256) {
							carryFlag = 1;
							b1_acc -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -120: // ADC A,B
						// The old carry is added in. 255 + 0 with C set gives 0 with C and Z set.
						b1_acc += regB + (carryFlag != 0 ? 1 : 0);
						if (b1_acc >= 256) {
							carryFlag = 1;
							b1_acc -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -119: // ADC A,C
						b1_acc += regC + (carryFlag != 0 ? 1 : 0);
						if (b1_acc >= 256) {
							carryFlag = 1;
							b1_acc -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -118: // ADC A,D
						b1_acc += regD + (carryFlag != 0 ? 1 : 0);
						if (b1_acc >= 256) {
							carryFlag = 1;
							b1_acc -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -117: // ADC A,E
						b1_acc += regE + (carryFlag != 0 ? 1 : 0);
						if (b1_acc >= 256) {
							carryFlag = 1;
							b1_acc -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -116: // ADC A,H
						b1_acc += regH + (carryFlag != 0 ? 1 : 0);
						if (b1_acc >= 256) {
							carryFlag = 1;
							b1_acc -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -115: // ADC A,L
						b1_acc += regL + (carryFlag != 0 ? 1 : 0);
						if (b1_acc >= 256) {
							carryFlag = 1;
							b1_acc -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -114: // ADC A,(HL)
						{
							int addr = regL + (regH << 8);
							b1_acc += ((addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff)
									+ (carryFlag != 0 ? 1 : 0);
							if (b1_acc >= 256) {
								carryFlag = 1;
								b1_acc -= 256;
							} else {
								carryFlag = 0;
							}
							zeroFlag = b1_acc == 0 ? 1 : 0;
							subtractFlag = 0;
							cycles += 2;
							break;
						}
					case -113: // ADC A,A
						b1_acc += b1_acc + (carryFlag != 0 ? 1 : 0);
						if (b1_acc >= 256) {
							carryFlag = 1;
							b1_acc -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -112: // SUB B
						// Borrow sets C and wraps. 5 - 7 gives 254 with C set; Z can only be set
						// without a borrow.
						b1_acc -= regB;
						if (b1_acc < 0) {
							carryFlag = 1;
							zeroFlag = 0;
							b1_acc += 256;
						} else {
							carryFlag = 0;
							zeroFlag = b1_acc == 0 ? 1 : 0;
						}
						subtractFlag = 1;
						cycles++;
						break;
					case -111: // SUB C
						b1_acc -= regC;
						if (b1_acc < 0) {
							carryFlag = 1;
							zeroFlag = 0;
							b1_acc += 256;
						} else {
							carryFlag = 0;
							zeroFlag = b1_acc == 0 ? 1 : 0;
						}
						subtractFlag = 1;
						cycles++;
						break;
					case -110: // SUB D
						b1_acc -= regD;
						if (b1_acc < 0) {
							carryFlag = 1;
							zeroFlag = 0;
							b1_acc += 256;
						} else {
							carryFlag = 0;
							zeroFlag = b1_acc == 0 ? 1 : 0;
						}
						subtractFlag = 1;
						cycles++;
						break;
					case -109: // SUB E
						b1_acc -= regE;
						if (b1_acc < 0) {
							carryFlag = 1;
							zeroFlag = 0;
							b1_acc += 256;
						} else {
							carryFlag = 0;
							zeroFlag = b1_acc == 0 ? 1 : 0;
						}
						subtractFlag = 1;
						cycles++;
						break;
					case -108: // SUB H
						b1_acc -= regH;
						if (b1_acc < 0) {
							carryFlag = 1;
							zeroFlag = 0;
							b1_acc += 256;
						} else {
							carryFlag = 0;
							zeroFlag = b1_acc == 0 ? 1 : 0;
						}
						subtractFlag = 1;
						cycles++;
						break;
					case -107: // SUB L
						b1_acc -= regL;
						if (b1_acc < 0) {
							carryFlag = 1;
							zeroFlag = 0;
							b1_acc += 256;
						} else {
							carryFlag = 0;
							zeroFlag = b1_acc == 0 ? 1 : 0;
						}
						subtractFlag = 1;
						cycles++;
						break;
					case -106: // SUB (HL)
						{
							int addr = regL + (regH << 8);
							b1_acc -= (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							if (b1_acc < 0) {
								carryFlag = 1;
								zeroFlag = 0;
								b1_acc += 256;
							} else {
								carryFlag = 0;
								zeroFlag = b1_acc == 0 ? 1 : 0;
							}
							subtractFlag = 1;
							cycles += 2;
							break;
						}
					case -105: // SUB A
						// Subtracting A from itself always gives 0 with Z set and C clear.
						b1_acc = 0;
						carryFlag = 0;
						zeroFlag = 1;
						subtractFlag = 1;
						cycles++;
						break;
					case -104: // SBC A,B
						// The carry adds to the subtrahend before the subtraction. 0 - (0 + 1)
						// gives 255 with C set.
						b1_acc -= regB + (carryFlag != 0 ? 1 : 0);
						if (b1_acc < 0) {
							carryFlag = 1;
							b1_acc += 256;
						} else {
							carryFlag = 0;
							int zero = b1_acc == 0 ? 1 : 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -103: // SBC A,C
						b1_acc -= regC + (carryFlag != 0 ? 1 : 0);
						if (b1_acc < 0) {
							carryFlag = 1;
							b1_acc += 256;
						} else {
							carryFlag = 0;
							int zero = b1_acc == 0 ? 1 : 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -102: // SBC A,D
						b1_acc -= regD + (carryFlag != 0 ? 1 : 0);
						if (b1_acc < 0) {
							carryFlag = 1;
							b1_acc += 256;
						} else {
							carryFlag = 0;
							int zero = b1_acc == 0 ? 1 : 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -101: // SBC A,E
						b1_acc -= regE + (carryFlag != 0 ? 1 : 0);
						if (b1_acc < 0) {
							carryFlag = 1;
							b1_acc += 256;
						} else {
							carryFlag = 0;
							int zero = b1_acc == 0 ? 1 : 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -100: // SBC A,H
						b1_acc -= regH + (carryFlag != 0 ? 1 : 0);
						if (b1_acc < 0) {
							carryFlag = 1;
							b1_acc += 256;
						} else {
							carryFlag = 0;
							int zero = b1_acc == 0 ? 1 : 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -99: // SBC A,L
						b1_acc -= regL + (carryFlag != 0 ? 1 : 0);
						if (b1_acc < 0) {
							carryFlag = 1;
							b1_acc += 256;
						} else {
							carryFlag = 0;
							int zero = b1_acc == 0 ? 1 : 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -98: // SBC A,(HL)
						{
							int addr = regL + (regH << 8);
							b1_acc -= ((addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff)
									+ (carryFlag != 0 ? 1 : 0);
							if (b1_acc < 0) {
								carryFlag = 1;
								b1_acc += 256;
							} else {
								carryFlag = 0;
								int zero = b1_acc == 0 ? 1 : 0;
							}
							zeroFlag = b1_acc == 0 ? 1 : 0;
							subtractFlag = 1;
							cycles += 2;
							break;
						}
					case -97: // SBC A,A
						// A - A - C leaves 255 when C was set and 0 otherwise. C itself is left
						// unchanged.
						if (carryFlag != 0) {
							b1_acc = 255;
							zeroFlag = 0;
						} else {
							b1_acc = 0;
							zeroFlag = 1;
						}
						subtractFlag = 1;
						cycles++;
						break;
					case -96: // AND B
						b1_acc &= regB;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -95: // AND C
						b1_acc &= regC;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -94: // AND D
						b1_acc &= regD;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -93: // AND E
						b1_acc &= regE;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -92: // AND H
						b1_acc &= regH;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -91: // AND L
						b1_acc &= regL;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -90: // AND (HL)
						{
							int addr = regL + (regH << 8);
							b1_acc &= (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							zeroFlag = b1_acc == 0 ? 1 : 0;
							carryFlag = 0;
							subtractFlag = 0;
							cycles += 2;
							break;
						}
					case -89: // AND A
						// ANDing A with itself leaves A alone; only the flags change.
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -88: // XOR B
						b1_acc ^= regB;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -87: // XOR C
						b1_acc ^= regC;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -86: // XOR D
						b1_acc ^= regD;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -85: // XOR E
						b1_acc ^= regE;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -84: // XOR H
						b1_acc ^= regH;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -83: // XOR L
						b1_acc ^= regL;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -82: // XOR (HL)
						{
							int addr = regL + (regH << 8);
							b1_acc ^= (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							zeroFlag = b1_acc == 0 ? 1 : 0;
							carryFlag = 0;
							subtractFlag = 0;
							cycles += 2;
							break;
						}
					case -81: // XOR A
						b1_acc = 0;
						zeroFlag = 1;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -80: // OR B
						b1_acc |= regB;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -79: // OR C
						b1_acc |= regC;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -78: // OR D
						b1_acc |= regD;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -77: // OR E
						b1_acc |= regE;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -76: // OR H
						b1_acc |= regH;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -75: // OR L
						b1_acc |= regL;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -74: // OR (HL)
						{
							int addr = regL + (regH << 8);
							b1_acc |= (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							zeroFlag = b1_acc == 0 ? 1 : 0;
							carryFlag = 0;
							subtractFlag = 0;
							cycles += 2;
							break;
						}
					case -73: // OR A
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -72: // CP B
						// Compares without storing a result. Z means equal and C means A is below
						// the operand.
						zeroFlag = b1_acc == regB ? 1 : 0;
						carryFlag = b1_acc < regB ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -71: // CP C
						zeroFlag = b1_acc == regC ? 1 : 0;
						carryFlag = b1_acc < regC ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -70: // CP D
						zeroFlag = b1_acc == regD ? 1 : 0;
						carryFlag = b1_acc < regD ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -69: // CP E
						zeroFlag = b1_acc == regE ? 1 : 0;
						carryFlag = b1_acc < regE ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -68: // CP H
						zeroFlag = b1_acc == regH ? 1 : 0;
						carryFlag = b1_acc < regH ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -67: // CP L
						zeroFlag = b1_acc == regL ? 1 : 0;
						carryFlag = b1_acc < regL ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -66: // CP (HL)
						{
							int addr = regL + (regH << 8);
							int value = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							zeroFlag = b1_acc == value ? 1 : 0;
							carryFlag = b1_acc < value ? 1 : 0;
							subtractFlag = 1;
							cycles += 2;
							break;
						}
					case -65: // CP A
						zeroFlag = 1;
						carryFlag = 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -64: // RET NZ
						if (zeroFlag == 0) {
							// Java evaluates left to right, so the first pop is the low byte and
							// the second the high byte.
							int target = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
							// Return addresses are CPU addresses and must be remapped into rom for
							// the bank window.
							if (target >= 0x4000 && target < 0x8000) {
								code = rom;
								pc = target + bankOffset;
							} else {
								code = memory;
								pc = target;
							}
							cycles += 5;
							break;
						}
						cycles += 2;
						break;
					case -63: // POP BC
						// Low byte first. A pop from the bank window reads rom at the current
						// bank.
						regC = (sp >= 0x4000 && sp < 0x8000 ? rom[bankOffset + sp++] : memory[sp++]) & 0xff;
						regB = (sp >= 0x4000 && sp < 0x8000 ? rom[bankOffset + sp++] : memory[sp++]) & 0xff;
						cycles += 3;
						break;
					case -62: // JP NZ,a16
						if (zeroFlag == 0) {
							// The target is read from the operand before code and pc are replaced.
							int target = (code[pc] & 0xff) + ((code[pc + 1] & 0xff) << 8);
							if (target >= 0x4000 && target < 0x8000) {
								code = rom;
								pc = target + bankOffset;
							} else {
								code = memory;
								pc = target;
							}
							cycles += 4;
							break;
						}
						// Not taken: only the two operand bytes are skipped.
						pc += 2;
						cycles += 3;
						break;
					case -61: // JP a16
						{
							int target = (code[pc] & 0xff) + ((code[pc + 1] & 0xff) << 8);
							if (target >= 0x4000 && target < 0x8000) {
								code = rom;
								pc = target + bankOffset;
							} else {
								code = memory;
								pc = target;
							}
							cycles += 4;
							break;
						}
					case -60: // CALL NZ,a16
						if (zeroFlag == 0) {
							// Returns to the instruction after the two operand bytes, converted
							// from a rom index back to a CPU address. For example, pc 0xC201 in
							// rom with bankOffset 0x8000 pushes 0x4203.
							int adjustedPC = (code == memory ? pc : pc - bankOffset) + 2;
							// Masked so SP wraps from 0x0000 to 0xFFFE instead of going negative.
							sp = sp - 2 & 0xFFFF;
							memory[sp] = (byte) (adjustedPC & 0xff);
							memory[sp + 1] = (byte) (adjustedPC >>> 8);
							// Read after the push but before code and pc change, so it still
							// addresses the operand bytes.
							int target = (code[pc] & 0xff) + ((code[pc + 1] & 0xff) << 8);
							if (target >= 0x4000 && target < 0x8000) {
								code = rom;
								pc = target + bankOffset;
							} else {
								code = memory;
								pc = target;
							}
							cycles += 6;
							break;
						}
						cycles += 3;
						pc += 2;
						break;
					case -59: // PUSH BC
						// Low register at SP and high at SP + 1, matching the pop order.
						sp = sp - 2 & 0xFFFF;
						memory[sp] = (byte) regC;
						memory[sp + 1] = (byte) regB;
						cycles += 4;
						break;
					case -58: // ADD A,d8
						b1_acc += code[pc++] & 0xff;
						if (b1_acc >= 256) {
							carryFlag = 1;
							b1_acc -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles += 2;
						break;
					case -57: // RST $00
						{
							// RST has no operand, so the return address is pc itself. The two
							// pre-decrements leave the low byte at SP, as CALL does.
							int returnPC = code == memory ? pc : pc - bankOffset;
							memory[--sp] = (byte) (returnPC >>> 8);
							memory[--sp] = (byte) (returnPC & 0xff);
							// Restart vectors are below 0x4000, so they always execute from
							// memory.
							code = memory;
							pc = 0x00;
							cycles += 4;
							break;
						}
					case -56: // RET Z
						if (zeroFlag != 0) {
							int target = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
							if (target >= 0x4000 && target < 0x8000) {
								code = rom;
								pc = target + bankOffset;
							} else {
								code = memory;
								pc = target;
							}
							cycles += 5;
							break;
						}
						cycles += 2;
						break;
					case -55: // RET
						{
							int target = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
							if (target >= 0x4000 && target < 0x8000) {
								code = rom;
								pc = target + bankOffset;
							} else {
								code = memory;
								pc = target;
							}
							cycles += 4;
							break;
						}
					case -54: // JP Z,a16
						if (zeroFlag != 0) {
							int target = (code[pc] & 0xff) + ((code[pc + 1] & 0xff) << 8);
							if (target >= 0x4000 && target < 0x8000) {
								code = rom;
								pc = target + bankOffset;
							} else {
								code = memory;
								pc = target;
							}
							cycles += 4;
							break;
						}
						pc += 2;
						cycles += 3;
						break;
					case -53: // CB instructions
						{
							// Base cost of every CB-prefixed instruction. The (HL) forms add 2
							// more and BIT (HL) adds 1.
							cycles += 3;
							byte cbOpcode = code[pc++];
							// Negative second bytes are 0x80-0xFF: 0x80-0xBF are RES and 0xC0-0xFF
							// are SET. Non-negative ones are rotates and shifts below 64 and BIT
							// from 64 to 127.
							if (cbOpcode < 0) {
								// The unsigned shift of a negative int keeps the bit number in the
								// low bits, and Java uses only the low 5 bits of the shift count.
								// 0x88 (-120) gives 0x1FFFFFF1 - 16 = 0x1FFFFFE1, so bit 1 and
								// mask 0xFD.
								if (cbOpcode < -64) {
									// RES b,r
									int mask = 255 - (1 << (cbOpcode >>> 3) - 16);
									switch (cbOpcode & 7) {
									case 0:
										regB &= mask;
										break highOps;
									case 1:
										regC &= mask;
										break highOps;
									case 2:
										regD &= mask;
										break highOps;
									case 3:
										regE &= mask;
										break highOps;
									case 4:
										regH &= mask;
										break highOps;
									case 5:
										regL &= mask;
										break highOps;
									case 6:
										// Written straight into memory, so the store dispatch and
										// its side effects do not apply.
										memory[regL + (regH << 8)] &= mask;
										cycles += 2;
										break highOps;
									case 7:
										b1_acc &= mask;
										break highOps;
									default:
										break highOps;
									}
								}
								// SET b,r
								int mask = 1 << (cbOpcode >>> 3 & 7);
								// Bits 3-5 give the bit number. 0xC0 (-64) becomes 0x1FFFFFF8
								// after the unsigned shift, & 7 gives bit 0, and 0xD8 gives bit 3
								// and mask 8.
								switch (cbOpcode & 7) {
								case 0:
									regB |= mask;
									break highOps;
								case 1:
									regC |= mask;
									break highOps;
								case 2:
									regD |= mask;
									break highOps;
								case 3:
									regE |= mask;
									break highOps;
								case 4:
									regH |= mask;
									break highOps;
								case 5:
									regL |= mask;
									break highOps;
								case 6:
									memory[regL + (regH << 8)] |= mask;
									cycles += 2;
									break highOps;
								case 7:
									b1_acc |= mask;
									break highOps;
								default:
									break highOps;
								}
							}
							// All rotates, shifts, swaps and BIT tests clear N. RES and SET left
							// above without touching it.
							subtractFlag = 0;
							if (cbOpcode < 64) { // Rotates, shifts and swaps
								switch (cbOpcode) {
								case 0: // RLC B
									if (regB < 128) {
										regB += regB;
										carryFlag = 0;
										zeroFlag = regB == 0 ? 1 : 0;
										break highOps;
									}
									// Top bit into C and bit 0, so the result is never 0. 0x80
									// gives 0x01.
									regB += regB - 255;
									carryFlag = 1;
									zeroFlag = 0;
									break highOps;
								case 1: // RLC C
									if (regC < 128) {
										regC += regC;
										carryFlag = 0;
										zeroFlag = regC == 0 ? 1 : 0;
										break highOps;
									}
									regC += regC - 255;
									carryFlag = 1;
									zeroFlag = 0;
									break highOps;
								case 2: // RLC D
									if (regD < 128) {
										regD += regD;
										carryFlag = 0;
										zeroFlag = regD == 0 ? 1 : 0;
										break highOps;
									}
									regD += regD - 255;
									carryFlag = 1;
									zeroFlag = 0;
									break highOps;
								case 3: // RLC E
									if (regE < 128) {
										regE += regE;
										carryFlag = 0;
										zeroFlag = regE == 0 ? 1 : 0;
										break highOps;
									}
									regE += regE - 255;
									carryFlag = 1;
									zeroFlag = 0;
									break highOps;
								case 4: // RLC H
									if (regH < 128) {
										regH += regH;
										carryFlag = 0;
										zeroFlag = regH == 0 ? 1 : 0;
										break highOps;
									}
									regH += regH - 255;
									carryFlag = 1;
									zeroFlag = 0;
									break highOps;
								case 5: // RLC L
									if (regL < 128) {
										regL += regL;
										carryFlag = 0;
										zeroFlag = regL == 0 ? 1 : 0;
										break highOps;
									}
									regL += regL - 255;
									carryFlag = 1;
									zeroFlag = 0;
									break highOps;
								case 6: // RLC (HL)
									{
										int addr = regL + (regH << 8);
										byte oldValue = memory[addr];
										byte newValue;
										if (oldValue < 0) {
											// In byte arithmetic, doubling plus one rotates bit 7
											// into bit 0. 0x80 (-128) gives 0x01.
											newValue = (byte) (oldValue + (oldValue + 1));
											carryFlag = 1;
											zeroFlag = 0;
										} else {
											newValue = (byte) (oldValue + oldValue);
											carryFlag = 0;
											zeroFlag = newValue == 0 ? 1 : 0;
										}
										if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
											memory[addr] = newValue;
										} else if (addr >= 0x8000 && addr < 0x9800) {
											if (memory[addr] != newValue) {
												memory[addr] = newValue;
												dirtyTiles[addr - 0x8000 >>> 4] = true;
											}
										} else if (addr >= 0xFF00) {
											switch (addr) {
											case 0xFF00:
												{
													int select = newValue | 0xcf;
													int keys = 0;
													if ((select & 0x10) == 0) {
														keys |= directionKeys;
													}
													if ((select & 0x20) == 0) {
														keys |= buttonKeys;
													}
													memory[0xFF00] = (byte) (keys ^ select);
													break;
												}
											case 0xFF02:
												if ((newValue & 1) > 0) {
													memory[0xFF0F] |= 8;
													memory[0xFF01] = -1;
													break;
												}
												memory[0xFF01] = 0;
												break;
											case 0xFF04:
											case 0xFF44:
												memory[addr] = 0;
												break;
											case 0xFF46:
												{
													int source = (newValue & 0xff) << 8;
													if (source >= 0x4000 && source < 0x8000) {
														System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
														break;
													}
													System.arraycopy(memory, source, memory, 0xFE00, 160);
													break;
												}
											default:
												memory[addr] = newValue;
												break;
											}
										} else if (addr >= 0x2000 && addr < 0x8000) {
											if (addr < 0x4000) {
												bankIndex = newValue & 0x7f;
												if (numRomBanks > bankIndex) {
													bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
												}
											} else if (addr >= 0x6000) {
												ramEnabled = (newValue & 1) == 0 ? 1 : 0;
											} else if (ramEnabled != 0) {
												bankIndex = (bankIndex & 0x1f) + ((newValue & 3) << 5);
												if (numRomBanks > bankIndex) {
													bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
												}
											}
										}
										cycles += 2;
										break highOps;
									}
								case 7: // RLC A
									if (b1_acc < 128) {
										b1_acc += b1_acc;
										carryFlag = 0;
										zeroFlag = b1_acc == 0 ? 1 : 0;
										break highOps;
									}
									b1_acc += b1_acc - 255;
									carryFlag = 1;
									zeroFlag = 0;
									break highOps;
								case 8: // RRC B
									if ((regB & 1) > 0) {
										regB = (regB >>> 1) + 128;
										carryFlag = 1;
										zeroFlag = 0;
										break highOps;
									}
									regB >>>= 1;
									carryFlag = 0;
									zeroFlag = regB == 0 ? 1 : 0;
									break highOps;
								case 9: // RRC C
									if ((regC & 1) > 0) {
										regC = (regC >>> 1) + 128;
										carryFlag = 1;
										zeroFlag = 0;
										break highOps;
									}
									regC >>>= 1;
									carryFlag = 0;
									zeroFlag = regC == 0 ? 1 : 0;
									break highOps;
								case 10: // RRC D
									if ((regD & 1) > 0) {
										regD = (regD >>> 1) + 128;
										carryFlag = 1;
										zeroFlag = 0;
										break highOps;
									}
									regD >>>= 1;
									carryFlag = 0;
									zeroFlag = regD == 0 ? 1 : 0;
									break highOps;
								case 11: // RRC E
									if ((regE & 1) > 0) {
										regE = (regE >>> 1) + 128;
										carryFlag = 1;
										zeroFlag = 0;
										break highOps;
									}
									regE >>>= 1;
									carryFlag = 0;
									zeroFlag = regE == 0 ? 1 : 0;
									break highOps;
								case 12: // RRC H
									if ((regH & 1) > 0) {
										regH = (regH >>> 1) + 128;
										carryFlag = 1;
										zeroFlag = 0;
										break highOps;
									}
									regH >>>= 1;
									carryFlag = 0;
									zeroFlag = regH == 0 ? 1 : 0;
									break highOps;
								case 13: // RRC L
									if ((regL & 1) > 0) {
										regL = (regL >>> 1) + 128;
										carryFlag = 1;
										zeroFlag = 0;
										break highOps;
									}
									regL >>>= 1;
									carryFlag = 0;
									zeroFlag = regL == 0 ? 1 : 0;
									break highOps;
								case 14: // RRC (HL)
									{
										int addr = regL + (regH << 8);
										byte oldValue = memory[addr];
										byte newValue;
										if ((oldValue & 1) > 0) {
											// The & 0xff stops the sign bit from being shifted
											// back in. 0x01 gives 0x80 with C set.
											newValue = (byte) ((byte) ((oldValue & 0xff) >>> 1) + 128);
											carryFlag = 1;
											zeroFlag = 0;
										} else {
											newValue = (byte) ((oldValue & 0xff) >>> 1);
											carryFlag = 0;
											zeroFlag = newValue == 0 ? 1 : 0;
										}
										if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
											memory[addr] = newValue;
										} else if (addr >= 0x8000 && addr < 0x9800) {
											if (memory[addr] != newValue) {
												memory[addr] = newValue;
												dirtyTiles[addr - 0x8000 >>> 4] = true;
											}
										} else if (addr >= 0xFF00) {
											switch (addr) {
											case 0xFF00:
												{
													int select = newValue | 0xcf;
													int keys = 0;
													if ((select & 0x10) == 0) {
														keys |= directionKeys;
													}
													if ((select & 0x20) == 0) {
														keys |= buttonKeys;
													}
													memory[0xFF00] = (byte) (keys ^ select);
													break;
												}
											case 0xFF02:
												if ((newValue & 1) > 0) {
													memory[0xFF0F] |= 8;
													memory[0xFF01] = -1;
													break;
												}
												memory[0xFF01] = 0;
												break;
											case 0xFF04:
											case 0xFF44:
												memory[addr] = 0;
												break;
											case 0xFF46:
												{
													int source = (newValue & 0xff) << 8;
													if (source >= 0x4000 && source < 0x8000) {
														System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
														break;
													}
													System.arraycopy(memory, source, memory, 0xFE00, 160);
													break;
												}
											default:
												memory[addr] = newValue;
												break;
											}
										} else if (addr >= 0x2000 && addr < 0x8000) {
											if (addr < 0x4000) {
												bankIndex = newValue & 0x7f;
												if (numRomBanks > bankIndex) {
													bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
												}
											} else if (addr >= 0x6000) {
												ramEnabled = (newValue & 1) == 0 ? 1 : 0;
											} else if (ramEnabled != 0) {
												bankIndex = (bankIndex & 0x1f) + ((newValue & 3) << 5);
												if (numRomBanks > bankIndex) {
													bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
												}
											}
										}
										cycles += 2;
										break highOps;
									}
								case 15: // RRC A
									if ((b1_acc & 1) > 0) {
										b1_acc = (b1_acc >>> 1) + 128;
										carryFlag = 1;
										zeroFlag = 0;
										break highOps;
									}
									b1_acc >>>= 1;
									carryFlag = 0;
									zeroFlag = b1_acc == 0 ? 1 : 0;
									break highOps;
								case 16: // RL B
									if (regB >= 128) {
										// Old C enters bit 0 after bit 7 moves out to C. 0x80 with
										// C clear gives 0 and sets Z.
										regB += regB - 256 + (carryFlag != 0 ? 1 : 0);
										carryFlag = 1;
									} else {
										regB += regB + (carryFlag != 0 ? 1 : 0);
										carryFlag = 0;
									}
									zeroFlag = regB == 0 ? 1 : 0;
									break highOps;
								case 17: // RL C
									if (regC >= 128) {
										regC += regC - 256 + (carryFlag != 0 ? 1 : 0);
										carryFlag = 1;
									} else {
										regC += regC + (carryFlag != 0 ? 1 : 0);
										carryFlag = 0;
									}
									zeroFlag = regC == 0 ? 1 : 0;
									break highOps;
								case 18: // RL D
									if (regD >= 128) {
										regD += regD - 256 + (carryFlag != 0 ? 1 : 0);
										carryFlag = 1;
									} else {
										regD += regD + (carryFlag != 0 ? 1 : 0);
										carryFlag = 0;
									}
									zeroFlag = regD == 0 ? 1 : 0;
									break highOps;
								case 19: // RL E
									if (regE >= 128) {
										regE += regE - 256 + (carryFlag != 0 ? 1 : 0);
										carryFlag = 1;
									} else {
										regE += regE + (carryFlag != 0 ? 1 : 0);
										carryFlag = 0;
									}
									zeroFlag = regE == 0 ? 1 : 0;
									break highOps;
								case 20: // RL H
									if (regH >= 128) {
										regH += regH - 256 + (carryFlag != 0 ? 1 : 0);
										carryFlag = 1;
									} else {
										regH += regH + (carryFlag != 0 ? 1 : 0);
										carryFlag = 0;
									}
									zeroFlag = regH == 0 ? 1 : 0;
									break highOps;
								case 21: // RL L
									if (regL >= 128) {
										regL += regL - 256 + (carryFlag != 0 ? 1 : 0);
										carryFlag = 1;
									} else {
										regL += regL + (carryFlag != 0 ? 1 : 0);
										carryFlag = 0;
									}
									zeroFlag = regL == 0 ? 1 : 0;
									break highOps;
								case 22: // RL (HL)
									{
										int addr = regL + (regH << 8);
										byte oldValue = memory[addr];
										byte newValue;
										if (oldValue < 0) {
											// Both branches compute the same byte. Bit 7 leaves
											// through the byte cast and only the new C differs.
											newValue = (byte) (oldValue + (oldValue + (carryFlag != 0 ? 1 : 0)));
											carryFlag = 1;
										} else {
											newValue = (byte) (oldValue + (oldValue + (carryFlag != 0 ? 1 : 0)));
											carryFlag = 0;
										}
										zeroFlag = newValue == 0 ? 1 : 0;
										if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
											memory[addr] = newValue;
										} else if (addr >= 0x8000 && addr < 0x9800) {
											if (memory[addr] != newValue) {
												memory[addr] = newValue;
												dirtyTiles[addr - 0x8000 >>> 4] = true;
											}
										} else if (addr >= 0xFF00) {
											switch (addr) {
											case 0xFF00:
												{
													int select = newValue | 0xcf;
													int keys = 0;
													if ((select & 0x10) == 0) {
														keys |= directionKeys;
													}
													if ((select & 0x20) == 0) {
														keys |= buttonKeys;
													}
													memory[0xFF00] = (byte) (keys ^ select);
													break;
												}
											case 0xFF02:
												if ((newValue & 1) > 0) {
													memory[0xFF0F] |= 8;
													memory[0xFF01] = -1;
													break;
												}
												memory[0xFF01] = 0;
												break;
											case 0xFF04:
											case 0xFF44:
												memory[addr] = 0;
												break;
											case 0xFF46:
												{
													int source = (newValue & 0xff) << 8;
													if (source >= 0x4000 && source < 0x8000) {
														System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
														break;
													}
													System.arraycopy(memory, source, memory, 0xFE00, 160);
													break;
												}
											default:
												memory[addr] = newValue;
												break;
											}
										} else if (addr >= 0x2000 && addr < 0x8000) {
											if (addr < 0x4000) {
												bankIndex = newValue & 0x7f;
												if (numRomBanks > bankIndex) {
													bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
												}
											} else if (addr >= 0x6000) {
												ramEnabled = (newValue & 1) == 0 ? 1 : 0;
											} else if (ramEnabled != 0) {
												bankIndex = (bankIndex & 0x1f) + ((newValue & 3) << 5);
												if (numRomBanks > bankIndex) {
													bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
												}
											}
										}
										cycles += 2;
										break highOps;
									}
								case 23: // RL A
									if (b1_acc >= 128) {
										b1_acc += b1_acc - 256 + (carryFlag != 0 ? 1 : 0);
										carryFlag = 1;
									} else {
										b1_acc += b1_acc + (carryFlag != 0 ? 1 : 0);
										carryFlag = 0;
									}
									zeroFlag = b1_acc == 0 ? 1 : 0;
									break highOps;
								case 24: // RR B
									if ((regB & 1) > 0) {
										// Old C enters bit 7 and old bit 0 becomes C. Both
										// branches shift the same way.
										regB = (regB >>> 1) + (carryFlag != 0 ? 128 : 0);
										carryFlag = 1;
									} else {
										regB = (regB >>> 1) + (carryFlag != 0 ? 128 : 0);
										carryFlag = 0;
									}
									zeroFlag = regB == 0 ? 1 : 0;
									break highOps;
								case 25: // RR C
									if ((regC & 1) > 0) {
										regC = (regC >>> 1) + (carryFlag != 0 ? 128 : 0);
										carryFlag = 1;
									} else {
										regC = (regC >>> 1) + (carryFlag != 0 ? 128 : 0);
										carryFlag = 0;
									}
									zeroFlag = regC == 0 ? 1 : 0;
									break highOps;
								case 26: // RR D
									if ((regD & 1) > 0) {
										regD = (regD >>> 1) + (carryFlag != 0 ? 128 : 0);
										carryFlag = 1;
									} else {
										regD = (regD >>> 1) + (carryFlag != 0 ? 128 : 0);
										carryFlag = 0;
									}
									zeroFlag = regD == 0 ? 1 : 0;
									break highOps;
								case 27: // RR E
									if ((regE & 1) > 0) {
										regE = (regE >>> 1) + (carryFlag != 0 ? 128 : 0);
										carryFlag = 1;
									} else {
										regE = (regE >>> 1) + (carryFlag != 0 ? 128 : 0);
										carryFlag = 0;
									}
									zeroFlag = regE == 0 ? 1 : 0;
									break highOps;
								case 28: // RR H
									if ((regH & 1) > 0) {
										regH = (regH >>> 1) + (carryFlag != 0 ? 128 : 0);
										carryFlag = 1;
									} else {
										regH = (regH >>> 1) + (carryFlag != 0 ? 128 : 0);
										carryFlag = 0;
									}
									zeroFlag = regH == 0 ? 1 : 0;
									break highOps;
								case 29: // RR L
									if ((regL & 1) > 0) {
										regL = (regL >>> 1) + (carryFlag != 0 ? 128 : 0);
										carryFlag = 1;
									} else {
										regL = (regL >>> 1) + (carryFlag != 0 ? 128 : 0);
										carryFlag = 0;
									}
									zeroFlag = regL == 0 ? 1 : 0;
									break highOps;
								case 30: // RR (HL)
									{
										int addr = regL + (regH << 8);
										byte oldValue = memory[addr];
										byte newValue;
										if ((oldValue & 1) > 0) {
											newValue = (byte) (((oldValue & 0xff) >>> 1) + (carryFlag != 0 ? 128 : 0));
											carryFlag = 1;
										} else {
											newValue = (byte) (((oldValue & 0xff) >>> 1) + (carryFlag != 0 ? 128 : 0));
											carryFlag = 0;
										}
										zeroFlag = newValue == 0 ? 1 : 0;
										if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
											memory[addr] = newValue;
										} else if (addr >= 0x8000 && addr < 0x9800) {
											if (memory[addr] != newValue) {
												memory[addr] = newValue;
												dirtyTiles[addr - 0x8000 >>> 4] = true;
											}
										} else if (addr >= 0xFF00) {
											switch (addr) {
											case 0xFF00:
												{
													int select = newValue | 0xcf;
													int keys = 0;
													if ((select & 0x10) == 0) {
														keys |= directionKeys;
													}
													if ((select & 0x20) == 0) {
														keys |= buttonKeys;
													}
													memory[0xFF00] = (byte) (keys ^ select);
													break;
												}
											case 0xFF02:
												if ((newValue & 1) > 0) {
													memory[0xFF0F] |= 8;
													memory[0xFF01] = -1;
													break;
												}
												memory[0xFF01] = 0;
												break;
											case 0xFF04:
											case 0xFF44:
												memory[addr] = 0;
												break;
											case 0xFF46:
												{
													int source = (newValue & 0xff) << 8;
													if (source >= 0x4000 && source < 0x8000) {
														System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
														break;
													}
													System.arraycopy(memory, source, memory, 0xFE00, 160);
													break;
												}
											default:
												memory[addr] = newValue;
												break;
											}
										} else if (addr >= 0x2000 && addr < 0x8000) {
											if (addr < 0x4000) {
												bankIndex = newValue & 0x7f;
												if (numRomBanks > bankIndex) {
													bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
												}
											} else if (addr >= 0x6000) {
												ramEnabled = (newValue & 1) == 0 ? 1 : 0;
											} else if (ramEnabled != 0) {
												bankIndex = (bankIndex & 0x1f) + ((newValue & 3) << 5);
												if (numRomBanks > bankIndex) {
													bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
												}
											}
										}
										cycles += 2;
										break highOps;
									}
								case 31: // RR A
									if ((b1_acc & 1) > 0) {
										b1_acc = (b1_acc >>> 1) + (carryFlag != 0 ? 128 : 0);
										carryFlag = 1;
									} else {
										b1_acc = (b1_acc >>> 1) + (carryFlag != 0 ? 128 : 0);
										carryFlag = 0;
									}
									zeroFlag = b1_acc == 0 ? 1 : 0;
									break highOps;
								case 32: // SLA B
									if (regB >= 128) {
										// Plain left shift; bit 7 goes to C and bit 0 becomes 0.
										// 0x81 gives 0x02 with C set.
										regB += regB - 256;
										carryFlag = 1;
									} else {
										regB += regB;
										carryFlag = 0;
									}
									zeroFlag = regB == 0 ? 1 : 0;
									break highOps;
								case 33: // SLA C
									if (regC >= 128) {
										regC += regC - 256;
										carryFlag = 1;
									} else {
										regC += regC;
										carryFlag = 0;
									}
									zeroFlag = regC == 0 ? 1 : 0;
									break highOps;
								case 34: // SLA D
									if (regD >= 128) {
										regD += regD - 256;
										carryFlag = 1;
									} else {
										regD += regD;
										carryFlag = 0;
									}
									zeroFlag = regD == 0 ? 1 : 0;
									break highOps;
								case 35: // SLA E
									if (regE >= 128) {
										regE += regE - 256;
										carryFlag = 1;
									} else {
										regE += regE;
										carryFlag = 0;
									}
									zeroFlag = regE == 0 ? 1 : 0;
									break highOps;
								case 36: // SLA H
									if (regH >= 128) {
										regH += regH - 256;
										carryFlag = 1;
									} else {
										regH += regH;
										carryFlag = 0;
									}
									zeroFlag = regH == 0 ? 1 : 0;
									break highOps;
								case 37: // SLA L
									if (regL >= 128) {
										regL += regL - 256;
										carryFlag = 1;
									} else {
										regL += regL;
										carryFlag = 0;
									}
									zeroFlag = regL == 0 ? 1 : 0;
									break highOps;
								case 38: // SLA (HL)
									{
										int addr = regL + (regH << 8);
										byte oldValue = memory[addr];
										carryFlag = oldValue < 0 ? 1 : 0;
										byte newValue = (byte) (oldValue + oldValue);
										zeroFlag = newValue == 0 ? 1 : 0;
										if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
											memory[addr] = newValue;
										} else if (addr >= 0x8000 && addr < 0x9800) {
											if (memory[addr] != newValue) {
												memory[addr] = newValue;
												dirtyTiles[addr - 0x8000 >>> 4] = true;
											}
										} else if (addr >= 0xFF00) {
											switch (addr) {
											case 0xFF00:
												{
													int select = newValue | 0xcf;
													int keys = 0;
													if ((select & 0x10) == 0) {
														keys |= directionKeys;
													}
													if ((select & 0x20) == 0) {
														keys |= buttonKeys;
													}
													memory[0xFF00] = (byte) (keys ^ select);
													break;
												}
											case 0xFF02:
												if ((newValue & 1) > 0) {
													memory[0xFF0F] |= 8;
													memory[0xFF01] = -1;
													break;
												}
												memory[0xFF01] = 0;
												break;
											case 0xFF04:
											case 0xFF44:
												memory[addr] = 0;
												break;
											case 0xFF46:
												{
													int source = (newValue & 0xff) << 8;
													if (source >= 0x4000 && source < 0x8000) {
														System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
														break;
													}
													System.arraycopy(memory, source, memory, 0xFE00, 160);
													break;
												}
											default:
												memory[addr] = newValue;
												break;
											}
										} else if (addr >= 0x2000 && addr < 0x8000) {
											if (addr < 0x4000) {
												bankIndex = newValue & 0x7f;
												if (numRomBanks > bankIndex) {
													bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
												}
											} else if (addr >= 0x6000) {
												ramEnabled = (newValue & 1) == 0 ? 1 : 0;
											} else if (ramEnabled != 0) {
												bankIndex = (bankIndex & 0x1f) + ((newValue & 3) << 5);
												if (numRomBanks > bankIndex) {
													bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
												}
											}
										}
										cycles += 2;
										break highOps;
									}
								case 39: // SLA A
									if (b1_acc >= 128) {
										b1_acc += b1_acc - 256;
										carryFlag = 1;
									} else {
										b1_acc += b1_acc;
										carryFlag = 0;
									}
									zeroFlag = b1_acc == 0 ? 1 : 0;
									break highOps;
								case 40: // SRA B
									carryFlag = (regB & 1) > 0 ? 1 : 0;
									// Bit 7 is kept, so 0x81 gives 0xC0 with C set.
									regB = (regB & 0x80) + (regB >>> 1);
									zeroFlag = regB == 0 ? 1 : 0;
									break highOps;
								case 41: // SRA C
									carryFlag = (regC & 1) > 0 ? 1 : 0;
									regC = (regC & 0x80) + (regC >>> 1);
									zeroFlag = regC == 0 ? 1 : 0;
									break highOps;
								case 42: // SRA D
									carryFlag = (regD & 1) > 0 ? 1 : 0;
									regD = (regD & 0x80) + (regD >>> 1);
									zeroFlag = regD == 0 ? 1 : 0;
									break highOps;
								case 43: // SRA E
									carryFlag = (regE & 1) > 0 ? 1 : 0;
									regE = (regE & 0x80) + (regE >>> 1);
									zeroFlag = regE == 0 ? 1 : 0;
									break highOps;
								case 44: // SRA H
									carryFlag = (regH & 1) > 0 ? 1 : 0;
									regH = (regH & 0x80) + (regH >>> 1);
									zeroFlag = regH == 0 ? 1 : 0;
									break highOps;
								case 45: // SRA L
									carryFlag = (regL & 1) > 0 ? 1 : 0;
									regL = (regL & 0x80) + (regL >>> 1);
									zeroFlag = regL == 0 ? 1 : 0;
									break highOps;
								case 46: // SRA (HL)
									{
										int addr = regL + (regH << 8);
										byte oldValue = memory[addr];
										carryFlag = (oldValue & 1) > 0 ? 1 : 0;
										// The byte widens with sign extension, so bit 7 survives
										// the shift. 0x81 becomes 0xFFFFFF81, then 0x7FFFFFC0, and
										// the cast gives 0xC0.
										byte newValue = (byte) (oldValue >>> 1);
										zeroFlag = newValue == 0 ? 1 : 0;
										if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
											memory[addr] = newValue;
										} else if (addr >= 0x8000 && addr < 0x9800) {
											if (memory[addr] != newValue) {
												memory[addr] = newValue;
												dirtyTiles[addr - 0x8000 >>> 4] = true;
											}
										} else if (addr >= 0xFF00) {
											switch (addr) {
											case 0xFF00:
												{
													int select = newValue | 0xcf;
													int keys = 0;
													if ((select & 0x10) == 0) {
														keys |= directionKeys;
													}
													if ((select & 0x20) == 0) {
														keys |= buttonKeys;
													}
													memory[0xFF00] = (byte) (keys ^ select);
													break;
												}
											case 0xFF02:
												if ((newValue & 1) > 0) {
													memory[0xFF0F] |= 8;
													memory[0xFF01] = -1;
													break;
												}
												memory[0xFF01] = 0;
												break;
											case 0xFF04:
											case 0xFF44:
												memory[addr] = 0;
												break;
											case 0xFF46:
												{
													int source = (newValue & 0xff) << 8;
													if (source >= 0x4000 && source < 0x8000) {
														System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
														break;
													}
													System.arraycopy(memory, source, memory, 0xFE00, 160);
													break;
												}
											default:
												memory[addr] = newValue;
												break;
											}
										} else if (addr >= 0x2000 && addr < 0x8000) {
											if (addr < 0x4000) {
												bankIndex = newValue & 0x7f;
												if (numRomBanks > bankIndex) {
													bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
												}
											} else if (addr >= 0x6000) {
												ramEnabled = (newValue & 1) == 0 ? 1 : 0;
											} else if (ramEnabled != 0) {
												bankIndex = (bankIndex & 0x1f) + ((newValue & 3) << 5);
												if (numRomBanks > bankIndex) {
													bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
												}
											}
										}
										cycles += 2;
										break highOps;
									}
								case 47: // SRA A
									carryFlag = (b1_acc & 1) > 0 ? 1 : 0;
									b1_acc = (b1_acc & 0x80) + (b1_acc >>> 1);
									zeroFlag = b1_acc == 0 ? 1 : 0;
									break highOps;
								case 48: // SWAP B
									// Swaps nibbles; 0x1F gives 0xF1. C is always cleared.
									regB = (regB >>> 4) + ((regB & 0xf) << 4);
									carryFlag = 0;
									zeroFlag = regB == 0 ? 1 : 0;
									break highOps;
								case 49: // SWAP C
									regC = (regC >>> 4) + ((regC & 0xf) << 4);
									carryFlag = 0;
									zeroFlag = regC == 0 ? 1 : 0;
									break highOps;
								case 50: // SWAP D
									regD = (regD >>> 4) + ((regD & 0xf) << 4);
									carryFlag = 0;
									zeroFlag = regD == 0 ? 1 : 0;
									break highOps;
								case 51: // SWAP E
									regE = (regE >>> 4) + ((regE & 0xf) << 4);
									carryFlag = 0;
									zeroFlag = regE == 0 ? 1 : 0;
									break highOps;
								case 52: // SWAP H
									regH = (regH >>> 4) + ((regH & 0xf) << 4);
									carryFlag = 0;
									zeroFlag = regH == 0 ? 1 : 0;
									break highOps;
								case 53: // SWAP L
									regL = (regL >>> 4) + ((regL & 0xf) << 4);
									carryFlag = 0;
									zeroFlag = regL == 0 ? 1 : 0;
									break highOps;
								case 54: // SWAP (HL)
									{
										int addr = regL + (regH << 8);
										byte oldValue = memory[addr];
										// Masking before the shifts keeps the sign of the byte out
										// of the result.
										byte newValue = (byte) (((oldValue & 0xf0) >>> 4) + ((oldValue & 0xf) << 4));
										carryFlag = 0;
										zeroFlag = newValue == 0 ? 1 : 0;
										if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
											memory[addr] = newValue;
										} else if (addr >= 0x8000 && addr < 0x9800) {
											if (memory[addr] != newValue) {
												memory[addr] = newValue;
												dirtyTiles[addr - 0x8000 >>> 4] = true;
											}
										} else if (addr >= 0xFF00) {
											switch (addr) {
											case 0xFF00:
												{
													int select = newValue | 0xcf;
													int keys = 0;
													if ((select & 0x10) == 0) {
														keys |= directionKeys;
													}
													if ((select & 0x20) == 0) {
														keys |= buttonKeys;
													}
													memory[0xFF00] = (byte) (keys ^ select);
													break;
												}
											case 0xFF02:
												if ((newValue & 1) > 0) {
													memory[0xFF0F] |= 8;
													memory[0xFF01] = -1;
													break;
												}
												memory[0xFF01] = 0;
												break;
											case 0xFF04:
											case 0xFF44:
												memory[addr] = 0;
												break;
											case 0xFF46:
												{
													int source = (newValue & 0xff) << 8;
													if (source >= 0x4000 && source < 0x8000) {
														System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
														break;
													}
													System.arraycopy(memory, source, memory, 0xFE00, 160);
													break;
												}
											default:
												memory[addr] = newValue;
												break;
											}
										} else if (addr >= 0x2000 && addr < 0x8000) {
											if (addr < 0x4000) {
												bankIndex = newValue & 0x7f;
												if (numRomBanks > bankIndex) {
													bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
												}
											} else if (addr >= 0x6000) {
												ramEnabled = (newValue & 1) == 0 ? 1 : 0;
											} else if (ramEnabled != 0) {
												bankIndex = (bankIndex & 0x1f) + ((newValue & 3) << 5);
												if (numRomBanks > bankIndex) {
													bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
												}
											}
										}
										cycles += 2;
										break highOps;
									}
								case 55: // SWAP A
									b1_acc = (b1_acc >>> 4) + ((b1_acc & 0xf) << 4);
									carryFlag = 0;
									zeroFlag = b1_acc == 0 ? 1 : 0;
									break highOps;
								case 56: // SRL B
									carryFlag = (regB & 1) > 0 ? 1 : 0;
									regB >>>= 1;
									zeroFlag = regB == 0 ? 1 : 0;
									break highOps;
								case 57: // SRL C
									carryFlag = (regC & 1) > 0 ? 1 : 0;
									regC >>>= 1;
									zeroFlag = regC == 0 ? 1 : 0;
									break highOps;
								case 58: // SRL D
									carryFlag = (regD & 1) > 0 ? 1 : 0;
									regD >>>= 1;
									zeroFlag = regD == 0 ? 1 : 0;
									break highOps;
								case 59: // SRL E
									carryFlag = (regE & 1) > 0 ? 1 : 0;
									regE >>>= 1;
									zeroFlag = regE == 0 ? 1 : 0;
									break highOps;
								case 60: // SRL H
									carryFlag = (regH & 1) > 0 ? 1 : 0;
									regH >>>= 1;
									zeroFlag = regH == 0 ? 1 : 0;
									break highOps;
								case 61: // SRL L
									carryFlag = (regL & 1) > 0 ? 1 : 0;
									regL >>>= 1;
									zeroFlag = regL == 0 ? 1 : 0;
									break highOps;
								case 62: // SRL (HL)
									{
										int addr = regL + (regH << 8);
										byte oldValue = memory[addr];
										carryFlag = (oldValue & 1) > 0 ? 1 : 0;
										// The & 0xff makes this a logical shift. 0x80 gives 0x40
										// rather than 0xC0.
										byte newValue = (byte) ((oldValue & 0xff) >>> 1);
										zeroFlag = newValue == 0 ? 1 : 0;
										if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
											memory[addr] = newValue;
										} else if (addr >= 0x8000 && addr < 0x9800) {
											if (memory[addr] != newValue) {
												memory[addr] = newValue;
												dirtyTiles[addr - 0x8000 >>> 4] = true;
											}
										} else if (addr >= 0xFF00) {
											switch (addr) {
											case 0xFF00:
												{
													int select = newValue | 0xcf;
													int keys = 0;
													if ((select & 0x10) == 0) {
														keys |= directionKeys;
													}
													if ((select & 0x20) == 0) {
														keys |= buttonKeys;
													}
													memory[0xFF00] = (byte) (keys ^ select);
													break;
												}
											case 0xFF02:
												if ((newValue & 1) > 0) {
													memory[0xFF0F] |= 8;
													memory[0xFF01] = -1;
													break;
												}
												memory[0xFF01] = 0;
												break;
											case 0xFF04:
											case 0xFF44:
												memory[addr] = 0;
												break;
											case 0xFF46:
												{
													int source = (newValue & 0xff) << 8;
													if (source >= 0x4000 && source < 0x8000) {
														System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
														break;
													}
													System.arraycopy(memory, source, memory, 0xFE00, 160);
													break;
												}
											default:
												memory[addr] = newValue;
												break;
											}
										} else if (addr >= 0x2000 && addr < 0x8000) {
											if (addr < 0x4000) {
												bankIndex = newValue & 0x7f;
												if (numRomBanks > bankIndex) {
													bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
												}
											} else if (addr >= 0x6000) {
												ramEnabled = (newValue & 1) == 0 ? 1 : 0;
											} else if (ramEnabled != 0) {
												bankIndex = (bankIndex & 0x1f) + ((newValue & 3) << 5);
												if (numRomBanks > bankIndex) {
													bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
												}
											}
										}
										cycles += 2;
										break highOps;
									}
								case 63: // SRL A
									carryFlag = (b1_acc & 1) > 0 ? 1 : 0;
									b1_acc >>>= 1;
									zeroFlag = b1_acc == 0 ? 1 : 0;
									break highOps;
								default:
									break highOps;
								}
							}
							// BIT b,r: zeroFlag is set when the bit is clear
							int bitMask = 1 << (cbOpcode >>> 3) - 8;
							// BIT opcodes are 64-127, so bits 3-5 plus 8 are recovered by the
							// shift. 0x40 tests bit 0 and 0x7F tests bit 7 of A. Only Z changes.
							int registerIndex = cbOpcode & 7;
							// Register order in the low three bits is B, C, D, E, H, L, (HL), A.
							if (registerIndex < 4) {
								if (registerIndex < 2) {
									if (registerIndex == 0) {
										zeroFlag = (regB & bitMask) == 0 ? 1 : 0;
										break;
									}
									zeroFlag = (regC & bitMask) == 0 ? 1 : 0;
									break;
								}
								if (registerIndex == 2) {
									zeroFlag = (regD & bitMask) == 0 ? 1 : 0;
									break;
								}
								zeroFlag = (regE & bitMask) == 0 ? 1 : 0;
								break;
							}
							if (registerIndex < 6) {
								if (registerIndex == 4) {
									zeroFlag = (regH & bitMask) == 0 ? 1 : 0;
									break;
								}
								zeroFlag = (regL & bitMask) == 0 ? 1 : 0;
								break;
							}
							if (registerIndex == 6) {
								int addr = regL + (regH << 8);
								// Testing (HL) follows the normal bank window read rule.
								zeroFlag = ((addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & bitMask) == 0 ? 1 : 0;
								cycles++;
								break;
							}
							zeroFlag = (b1_acc & bitMask) == 0 ? 1 : 0;
							break;
						}
					case -52: // CALL Z,a16
						if (zeroFlag != 0) {
							int adjustedPC = (code == memory ? pc : pc - bankOffset) + 2;
							sp = sp - 2 & 0xFFFF;
							memory[sp] = (byte) (adjustedPC & 0xff);
							memory[sp + 1] = (byte) (adjustedPC >>> 8);
							int target = (code[pc] & 0xff) + ((code[pc + 1] & 0xff) << 8);
							if (target >= 0x4000 && target < 0x8000) {
								code = rom;
								pc = target + bankOffset;
							} else {
								code = memory;
								pc = target;
							}
							cycles += 6;
							break;
						}
						cycles += 3;
						pc += 2;
						break;
					case -51: // CALL a16
						{
							int adjustedPC = (code == memory ? pc : pc - bankOffset) + 2;
							sp = sp - 2 & 0xFFFF;
							memory[sp] = (byte) (adjustedPC & 0xff);
							memory[sp + 1] = (byte) (adjustedPC >>> 8);
							int target = (code[pc] & 0xff) + ((code[pc + 1] & 0xff) << 8);
							if (target >= 0x4000 && target < 0x8000) {
								code = rom;
								pc = target + bankOffset;
							} else {
								code = memory;
								pc = target;
							}
							cycles += 6;
							break;
						}
					case -50: // ADC A,d8
						b1_acc += (code[pc++] & 0xff) + (carryFlag != 0 ? 1 : 0);
						if (b1_acc >= 256) {
							carryFlag = 1;
							b1_acc -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles += 2;
						break;
					case -49: // RST $08
						{
							int returnPC = code == memory ? pc : pc - bankOffset;
							memory[--sp] = (byte) (returnPC >>> 8);
							memory[--sp] = (byte) (returnPC & 0xff);
							code = memory;
							pc = 0x08;
							cycles += 4;
							break;
						}
					case -48: // RET NC
						if (carryFlag == 0) {
							int target = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
							if (target >= 0x4000 && target < 0x8000) {
								code = rom;
								pc = target + bankOffset;
							} else {
								code = memory;
								pc = target;
							}
							cycles += 5;
							break;
						}
						cycles += 2;
						break;
					case -47: // POP DE
						regE = (sp >= 0x4000 && sp < 0x8000 ? rom[bankOffset + sp++] : memory[sp++]) & 0xff;
						regD = (sp >= 0x4000 && sp < 0x8000 ? rom[bankOffset + sp++] : memory[sp++]) & 0xff;
						cycles += 3;
						break;
					case -46: // JP NC,a16
						if (carryFlag == 0) {
							int target = (code[pc] & 0xff) + ((code[pc + 1] & 0xff) << 8);
							if (target >= 0x4000 && target < 0x8000) {
								code = rom;
								pc = target + bankOffset;
							} else {
								code = memory;
								pc = target;
							}
							cycles += 4;
							break;
						}
						pc += 2;
						cycles += 3;
						break;
					case -44: // CALL NC,a16
						if (carryFlag == 0) {
							int adjustedPC = (code == memory ? pc : pc - bankOffset) + 2;
							sp = sp - 2 & 0xFFFF;
							memory[sp] = (byte) (adjustedPC & 0xff);
							memory[sp + 1] = (byte) (adjustedPC >>> 8);
							int target = (code[pc] & 0xff) + ((code[pc + 1] & 0xff) << 8);
							if (target >= 0x4000 && target < 0x8000) {
								code = rom;
								pc = target + bankOffset;
							} else {
								code = memory;
								pc = target;
							}
							cycles += 6;
							break;
						}
						cycles += 3;
						pc += 2;
						break;
					case -43: // PUSH DE
						sp = sp - 2 & 0xFFFF;
						memory[sp] = (byte) regE;
						memory[sp + 1] = (byte) regD;
						cycles += 4;
						break;
					case -42: // SUB d8
						b1_acc -= code[pc++] & 0xff;
						if (b1_acc < 0) {
							carryFlag = 1;
							zeroFlag = 0;
							b1_acc += 256;
						} else {
							carryFlag = 0;
							zeroFlag = b1_acc == 0 ? 1 : 0;
						}
						subtractFlag = 1;
						cycles += 2;
						break;
					case -41: // RST $10
						{
							int returnPC = code == memory ? pc : pc - bankOffset;
							memory[--sp] = (byte) (returnPC >>> 8);
							memory[--sp] = (byte) (returnPC & 0xff);
							code = memory;
							pc = 0x10;
							cycles += 4;
							break;
						}
					case -40: // RET C
						if (carryFlag != 0) {
							int target = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
							if (target >= 0x4000 && target < 0x8000) {
								code = rom;
								pc = target + bankOffset;
							} else {
								code = memory;
								pc = target;
							}
							cycles += 5;
							break;
						}
						cycles += 2;
						break;
					case -39: // RETI
						{
							int target = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
							if (target >= 0x4000 && target < 0x8000) {
								code = rom;
								pc = target + bankOffset;
							} else {
								code = memory;
								pc = target;
							}
							interruptFlag = 1;
							cycles += 4;
							break;
						}
					case -38: // JP C,a16
						if (carryFlag != 0) {
							int target = (code[pc] & 0xff) + ((code[pc + 1] & 0xff) << 8);
							if (target >= 0x4000 && target < 0x8000) {
								code = rom;
								pc = target + bankOffset;
							} else {
								code = memory;
								pc = target;
							}
							cycles += 4;
							break;
						}
						pc += 2;
						cycles += 3;
						break;
					case -36: // CALL C,a16
						if (carryFlag != 0) {
							int adjustedPC = (code == memory ? pc : pc - bankOffset) + 2;
							sp = sp - 2 & 0xFFFF;
							memory[sp] = (byte) (adjustedPC & 0xff);
							memory[sp + 1] = (byte) (adjustedPC >>> 8);
							int target = (code[pc] & 0xff) + ((code[pc + 1] & 0xff) << 8);
							if (target >= 0x4000 && target < 0x8000) {
								code = rom;
								pc = target + bankOffset;
							} else {
								code = memory;
								pc = target;
							}
							cycles += 6;
							break;
						}
						cycles += 3;
						pc += 2;
						break;
					case -34: // SBC A,d8
						b1_acc -= (code[pc++] & 0xff) + (carryFlag != 0 ? 1 : 0);
						if (b1_acc < 0) {
							carryFlag = 1;
							b1_acc += 256;
						} else {
							carryFlag = 0;
							int zero = b1_acc == 0 ? 1 : 0;
						}
						zeroFlag = b1_acc == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles += 2;
						break;
					case -33: // RST $18
						{
							int returnPC = code == memory ? pc : pc - bankOffset;
							memory[--sp] = (byte) (returnPC >>> 8);
							memory[--sp] = (byte) (returnPC & 0xff);
							code = memory;
							pc = 0x18;
							cycles += 4;
							break;
						}
					case -32: // LDH ($FF00+a8),A
						{
							// The address is always at least 0xFF00, so only the register switch
							// and the plain store can apply.
							int addr = 0xFF00 + (code[pc++] & 0xff);
							// 0xFF70 and above are plain bytes; that includes 0xFFFF, which
							// interrupt entry reads as the enable mask.
							if (addr < 0xFF70) {
								switch (addr) {
								case 0xFF00:
									{
										// Input byte
										int select = b1_acc | 0xcf;
										int keys = 0;
										if ((select & 0x10) == 0) {
											keys |= directionKeys;
										}
										if ((select & 0x20) == 0) {
											keys |= buttonKeys;
										}
										memory[0xFF00] = (byte) (keys ^ select);
										break;
									}
								case 0xFF02:
									if ((b1_acc & 1) > 0) {
										memory[0xFF0F] |= 8;
										memory[0xFF01] = -1;
										break;
									}
									memory[0xFF01] = 0;
									break;
								case 0xFF04:
								case 0xFF44:
									// Reset divider regs
									memory[addr] = 0;
									break;
								case 0xFF46:
									{
										// Sprite DMA
										int source = b1_acc << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) b1_acc;
									break;
								}
							} else {
								memory[addr] = (byte) b1_acc;
							}
							cycles += 3;
							break;
						}
					case -31: // POP HL
						regL = (sp >= 0x4000 && sp < 0x8000 ? rom[bankOffset + sp++] : memory[sp++]) & 0xff;
						regH = (sp >= 0x4000 && sp < 0x8000 ? rom[bankOffset + sp++] : memory[sp++]) & 0xff;
						cycles += 3;
						break;
					case -30: // LD ($FF00+C),A
						{
							int addr = 0xFF00 + regC;
							if (addr < 0xFF70) {
								switch (addr) {
								case 0xFF00:
									{
										int select = b1_acc | 0xcf;
										int keys = 0;
										if ((select & 0x10) == 0) {
											keys |= directionKeys;
										}
										if ((select & 0x20) == 0) {
											keys |= buttonKeys;
										}
										memory[0xFF00] = (byte) (keys ^ select);
										break;
									}
								case 0xFF02:
									if ((b1_acc & 1) > 0) {
										memory[0xFF0F] |= 8;
										memory[0xFF01] = -1;
										break;
									}
									memory[0xFF01] = 0;
									break;
								case 0xFF04:
								case 0xFF44:
									memory[addr] = 0;
									break;
								case 0xFF46:
									{
										int source = b1_acc << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) b1_acc;
									break;
								}
							} else {
								memory[addr] = (byte) b1_acc;
							}
							cycles += 3;
							break;
						}
					case -27: // PUSH HL
						sp = sp - 2 & 0xFFFF;
						memory[sp] = (byte) regL;
						memory[sp + 1] = (byte) regH;
						cycles += 4;
						break;
					case -26: // AND d8
						b1_acc &= code[pc++] & 0xff;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles += 2;
						break;
					case -25: // RST $20
						{
							int returnPC = code == memory ? pc : pc - bankOffset;
							memory[--sp] = (byte) (returnPC >>> 8);
							memory[--sp] = (byte) (returnPC & 0xff);
							code = memory;
							pc = 0x20;
							cycles += 4;
							break;
						}
					case -24: // ADD SP,e
						sp += code[pc++];
						if (sp > 65536) {
							sp -= 65536;
							carryFlag = 1;
						} else if (sp < 0) {
							sp += 65536;
							carryFlag = 1;
						} else {
							carryFlag = 0;
						}
						zeroFlag = 0;
						subtractFlag = 0;
						cycles += 4;
						break;
					case -23: // JP (HL)
						{
							int target = regL + (regH << 8);
							if (target >= 0x4000 && target < 0x8000) {
								code = rom;
								pc = target + bankOffset;
							} else {
								code = memory;
								pc = target;
							}
							cycles++;
							break;
						}
					case -22: // LD (a16),A
						{
							int addr = (code[pc] & 0xff) + ((code[pc + 1] & 0xff) << 8);
							pc += 2;
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = (byte) b1_acc;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								if ((memory[addr] & 0xff) != b1_acc) {
									memory[addr] = (byte) b1_acc;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										int select = b1_acc | 0xcf;
										int keys = 0;
										if ((select & 0x10) == 0) {
											keys |= directionKeys;
										}
										if ((select & 0x20) == 0) {
											keys |= buttonKeys;
										}
										memory[0xFF00] = (byte) (keys ^ select);
										break;
									}
								case 0xFF02:
									if ((b1_acc & 1) > 0) {
										memory[0xFF0F] |= 8;
										memory[0xFF01] = -1;
										break;
									}
									memory[0xFF01] = 0;
									break;
								case 0xFF04:
								case 0xFF44:
									memory[addr] = 0;
									break;
								case 0xFF46:
									{
										int source = b1_acc << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) b1_acc;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									// Bank change
									bankIndex = b1_acc & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (b1_acc & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									bankIndex = (bankIndex & 0x1f) + ((b1_acc & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
							cycles += 4;
							break;
						}
					case -18: // XOR d8
						b1_acc ^= code[pc++] & 0xff;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles += 2;
						break;
					case -17: // RST $28
						{
							int returnPC = code == memory ? pc : pc - bankOffset;
							memory[--sp] = (byte) (returnPC >>> 8);
							memory[--sp] = (byte) (returnPC & 0xff);
							code = memory;
							pc = 0x28;
							cycles += 4;
							break;
						}
					case -16: // LDH A,($FF00+a8)
						// Reads are plain, so 0xFF00 returns the byte computed on the last write
						// to it. Within this loop, key changes show up only after the program
						// writes it again.
						b1_acc = memory[0xFF00 + (code[pc++] & 0xff)] & 0xff;
						cycles += 3;
						break;
					case -15: // POP AF
						{
							// The low byte holds the flags, and only bits 7, 6 and 4 are used. A
							// comes from the high byte.
							byte flags = memory[sp++];
							zeroFlag = flags < 0 ? 1 : 0;
							subtractFlag = (flags & 0x40) > 0 ? 1 : 0;
							carryFlag = (flags & 0x10) > 0 ? 1 : 0;
							b1_acc = memory[sp++] & 0xff;
							cycles += 3;
							break;
						}
					case -14: // LD A,($FF00+C)
						b1_acc = memory[0xFF00 + regC] & 0xff;
						cycles += 2;
						break;
					case -13: // DI
						interruptFlag = 0;
						cycles++;
						break;
					case -11: // PUSH AF
						sp = sp - 2 & 0xFFFF;
						// Bits 5-0 of the pushed flag byte are always 0. The flag byte sits at SP
						// and A at SP + 1, matching POP AF.
						memory[sp] = (byte) ((zeroFlag != 0 ? 128 : 0) + (subtractFlag != 0 ? 64 : 0) + (carryFlag != 0 ? 16 : 0));
						memory[sp + 1] = (byte) b1_acc;
						cycles += 4;
						break;
					case -10: // OR d8
						b1_acc |= code[pc++] & 0xff;
						zeroFlag = b1_acc == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles += 2;
						break;
					case -9: // RST $30
						{
							int returnPC = code == memory ? pc : pc - bankOffset;
							memory[--sp] = (byte) (returnPC >>> 8);
							memory[--sp] = (byte) (returnPC & 0xff);
							code = memory;
							pc = 0x30;
							cycles += 4;
							break;
						}
					case -8: // LD HL,SP+e
						{
							int result = sp + code[pc++];
							if (result > 65536) {
								result -= 65536;
								carryFlag = 1;
							} else if (result < 0) {
								result += 65536;
								carryFlag = 1;
							} else {
								carryFlag = 0;
							}
							zeroFlag = 0;
							regL = result & 0xff;
							regH = result >>> 8;
							subtractFlag = 0;
							cycles += 3;
							break;
						}
					case -7: // LD SP,HL
						// H is the high byte of the new SP.
						sp = regL + (regH << 8);
						cycles += 2;
						break;
					case -6: // LD A,(a16)
						{
							int addr = (code[pc] & 0xff) + ((code[pc + 1] & 0xff) << 8);
							pc += 2;
							b1_acc = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							cycles += 4;
							break;
						}
					case -5: // EI
						// Enabling is immediate and is next acted on at the 21-cycle event of a
						// scanline.
						interruptFlag = 1;
						cycles++;
						break;
					case -2: // CP d8
						{
							int value = code[pc++] & 0xff;
							zeroFlag = b1_acc == value ? 1 : 0;
							carryFlag = b1_acc < value ? 1 : 0;
							subtractFlag = 1;
							cycles += 2;
							break;
						}
					case -1: // RST $38
						{
							int returnPC = code == memory ? pc : pc - bankOffset;
							memory[--sp] = (byte) (returnPC >>> 8);
							memory[--sp] = (byte) (returnPC & 0xff);
							code = memory;
							pc = 0x38;
							cycles += 4;
							break;
						}
					default:
						break;
					}
				}

				// Scanline events run only after a whole instruction, so a long instruction can
				// overshoot a threshold; the overshoot stays in cycles.
				if (cycles >= nextEvent) {
					// First event of a line: sets the 0xFF41 mode bits and is the only point where
					// interrupts are taken, so a request waits up to one line.
					if (nextEvent == 21) {
						if (inVblank == 0) {
							// Mode bits 0-1 are set to 3 only outside vblank. During vblank the 64
							// event is skipped entirely.
							memory[0xFF41] |= 3;
							nextEvent = 64;
						} else {
							nextEvent = 114;
						}
						if (interruptFlag != 0) {
							// The AND of the request bits in 0xFF0F and the enable mask in 0xFFFF
							// selects which requests to serve.
							int pending = memory[0xFF0F] & memory[0xFFFF];
							if (pending > 0) {
								interruptFlag = 0;
								// Moves pc past the HALT or STOP opcode so that the pushed address
								// resumes after it.
								if (skipNext != 0) {
									pc++;
									skipNext = 0;
								}
								// The return address is pushed as a CPU address, low byte at SP,
								// matching RET.
								int returnPC = code == memory ? pc : pc - bankOffset;
								sp = sp - 2 & 0xFFFF;
								memory[sp] = (byte) (returnPC & 0xff);
								memory[sp + 1] = (byte) (returnPC >>> 8);
								code = memory;
								// Lower bits win. Only one request is served per check, and the
								// rest wait for a later line.
								if ((pending & 1) > 0) {
									pc = 0x40;
									// The bit is known to be set, so subtracting it clears only
									// that request.
									memory[0xFF0F]--;
									continue;
								}
								if ((pending & 2) > 0) {
									pc = 0x48;
									memory[0xFF0F] -= 2;
									continue;
								}
								if ((pending & 4) > 0) {
									pc = 0x50;
									memory[0xFF0F] -= 4;
									continue;
								}
								if ((pending & 8) > 0) {
									pc = 0x58;
									memory[0xFF0F] -= 8;
									continue;
								}
								if ((pending & 0x10) > 0) {
									pc = 0x60;
									memory[0xFF0F] -= 16;
								}
							}
						}
						// The rest of the line-end work is skipped until cycles reaches the next
						// event.
						continue;
					}
					if (nextEvent == 64) {
						// Keeps bits 3-6 and clears the mode bits. Bit 3 set requests interrupt
						// bit 1.
						memory[0xFF41] &= 0x78;
						if ((memory[0xFF41] & 8) > 0) {
							memory[0xFF0F] |= 2;
						}
						nextEvent = 114;
						continue;
					}
					// Drawing a new line
					if (++scanline == 144) {
						// Screen has just been drawn
						try {
							// A short sleep once per frame lets other threads run.
							Thread.sleep(1L);
						} catch (InterruptedException e) {
						}
						// Negative means bit 7 of 0xFF40 is set. Only then are the vblank request
						// and the 0xFF41 bits raised.
						if (memory[0xFF40] < 0) {
							if ((memory[0xFF41] & 0x10) > 0) {
								memory[0xFF0F] |= 2;
							}
							memory[0xFF41] |= 1;
							memory[0xFF0F] |= 1;
						}
						inVblank = 1;
						// The one place execution can pause, so every save captures the state at
						// scanline 144.
						if (!running) {
							break;
						}
					} else if (scanline == 154) {
						// New frame just started
						inVblank = 0;
						scanline = 0;
						// The buffer is shown once every 7 frames, and it holds the lines drawn
						// during the frame when drawCounter was 0.
						if (++drawCounter >= 7) {
							// Copies a 240 x 216 block from faked, 240 ints per row, to y = 30.
							// faked must hold at least 51840 ints.
							graphics.drawRGB(faked, 0, 240, 0, 30, 240, 216, false);
							canvas.renderTick(graphics);
							((GameCanvas) canvas).flushGraphics();
							drawCounter = 0;
							// Update palette data when it changed
							if (memory[0xFF40] < 0) {
								// Each 2-bit field of the palette byte, lowest first, picks a
								// grayLevels entry. 0xE4 maps entries 0-3 to grayLevels[0], [1],
								// [2] and [3].
								if (lastPaletteA != memory[0xFF48]) {
									int paletteBits = memory[0xFF48];
									for (int i = 0; i < 4; i++) {
										paletteTable[0][i] = grayLevels[paletteBits & 3];
										paletteBits >>>= 2;
									}
									lastPaletteA = memory[0xFF48];
								}
								if (lastPaletteB != memory[0xFF49]) {
									int paletteBits = memory[0xFF49];
									for (int i = 0; i < 4; i++) {
										paletteTable[1][i] = grayLevels[paletteBits & 3];
										paletteBits >>>= 2;
									}
									lastPaletteB = memory[0xFF49];
								}
								cachedPaletteA = -1;
								cachedPaletteB = -1;
							}
						}
					}
					// Lines are rendered only in the single frame that follows a blit, which keeps
					// drawing work to one frame in seven.
					if (inVblank == 0) {
						if ((memory[0xFF41] & 0x20) > 0) {
							memory[0xFF0F] |= 2;
						}
						memory[0xFF41] |= 2;
						if (drawCounter == 0) {
							drawLayers(scanline);
						}
					}
					// When 0xFF45 equals the new line number, 0xFF41 bit 2 is set, and interrupt
					// bit 1 is requested if bit 6 is on.
					if ((memory[0xFF45] & 0xff) == scanline) {
						memory[0xFF41] |= 4;
						if ((memory[0xFF41] & 0x40) > 0) {
							memory[0xFF0F] |= 2;
						}
					}
					// Publishes the line number for reads; a program write to this address resets
					// it to 0 at once.
					memory[0xFF44] = (byte) scanline;
					// Timer and divider
					if (skipNext == 0) {
						// Bit 2 of 0xFF07 enables the timer. All of this line's cycles are applied
						// at once.
						byte timerControl = memory[0xFF07];
						if ((timerControl & 4) > 0) {
							int mode = timerControl & 3;
							// Mode 1 (shift 2) with remainder 1 and 114 cycles gives total 115, so
							// 28 ticks and a new remainder of 3.
							int total = timerRemainder + cycles;
							int bitshift = shifts[mode];
							int counter = (memory[0xFF05] & 0xff) + (total >>> bitshift);
							timerRemainder = total & (1 << bitshift) - 1;
							if (counter > 255) {
								// Overflow reloads from 0xFF06 plus the excess. Counter 258 with
								// reload 0xF0 gives 0xF2, and interrupt bit 2 is requested.
								memory[0xFF05] = (byte) (memory[0xFF06] + counter - 256);
								memory[0xFF0F] |= 4;
							} else {
								memory[0xFF05] = (byte) counter;
							}
						}
						// The divider gains 1 per 64 cycles and wraps as a byte. 114 cycles with
						// remainder 20 gives +2 and remainder 6.
						int dividerTotal = cycleRemainder + cycles;
						memory[0xFF04] += dividerTotal >>> 6;
						cycleRemainder = dividerTotal & 0x3f;
					}
					// The next line starts with 6 cycles already counted and the 21-cycle event
					// pending.
					cycles = 6;
					nextEvent = 21;
				}
			} // Main execution loop
		}

		// Reached only when alive is false at the outer loop check; a pause alone leaves executing
		// set.
		executing = false;
	}
}
