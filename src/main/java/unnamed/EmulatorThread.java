package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mgb.emulator.j2me.free.n6131.v0.MGBMIDlet;

/**
 * Interprets the program in rom one instruction at a time. All CPU registers live in locals of
 * run(); memory, input bits and the pause, save and load requests are shared through static
 * fields.
 *
 * Routes keypad input either to the held-key bitmasks or to the overlay menu, and draws that menu
 * with hard-coded coordinates for a 240-pixel-wide screen.
 */
public class EmulatorThread implements Runnable
{
	/**
	 * drawLoadingScreen() loads both icons from resources, and drawGameScreen(), which runs after
	 * the ROM load, draws them in the bottom corners at y 300.
	 */
	private Image iconRight;
    private Image iconLeft;
    /**
     * Loaded with the icons; drawn centred at y 50 on the loading screen and behind every menu
     * page, so drawLoadingScreen() must run before drawMenuBackground() can be used.
     */
    private Image frameImage;
	/**
	 * Packs the menu position. 0 and 1 mean the exit prompt with its left or right choice lit; any
	 * other value holds the tab (1 to 4) in bits 4-7, the one-based save-slot cursor in bits 8-11
	 * and the load-slot cursor in bits 12-15, where 0 means the slot list has not been entered.
	 * Example: 0x0210 is the first tab with the second slot lit.
	 */
	private int menuState;
    /**
     * Play-time text for each of the three slots. Opening the menu resets every entry to the empty
     * string, and drawSaveSlots() fills them lazily from the slot records.
     */
    private String[] saveSlots;
    /**
     * Record-store name stem built by drawGameScreen() from memory bytes 308 to 323; a slot's
     * store name is this text with the zero-based slot number appended.
     */
    private static String storePrefix;

    /**
     * The whole 16-bit address space. Reads outside 0x4000-0x7FFF and every instruction fetched
     * outside that range come from here; its first 32 KB are copied from rom once, after loading.
     */
    private static byte[] memory;
    /**
     * The unpacked program image. Reads and fetches at addresses 0x4000-0x7FFF are served from
     * rom[address + bankOffset], so the selected bank lives only here.
     */
    private static byte[] rom;
    /**
     * Register snapshot exchanged with the paused interpreter; run() fills 23 of its 32 bytes on a
     * save request and reads the same 23 bytes on a load request.
     */
    private static byte[] saveHeader;
    private static boolean running;
    /**
     * Holds the unpacked length only briefly inside loadRom(); it then becomes 10, the chunk
     * count, which drawLoadingBar() divides by to size the progress fill.
     */
    private static int romSize;
	/**
	 * Wall-clock start of the current play period; reset by initialize() and by a slot load, and
	 * subtracted from the current time when the menu opens.
	 */
	private long lastTimeMillis;
	/**
	 * Milliseconds played since lastTimeMillis, captured when the menu opens so that time spent
	 * inside the menu is not added to a save.
	 */
	private long clockMillis;
	/**
	 * Play time in seconds carried over from the last loaded slot; saveToSlot() adds clockMillis /
	 * 1000 to it.
	 */
	private long savedSeconds;
     private static int[] frameBuffer;
    private static int[][] tilePixels;
    private static int[] high4;
    private static int[] high2;
    private static int[] spriteEndLine;
    private static int[] spritePalette;
    private static int[] xCoordBuffer;
    private static int spriteCount;
    private static int xCoordV;
    private static int lineCount;
    /**
     * One flag per 16-byte tile in 0x8000-0x97FF, 384 in all. Stores that change a tile byte and
     * every slot load set flags; decodeTile() clears a flag after re-decoding that tile.
     */
    private static boolean[] dirtyTiles;
    private static byte[] tileBytes;
	/**
	 * Set each time execution resumes; pause() clears it, and so does run() when it returns.
	 */
    private static volatile boolean executing;
    /**
     * Set by initialize() and cleared only by stop(); run() checks it at the top of its outer loop
     * and inside the paused loop, and returns once it is false.
     */
    private static boolean alive;
    /**
     * Set at the end of initialize(); keyPressed() ignores every key until then, so the menu
     * cannot open before memory and the buffers exist.
     */
    private static boolean initialized;
    /**
     * With loadDone, a handshake flag. A UI method sets it false and sleeps in 20 ms steps until
     * run(), inside its paused loop, copies the registers and sets it true again. The constructor
     * starts both true so the paused loop does nothing unasked.
     */
    private static boolean saveDone;
    private static boolean loadDone;
    private static int scanline;
    private static int cycleCount;
    
	/**
	 * Bits are set for held keys in the low nibble. They only reach 0xFF00 when the program writes
	 * that register with bit 5 clear.
	 *
	 * Held action keys as bits: # -&gt; 1, 9 -&gt; 2, 7 -&gt; 4, * or fire -&gt; 8
	 */
	private static int buttonKeys;
	/**
	 * Same layout as buttonKeys. These bits are merged into 0xFF00 when bit 4 of the written value
	 * is clear.
	 *
	 * Held direction keys as bits: right -&gt; 1, left -&gt; 2, up -&gt; 4, down -&gt; 8
	 */
	private static int directionKeys;
	/**
	 * Two four-colour tables made from the palette bytes at 0xFF48 and 0xFF49 through grayLevels;
	 * drawSpriteCell() picks one with attribute bit 4.
	 */
	private static int[][] spritePalettes;
	/**
	 * Four RGB grays indexed by a two-bit palette value, from white at index 0 to black at index
	 * 3.
	 */
	private static int[] grayLevels;
	/**
	 * With cachedBackgroundRow, the map tile row each strip was last built for; -1 forces a
	 * rebuild on the next drawn line.
	 */
	private static int cachedWindowRow;
	private static int cachedBackgroundRow;
	private static int frameState;
	/**
	 * RGB colours for background colour numbers 0 to 3, rebuilt by decodeTile() whenever the byte
	 * at 0xFF47 differs from lastBackgroundPalette.
	 */
	private static int[] backgroundPalette;
	/**
	 * 96 ints per tile for all 384 tiles: 8 rows of 12 pixels, each tile row of 8 pixels widened
	 * 1.5 times.
	 */
	private static int[] decodedTiles;
	/**
	 * One tile row of the background map as 8 lines of 252 ints (21 tiles of 12), wide enough that
	 * a horizontal scroll of 0 to 7 pixels still leaves 240 ints to copy.
	 */
	private static int[] backgroundStrip;
	/**
	 * Same layout as backgroundStrip, built from the window map.
	 */
	private static int[] windowStrip;
	/**
	 * The 0xFF47 byte, sign-extended, that backgroundPalette was last built from.
	 */
	private static int lastBackgroundPalette;
	/**
	 * For each tile, the palette byte its decodedTiles entry was decoded with.
	 */
	private static byte[] tilePalettes;

    /**
     * Source of key states and the surface flushed after each blitted frame and each menu page.
     */
    private static SplashCanvas canvas;
	/**
	 * Off-screen graphics of the canvas; every drawing call in this class goes through it.
	 */
	private Graphics graphics;

	    
	    /**
	     * Stores the canvas and its graphics only; loading the program, allocating buffers and
	     * setting the flags happen later in run() through initialize().
	     */
	    public EmulatorThread(SplashCanvas sc)
	    {
	        canvas = sc;
	        // Both handshake flags start done, so the paused loop in run() makes no snapshot or
	        // restore until a UI method asks for one.
	        loadDone = true;
	        saveDone = true;
	        initialized = false;
	        saveHeader = new byte[32];
	        graphics = sc.getCanvasGraphics();
	    }

	    /**
	     * Drops every large array. Call it only after run() has finished with them, for example
	     * after stop() returns, because the interpreter and renderer index these arrays without
	     * null checks.
	     */
	    public void releaseBuffers()
	    {
	    	memory = rom = saveHeader = null;
	        releaseRenderBuffers();
	    }
	 
	    /**
	     * Lets the paused loop in run() exit; run() then spins until every key is released before
	     * it sets executing and fetches the next instruction.
	     */
	    public void resume() 
	    {
	    	running = true;
	    }
	    
	    public void pause()
	    {
	    	running = false;
	       	executing = false;
	    }
	    
	    /**
	     * Asks run() to return and spins until executing is false. When pause() ran first,
	     * executing is already false and this returns immediately.
	     */
	    public void stop()
	    {
	    	running = false;
	       	alive = false;
	       	       	
	       	while (executing);
	    }
	    
	/**
	 * Seeds registers that are read before the program writes them. 0xFF40 = 0x91 has bit 7 set,
	 * so lines are rendered and interrupts requested from the first frame, and bit 0 turns the
	 * background layer on; 0xFF47 = 0xFC gives decodeTile() its first palette.
	 */
	private void initMemoryRegisters()
	{
	   	memory[0xFF00] = 0x3F;//ff    ff00-rjoyp
	    memory[0xFF40] = (byte)0x91; //ff    ff40-rlcdc
	    memory[0xFF47] = (byte)0xFC;//ff    ff47-rbgp
	    memory[0xFF49] = memory[0xFF48] = (byte)0xFF;//FF49    ff49-robp1  ff48-robp0
	}
	    
	// Each ROM chunk must be within 10 bytes of the expected size.
	private void verifyLength(int sz)
	{
		// The bounds are inclusive: with chunkSize 1000, sizes 990 to 1010 pass and anything else
		// calls quit().
		if (sz<MGBMIDlet.chunkSize-10 || sz>MGBMIDlet.chunkSize+10) 
		{
	    	MGBMIDlet.quit();
		}
	}
	
	/**
	 * Little-endian 32-bit read from rom, used for the gap-table fields. Bytes 0x10 0x27 0x00 0x00
	 * give 10000.
	 */
	private int readInt(int offset)
	{
		return 	((rom[offset]&0xFF) + 
				((rom[offset+1]&0xFF)*256) +
				((rom[offset+2]&0xFF)*65536) +
				((rom[offset+3]&0xFF)*16777216));
	}

	/**
	 * Repeats read() until size bytes have landed in rom starting at offset, because one read()
	 * may return fewer bytes than asked. An IOException is swallowed and the read is tried again.
	 */
	private void readIntoBuffer(DataInputStream dis, int offset, int size)
	{
		int pos=0;
		while(pos<size)
		{
			try
			{
				// Each partial read is written at offset + pos, so successive reads append.
				pos += dis.read(rom,offset+pos,size-pos);
			}
			catch(IOException ex){}
		}
	}

	/**
	 * Rebuilds the program image from resources /0 to /9. The bytes after a 38-byte header in /0,
	 * followed by all of /1 to /9, are placed at the very end of rom; a gap table at their start
	 * then drives an in-place forward copy that leaves room for each gap, and the gaps are filled
	 * with their byte last. Any exception or a zero-length gap calls quit() and returns before
	 * memory exists.
	 */
	private void loadRom()
	{
		byte[] buffer = new byte[19];
		int gapCount=0;
		int romLength=0;
		int romRead=0;
		int romOffset=0;

		try
		{
			// First pass only measures: the available() size of every chunk is checked and summed
			// into romRead, because the second pass needs the total to place the packed data
			// before chunk 0 is read.
			for (int i=0;i<10;i++)
			{
				DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/"+String.valueOf(i)));
				int filesize = dis.available();
				dis.close();
				verifyLength(filesize);

				romRead=romRead+filesize;
			}

			for (int i=0;i<10;i++)
			{
				// Chunk 0 carries the header; the other chunks are appended raw.
				if (i==0)
				{
					DataInputStream chunk = new DataInputStream(getClass().getResourceAsStream("/"+String.valueOf(i)));
					int filesize=chunk.available();
					
					// Skips a 19-byte prefix.
					chunk.read(buffer,0,19);
				        			
					// A two-byte little-endian word after the prefix; it is read to advance the
					// stream.
					int headerWord = chunk.readUnsignedByte() + chunk.readUnsignedByte()*256;
					                    
			        // gapCount and romLength are packed integers; the two that follow are read
			        // only to move past them.
			        gapCount = MGBMIDlet.readPackedInt(chunk);
			        romLength = MGBMIDlet.readPackedInt(chunk);
					MGBMIDlet.readPackedInt(chunk);
					MGBMIDlet.readPackedInt(chunk);
					
			        romSize = romLength;

			        // One more byte is skipped, ending the header that the offsets below count as
			        // 38 bytes.
			        chunk.readByte();
					// rom is sized to the unpacked length; romSize is then set to the chunk count,
					// so drawLoadingBar() shows a full bar at progress 10.
					rom = new byte[romSize];
                    romSize = 10;
			        // start places the payload so it ends exactly at romLength: romRead minus the
			        // 38 header bytes are stored. Example: romLength 100 and romRead 127 give
			        // start 11 and 89 payload bytes filling rom[11..99].
			        int start = romLength-romRead + 38;
			        filesize = filesize - 38;
			        readIntoBuffer(chunk,start,filesize);
			        // romOffset is where the next chunk's bytes go.
			        romOffset = start+filesize;

					chunk.close();
				}
				else
				{
					DataInputStream chunk = new DataInputStream(getClass().getResourceAsStream("/"+String.valueOf(i)));
					int filesize = chunk.available();
					// Later chunks carry no header, so their whole size is appended at romOffset.
					readIntoBuffer(chunk,romOffset,filesize);
					
					romOffset = romOffset+filesize;
					chunk.close();
				}
				// The first call passes 0 and draws only the frame; chunk i fills i tenths of the
				// bar.
				drawLoadingBar(i);					
			}
			// romSize is 10 here, so this draws the bar full.
			drawLoadingBar(romSize);					

			// The gap table starts right after the compressed ROM data.
			int pos = romLength-romRead + 38;

			int[] gapAddress = new int[gapCount]; // address of each gap
			int[] gapSize = new int[gapCount]; // size of each gap
			byte[] gapFill = new byte[gapCount]; // byte each gap is filled with

			// Each table entry is 9 bytes: 4-byte address, 4-byte length, 1 fill byte.
			for (int i=0;i<gapCount;i++) {
				gapAddress[i] = readInt(pos);
				pos+=4;

				gapSize[i] = readInt(pos);
				// A zero-length gap ends the load through quit() with rom half built and memory
				// never created.
				if( gapSize[i] == 0)
				{
					MGBMIDlet.quit();
					return;
				}
				pos+=4;

				// The fill byte follows its entry, so pos ends just past the table, where the
				// literal bytes begin.
				gapFill[i] = rom[pos++];
			}

			// Forward copy of literal bytes up to each gap address, then the write position jumps
			// over the gap. The read position stays ahead of the write position by the gap bytes
			// not yet skipped, so no unread byte is overwritten. Example with one gap at 10 of
			// length 20 and the table at 11..19: rom[0..9] comes from 20..29, dest becomes 30, and
			// rom[30..99] copies onto itself.
			int dest=0;
			for(int i=0;i<gapCount;i++)
			{
				int j;
				for (j=dest;j<gapAddress[i];j++)	
				{
					rom[j] = rom[pos++];
				}
				// dest skips the gap; those bytes still hold packed data until the fill loop
				// below.
				dest = j+gapSize[i];
			}
				
			// Literal bytes after the last gap run up to romLength.
			for(int i=dest;i<romLength;i++)
			{
				rom[i] = rom[pos++];
			}

			// Gaps are filled only after every literal byte has left their range. In the example,
			// rom[10..29] all receive the fill byte.
			for (int i=0;i<gapCount;i++)
			{
				int addr = gapAddress[i];
				for (int j=0;j<gapSize[i];j++)
				{
					rom[addr++] = gapFill[i];
				}
			}
		}

			catch(Exception ex)
			{
				// Any failure, including a missing resource, quits and returns before memory is
				// created.
				MGBMIDlet.quit();
				return;
			}
	
			// memory is created only after a full load; its lower 32 KB are rom[0..32767], so rom
			// must be at least that long.
			memory = new byte[65536];
		    System.arraycopy(rom, 0, memory, 0, 32768);

	}
	
   	/**
   	 * Writes a slot as three records: 1 holds play time as hours, minutes and seconds, 2 the 32 KB
   	 * of memory from 0x8000, and 3 the register header. It must run while the interpreter is
   	 * parked, since it waits for run() to fill saveHeader. Returns the time text; 3725 seconds
   	 * give "1 : 2 : 5".
   	 */
   	private String saveToSlot(int slotNum)
	{

		String playTimeText = "";
		byte[] playTime = new byte[3];

		// clockMillis was captured when the menu opened, so this is the play time up to the pause.
		long saveWriteTime = savedSeconds + (clockMillis/1000);
		playTime[0] = (byte)(saveWriteTime % 60);	
		playTime[1]= (byte)((saveWriteTime / 60) % 60);
		// Hours sit in one byte; the text below masks it, showing 0 to 255.
		playTime[2] = (byte)(saveWriteTime / 3600);
			
		RecordStoreIO.writeRecord(storePrefix+slotNum, 1, playTime, 0, 3);
			
		// Hands off to run(): its paused loop packs the registers into saveHeader and sets
		// saveDone, and only then are records 2 and 3 written, so record 3 holds this pause's
		// registers.
		saveDone = false;
		while (!saveDone)
		{
			try{Thread.sleep(20);}catch(InterruptedException ie){}
		}

		// Only 0x8000-0xFFFF is stored; the lower 32 KB are not part of a save.
		RecordStoreIO.writeRecord(storePrefix+slotNum, 2, memory, 0x8000, 0x8000);
		RecordStoreIO.writeRecord(storePrefix+slotNum, 3, saveHeader, 0, 32);
			
		playTimeText = String.valueOf(playTime[2]&0xff)+ " : "+String.valueOf(playTime[1])+ " : "+String.valueOf(playTime[0]);
		return playTimeText;
	}
	
	/**
	 * Returns "" if slot record 1 is missing, the play-time text when timeOnly is set, and null
	 * after a full load.
	 */
	private String loadFromSlot(int slotNum, boolean timeOnly)
	{			
		String playTimeText = "";
		byte[] playTime = new byte[3];
		
		// Record 1 decides whether the slot exists; without it no other record is read.
		if (RecordStoreIO.readRecord(storePrefix+slotNum, 1, playTime, 0)==false)
		{
			playTimeText = "";
			playTime = null;
		}
		else
		{
			if (timeOnly)
			{
				// Same text layout saveToSlot() returns, so cached and fresh entries look alike.
				playTimeText = String.valueOf(playTime[2]&0xff) + " : "+ String.valueOf(playTime[1]) + " : "+String.valueOf(playTime[0]);
			}
			else
			{	   
				// The header must be in saveHeader before loadDone is cleared, because run()
				// restores from it as soon as it sees the flag.
				RecordStoreIO.readRecord(storePrefix+slotNum, 3, saveHeader, 0);
				
				loadDone = false;
				while (!loadDone)
				{
					try{Thread.sleep(20);}catch(InterruptedException ie){}
				}
			
				// Memory is read after run() has restored the registers and bank offset.
				RecordStoreIO.readRecord(storePrefix+slotNum, 2, memory, 0x8000);
										
				// Every tile is flagged so decodeTile() rebuilds decodedTiles from the restored
				// 0x8000-0x97FF bytes instead of showing tiles decoded before the load.
				for (int i=0;i<384;i++)
				{
					dirtyTiles[i]=true;
				}
		    
				// Example: stored bytes 1, 2, 5 give 3725 seconds; the play timer then restarts
				// from the current time.
				savedSeconds = (playTime[2]&0xff)*3600 + playTime[1]*60 + playTime[0];
				playTimeText = null;
				lastTimeMillis = System.currentTimeMillis();
			}
		}
		
		return playTimeText;
	}	
	    
	/**
	 * Order matters: drawLoadingScreen() loads frameImage and the icons, loadRom() creates memory,
	 * and allocateBuffers() and initMemoryRegisters() must come before drawGameScreen(), which
	 * reads memory for storePrefix. The flags are set last, so keyPressed() ignores keys until
	 * loading is done.
	 */
	private void initialize()
	{
	    drawLoadingScreen();

	    loadRom();
	   
		allocateBuffers();
		initMemoryRegisters();  
		drawGameScreen();
		   
		initialized=true;
		executing = true;
		alive = true;
		running=true;
		lastTimeMillis = System.currentTimeMillis();
		
		saveSlots = new String[3];
	}


	// Emulation thread //

	public void run() {
		Graphics graphics = this.graphics;
		initialize();

		// Execution starts at 0x100 in memory. code is the array instructions come from: memory,
		// or rom while pc is in 0x4000-0x7FFF, in which case pc is a rom index equal to address
		// plus bankOffset. Every jump, call, return and interrupt makes this choice again.
		int pc = 0x100;
		byte[] code = memory;

		// Timer shift for each mode in the low two bits of 0xFF07: counted cycles are divided by
		// 256, 4, 16 or 64.
		int[] shifts = new int[] { 8, 2, 4, 6 };

		// Palette bytes last turned into spritePalettes entries. They are compared as signed bytes
		// against 0xFF48 and 0xFF49; 256 matches no byte, so the first draw frame fills both.
		int lastSpritePalette1 = 256;
		int lastSpritePalette0 = 256;

		// Set when bit 0 of a write to 0x6000-0x7FFF is clear and cleared when it is set; writes
		// to 0x4000-0x5FFF change the upper bank bits only while it is 1.
		int ramEnabled = 1;
		// Number of 16 KB pages in rom; a bank number at or above it leaves bankOffset unchanged.
		int numRomBanks = rom.length / 0x4000;

		buttonKeys = 0;
		directionKeys = 0;

		// These remainders keep the cycles below one tick between lines, for the divider and the
		// timer.
		int cycleRemainder = 0;
		int timerRemainder = 0;
		// bankOffset is (bank - 1) * 0x4000, with banks 0 and 1 both at 0, so rom[address +
		// bankOffset] for an address in 0x4000-0x7FFF lands at bank * 0x4000 + address - 0x4000.
		// Example: bank 3 gives 0x8000, and address 0x4123 reads rom[0xC123].
		int bankIndex = 0;
		int bankOffset = 0;
		// Cycles counted within the current screen line; set back to 6 at each line end.
		int cycles = 0;

		// Shadows the static field of the same name; the line number lives in this local and is
		// copied to memory[0xFF44].
		int scanline = 0;
		// Next cycle count at which the line state changes: 21, then 64, then 114 at the line end.
		int nextEvent = 21;
		int drawCounter = 1; // Frames are drawn every 7th frame
		// Set by HALT and STOP, which leave pc on the halt opcode; interrupt entry steps pc past
		// it, and the timer and divider do not advance while it is 1.
		int skipNext = 0;
		// Interrupt master enable: set by EI, RETI, HALT and STOP, cleared by DI and by interrupt
		// entry.
		int interruptFlag = 0;
		int inVblank = 0;

		// Regs
		int zeroFlag = 1;
		// Only zero, subtract and carry flags exist, each 0 or 1; no half-carry is kept, and PUSH
		// AF writes 0 in that bit.
		int subtractFlag = 0;
		int carryFlag = 1;
		// Start-up values: A 0x01, BC 0x0013, DE 0x00D8, HL 0x014D and SP 0xFFFE, with zero and
		// carry set.
		int regA = 1;
		int regC = 0x13;
		int regB = 0x00;
		int regE = 0xD8;
		int regD = 0x00;
		int regL = 0x4D;
		int regH = 0x01;
		int sp = 0xFFFE;

		while (alive) {
			// Paused: serve save and load requests
			while (!running) {
				// stop() while parked ends run() here.
				if (!alive) {
					return;
				}
				// Save request from saveToSlot(): registers and the local timing state are packed
				// into saveHeader bytes 0 to 22.
				if (!saveDone) {
					saveHeader[0] = (byte) regA;
					// Flag byte layout: zero 0x80, subtract 0x40, carry 0x10, interrupt enable
					// 0x08, halted 0x04, in vertical blank 0x02, ramEnabled 0x01.
					saveHeader[1] = (byte) ((zeroFlag != 0 ? 128 : 0) + (subtractFlag != 0 ? 64 : 0) + (carryFlag != 0 ? 16 : 0)
							+ (interruptFlag != 0 ? 8 : 0) + (skipNext != 0 ? 4 : 0) + (inVblank != 0 ? 2 : 0) + (ramEnabled != 0 ? 1 : 0));
					saveHeader[2] = (byte) regB;
					saveHeader[3] = (byte) regC;
					saveHeader[4] = (byte) regD;
					saveHeader[5] = (byte) regE;
					saveHeader[6] = (byte) regH;
					saveHeader[7] = (byte) regL;
					// A rom index is turned back into a guest address so the load side can choose
					// the code array again. Example: pc 0xC123 with bankOffset 0x8000 is stored as
					// 0x4123.
					int storedPC = code == memory ? pc : pc - bankOffset;
					saveHeader[8] = (byte) (storedPC & 0xff); // PC
					saveHeader[9] = (byte) (storedPC >>> 8);
					saveHeader[10] = (byte) (sp & 0xff); // SP
					saveHeader[11] = (byte) (sp >>> 8);
					saveHeader[12] = (byte) (cycles & 0xff);
					saveHeader[13] = (byte) drawCounter;
					// bankOffset is a multiple of 0x4000, so bits 12 to 27 keep it whole: 0x8000
					// is stored as 8 and 0.
					saveHeader[14] = (byte) (bankOffset >>> 12 & 0xff); // bankOffset
					saveHeader[15] = (byte) (bankOffset >>> 20);
					saveHeader[16] = (byte) timerRemainder;
					saveHeader[17] = (byte) cycleRemainder;
					saveHeader[18] = (byte) scanline;
					saveHeader[19] = (byte) bankIndex; // bank value
					saveHeader[20] = (byte) nextEvent;
					saveHeader[21] = (byte) buttonKeys;
					saveHeader[22] = (byte) directionKeys;
					// Setting saveDone last releases saveToSlot(), which then writes the records.
					saveDone = true;
				}
				// Load request from loadFromSlot(): the reverse of the save layout, byte for byte.
				if (!loadDone) {
					regA = saveHeader[0] & 0xff;
					byte flagByte = saveHeader[1];
					// flagByte is signed, so a set bit 7 reads as negative.
					zeroFlag = flagByte < 0 ? 1 : 0;
					subtractFlag = (flagByte & 0x40) > 0 ? 1 : 0;
					carryFlag = (flagByte & 0x10) > 0 ? 1 : 0;
					interruptFlag = (flagByte & 8) > 0 ? 1 : 0;
					skipNext = (flagByte & 4) > 0 ? 1 : 0;
					inVblank = (flagByte & 2) > 0 ? 1 : 0;
					ramEnabled = (flagByte & 1) > 0 ? 1 : 0;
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
					// Same rule as every jump: a banked address becomes a rom index using the
					// bankOffset just restored.
					if (loadedPC >= 0x4000 && loadedPC < 0x8000) {
						code = rom;
						pc = loadedPC + bankOffset;
					} else {
						code = memory;
						pc = loadedPC;
					}
					frameState = 0;
					// Set to 256, which matches no palette byte, so the palette tables are rebuilt
					// on the next draw frame.
					lastSpritePalette1 = 256;
					lastSpritePalette0 = 256;
					// loadDone is set only after every field, including the code array, has been
					// restored.
					loadDone = true;
					try {
						Thread.sleep(50L);
					} catch (InterruptedException e) {
					}
				}
			}

			// Wait until all keys are released
			while (canvas.getKeyStates() != 0)
				;

			// Begin emulation!
			executing = true;
			// Interpreter loop: fetch and execute one opcode, then handle any per-line event that
			// is due.
			while (true) {
				// Opcodes are signed bytes: 0x00-0x7F run in the first switch, 0x80-0xFF in the
				// second as -128 to -1. Example: 0xC3 is case -61.
				byte opcode = code[pc++];
				if (opcode >= 0) {
					switch (opcode) {
					case 0: // NOP
						cycles++;
						break;
					case 1: // LD BC,d16
						regC = code[pc] & 0xff;
						regB = code[pc + 1] & 0xff;
						pc += 2;
						cycles += 3;
						break;
					case 2: // LD (BC),A
						{
							int addr = regC + (regB << 8);
							// Every store uses this address split: 0x9800-0xFEFF and 0xFF70 upward
							// are stored as is; 0x8000-0x97FF is tile data; 0xFF00-0xFF6F are I/O
							// registers with side effects; 0x2000-0x7FFF change banking; stores
							// below 0x2000 are dropped.
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = (byte) regA;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								// A tile byte is written only when it changes, and then its tile
								// is flagged: index (address - 0x8000) / 16, so 0x8123 flags tile
								// 18.
								if ((memory[addr] & 0xff) != regA) {
									memory[addr] = (byte) regA;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										// select keeps bits 4 and 5 of the written value and sets
										// the rest; held keys are XORed in, so a held key reads 0.
										// Example: writing 0x20 with right and up held gives 0xEF
										// ^ 5 = 0xEA.
										int select = regA | 0xcf;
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
									// A transfer started with bit 0 set completes at once: 0xFF01
									// becomes 0xFF and interrupt bit 3 is requested. 0xFF02 itself
									// is never stored.
									if ((regA & 1) > 0) {
										memory[0xFF0F] |= 8;
										memory[0xFF01] = -1;
										break;
									}
									memory[0xFF01] = 0;
									break;
								// Any write to 0xFF04 or 0xFF44 stores 0, whatever the value.
								case 0xFF04:
								case 0xFF44:
									memory[addr] = 0;
									break;
								case 0xFF46:
									{
										// Copies 160 bytes from value * 256 to 0xFE00, reading
										// banked rom when the source lies in 0x4000-0x7FFF.
										// Example: 0xC1 copies 0xC100-0xC19F.
										int source = regA << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) regA;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									// Writes to 0x2000-0x3FFF set the low seven bank bits; the
									// offset changes only when the bank exists.
									bankIndex = regA & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (regA & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									// While ramEnabled is 1, bits 0 and 1 of the value become bank
									// bits 5 and 6. Example: bank 5 and value 1 give bank 37.
									bankIndex = (bankIndex & 0x1f) + ((regA & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
							cycles += 2;
							break;
						}
					// 16-bit increment: C wraps to 0 and carries into B, and BC wraps at 0xFFFF;
					// the zero flag is left alone.
					case 3: // INC BC
						if (regC < 255) {
							regC++;
						} else {
							regC = 0;
							regB = regB + 1 & 0xff;
						}
						subtractFlag = 0;
						cycles += 2;
						break;
					// Zero is set only on the wrap from 0xFF to 0.
					case 4: // INC B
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
						// The mask keeps B in 0-255 after 0 - 1.
						regB = regB - 1 & 0xff;
						zeroFlag = regB == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case 6: // LD B,d8
						regB = code[pc++] & 0xff;
						cycles += 2;
						break;
					// For 128 and above, A + A - 255 drops bit 8 and feeds it into bit 0: 0x81
					// becomes 0x102 - 0xFF = 0x03. The zero flag is always cleared.
					case 7: // RLCA
						zeroFlag = 0;
						if (regA < 128) {
							carryFlag = 0;
							regA += regA;
						} else {
							carryFlag = 1;
							regA += regA - 255;
						}
						subtractFlag = 0;
						cycles++;
						break;
					// SP is stored straight into memory, low byte first, without the store split.
					case 8: // LD (a16),SP
						{
							int addr = (code[pc] & 0xff) + ((code[pc + 1] & 0xff) << 8);
							pc += 2;
							memory[addr] = (byte) (sp & 0xff);
							memory[addr + 1] = (byte) (sp >>> 8);
							cycles += 5;
							break;
						}
					// L is added first and its carry goes into H; the carry flag shows overflow
					// past 0xFFFF, and the zero flag is untouched.
					case 9: // ADD HL,BC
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
							// Reads in 0x4000-0x7FFF come from the selected rom bank, all others
							// from memory.
							regA = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							cycles += 2;
							break;
						}
					// 16-bit decrement: C borrows from B, and BC wraps from 0 to 0xFFFF.
					case 11: // DEC BC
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
						// Bit 0 moves to bit 7 and into carry: 0x01 becomes 0x80.
						if ((regA & 1) > 0) {
							carryFlag = 1;
							regA = (regA >>> 1) + 128;
						} else {
							carryFlag = 0;
							regA >>>= 1;
						}
						subtractFlag = 0;
						cycles++;
						break;
					case 16: // STOP, handled like HALT
						// pc steps back so the halt opcode runs again until an interrupt is
						// entered, and cycles jumps straight to the next event, or to the line end
						// during vertical blank, so each re-run advances time to the next event.
						interruptFlag = 1;
						skipNext = 1;
						pc--;
						if (inVblank != 0) {
							cycles = 114;
							break;
						}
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
							// Same store split as the BC form, with DE as the address.
							int addr = regE + (regD << 8);
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = (byte) regA;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								if ((memory[addr] & 0xff) != regA) {
									memory[addr] = (byte) regA;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										int select = regA | 0xcf;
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
									if ((regA & 1) > 0) {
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
										int source = regA << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) regA;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									bankIndex = regA & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (regA & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									bankIndex = (bankIndex & 0x1f) + ((regA & 3) << 5);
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
						// The old carry enters bit 0 and bit 7 leaves into carry: 0x80 with carry
						// 1 gives 0x01 with carry 1.
						if (regA >= 128) {
							regA = regA + regA - 256 + (carryFlag != 0 ? 1 : 0);
							carryFlag = 1;
						} else {
							regA = regA + regA + (carryFlag != 0 ? 1 : 0);
							carryFlag = 0;
						}
						subtractFlag = 0;
						cycles++;
						break;
					case 24: // JR e
						// The displacement is a signed byte counted from the byte after it; when
						// code is rom, pc is a rom index and the jump stays within that array.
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
							regA = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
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
						if ((regA & 1) > 0) {
							regA = (regA >>> 1) + (carryFlag != 0 ? 128 : 0);
							carryFlag = 1;
						} else {
							regA = (regA >>> 1) + (carryFlag != 0 ? 128 : 0);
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
						// Not taken: the displacement byte is skipped and 2 cycles are charged
						// instead of 3.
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
							// Stores through the same split, then increments HL with a 16-bit
							// wrap.
							int addr = regL + (regH << 8);
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = (byte) regA;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								if ((memory[addr] & 0xff) != regA) {
									memory[addr] = (byte) regA;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										int select = regA | 0xcf;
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
									if ((regA & 1) > 0) {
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
										int source = regA << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) regA;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									bankIndex = regA & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (regA & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									bankIndex = (bankIndex & 0x1f) + ((regA & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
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
						// Decimal adjust using only the subtract and carry flags. After a
						// subtraction the low digit is capped at 9 and the high part at 0x90,
						// setting carry above it.
						if (subtractFlag != 0) {
							int low = regA & 0xf;
							int high = regA & 0xf0;
							regA = low > 9 ? 9 : low;
							if (high > 144) {
								carryFlag = 1;
								regA += 144;
							} else {
								carryFlag = 0;
								regA += high;
							}
						} else {
							// After an addition, a low digit above 9 gains 6 and a result above
							// 159 loses 160 with carry: 0x0F becomes 0x15, and 0x9A becomes 0xA0
							// and then 0 with carry.
							if ((regA & 0xf) > 9) {
								regA += 6;
							}
							if (regA > 159) {
								regA -= 160;
								carryFlag = 1;
							} else {
								carryFlag = 0;
							}
						}
						zeroFlag = regA == 0 ? 1 : 0;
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
							regA = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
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
						// Inverts A; only the subtract flag changes.
						regA ^= 0xff;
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
						sp = (code[pc] & 0xff) + ((code[pc + 1] & 0xff) << 8);
						pc += 2;
						cycles += 3;
						break;
					case 50: // LD (HL-),A
						{
							// Stores through the same split, then decrements HL with a 16-bit
							// wrap.
							int addr = regL + (regH << 8);
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = (byte) regA;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								if ((memory[addr] & 0xff) != regA) {
									memory[addr] = (byte) regA;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										int select = regA | 0xcf;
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
									if ((regA & 1) > 0) {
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
										int source = regA << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) regA;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									bankIndex = regA & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (regA & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									bankIndex = (bankIndex & 0x1f) + ((regA & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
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
							// Reads memory directly, forms the new byte and stores it through the
							// usual split.
							int addr = regL + (regH << 8);
							// value is a byte, so the increment wraps at 8 bits and zero is set on
							// the 0xFF to 0 wrap.
							byte value = (byte) (memory[addr] + 1);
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
										// value is signed; masking with 0xFF keeps the copy source
										// between 0x0000 and 0xFF00, so -63 (0xC1) copies from
										// 0xC100.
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
							// Same pattern as INC (HL); zero is set when the byte goes from 1 to
							// 0.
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
							// The immediate byte is fetched before the store, so pc already points
							// past it.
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
						// Sets carry; the zero flag is kept.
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
						// SP is split into its low and high bytes and added like the other 16-bit
						// additions.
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
							regA = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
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
						if (regA < 255) {
							regA++;
							zeroFlag = 0;
						} else {
							regA = 0;
							zeroFlag = 1;
						}
						subtractFlag = 0;
						cycles++;
						break;
					case 61: // DEC A
						regA = regA - 1 & 0xff;
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case 62: // LD A,d8
						regA = code[pc++] & 0xff;
						cycles += 2;
						break;
					case 63: // CCF
						// Flips carry; the zero flag is kept.
						carryFlag = carryFlag == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					// LD r,r'
					case 64:
						// Self-loads such as LD B,B only spend a cycle.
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
							// Register loads from (HL) read banked rom for 0x4000-0x7FFF and cost
							// 2 cycles.
							regB = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							cycles += 2;
							break;
						}
					case 71:
						regB = regA;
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
						regC = regA;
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
						regD = regA;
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
						regE = regA;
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
						regH = regA;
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
						regL = regA;
						cycles++;
						break;
					case 112: // LD (HL),B
						{
							// Stores of B, C, D, E, H, L and A through HL all use the full store
							// split, since HL may point at a tile, an I/O register or a
							// bank-switch address.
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
						// Same steps as STOP: enables interrupts, marks the halt so interrupt
						// entry steps past it, and fast-forwards cycles.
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
								memory[addr] = (byte) regA;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								if ((memory[addr] & 0xff) != regA) {
									memory[addr] = (byte) regA;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										int select = regA | 0xcf;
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
									if ((regA & 1) > 0) {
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
										int source = regA << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) regA;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									bankIndex = regA & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (regA & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									bankIndex = (bankIndex & 0x1f) + ((regA & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
							cycles += 2;
							break;
						}
					case 120:
						regA = regB;
						cycles++;
						break;
					case 121:
						regA = regC;
						cycles++;
						break;
					case 122:
						regA = regD;
						cycles++;
						break;
					case 123:
						regA = regE;
						cycles++;
						break;
					case 124:
						regA = regH;
						cycles++;
						break;
					case 125:
						regA = regL;
						cycles++;
						break;
					case 126:
						{
							int addr = regL + (regH << 8);
							regA = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							cycles += 2;
							break;
						}
					case 127:
						cycles++;
						break;
					default:
						break;
					}
				} else {
					// Labelled so the nested switches of the two-byte opcodes can leave the whole
					// opcode switch with break highOps.
					highOps: switch (opcode) {
					case -128: // ADD A,B
						// Sums above 255 wrap and set carry: 0xF0 + 0x20 = 0x110 gives 0x10 with
						// carry.
						regA += regB;
						if (regA >= 256) {
							carryFlag = 1;
							regA -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -127: // ADD A,C
						regA += regC;
						if (regA >= 256) {
							carryFlag = 1;
							regA -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -126: // ADD A,D
						regA += regD;
						if (regA >= 256) {
							carryFlag = 1;
							regA -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -125: // ADD A,E
						regA += regE;
						if (regA >= 256) {
							carryFlag = 1;
							regA -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -124: // ADD A,H
						regA += regH;
						if (regA >= 256) {
							carryFlag = 1;
							regA -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -123: // ADD A,L
						regA += regL;
						if (regA >= 256) {
							carryFlag = 1;
							regA -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -122: // ADD A,(HL)
						{
							int addr = regL + (regH << 8);
							regA += (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							if (regA >= 256) {
								carryFlag = 1;
								regA -= 256;
							} else {
								carryFlag = 0;
							}
							zeroFlag = regA == 0 ? 1 : 0;
							subtractFlag = 0;
							cycles += 2;
							break;
						}
					case -121: // ADD A,A
						regA += regA;
						if (regA >= 256) {
							carryFlag = 1;
							regA -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -120: // ADC A,B
						// The old carry is added before the overflow test, so 0xFF + 0x00 with
						// carry 1 gives 0 with carry and zero set.
						regA += regB + (carryFlag != 0 ? 1 : 0);
						if (regA >= 256) {
							carryFlag = 1;
							regA -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -119: // ADC A,C
						regA += regC + (carryFlag != 0 ? 1 : 0);
						if (regA >= 256) {
							carryFlag = 1;
							regA -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -118: // ADC A,D
						regA += regD + (carryFlag != 0 ? 1 : 0);
						if (regA >= 256) {
							carryFlag = 1;
							regA -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -117: // ADC A,E
						regA += regE + (carryFlag != 0 ? 1 : 0);
						if (regA >= 256) {
							carryFlag = 1;
							regA -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -116: // ADC A,H
						regA += regH + (carryFlag != 0 ? 1 : 0);
						if (regA >= 256) {
							carryFlag = 1;
							regA -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -115: // ADC A,L
						regA += regL + (carryFlag != 0 ? 1 : 0);
						if (regA >= 256) {
							carryFlag = 1;
							regA -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -114: // ADC A,(HL)
						{
							int addr = regL + (regH << 8);
							regA += ((addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff)
									+ (carryFlag != 0 ? 1 : 0);
							if (regA >= 256) {
								carryFlag = 1;
								regA -= 256;
							} else {
								carryFlag = 0;
							}
							zeroFlag = regA == 0 ? 1 : 0;
							subtractFlag = 0;
							cycles += 2;
							break;
						}
					case -113: // ADC A,A
						regA += regA + (carryFlag != 0 ? 1 : 0);
						if (regA >= 256) {
							carryFlag = 1;
							regA -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -112: // SUB B
						// A negative difference wraps by 256 and sets carry; a borrow can never
						// give 0, so zero is cleared then.
						regA -= regB;
						if (regA < 0) {
							carryFlag = 1;
							zeroFlag = 0;
							regA += 256;
						} else {
							carryFlag = 0;
							zeroFlag = regA == 0 ? 1 : 0;
						}
						subtractFlag = 1;
						cycles++;
						break;
					case -111: // SUB C
						regA -= regC;
						if (regA < 0) {
							carryFlag = 1;
							zeroFlag = 0;
							regA += 256;
						} else {
							carryFlag = 0;
							zeroFlag = regA == 0 ? 1 : 0;
						}
						subtractFlag = 1;
						cycles++;
						break;
					case -110: // SUB D
						regA -= regD;
						if (regA < 0) {
							carryFlag = 1;
							zeroFlag = 0;
							regA += 256;
						} else {
							carryFlag = 0;
							zeroFlag = regA == 0 ? 1 : 0;
						}
						subtractFlag = 1;
						cycles++;
						break;
					case -109: // SUB E
						regA -= regE;
						if (regA < 0) {
							carryFlag = 1;
							zeroFlag = 0;
							regA += 256;
						} else {
							carryFlag = 0;
							zeroFlag = regA == 0 ? 1 : 0;
						}
						subtractFlag = 1;
						cycles++;
						break;
					case -108: // SUB H
						regA -= regH;
						if (regA < 0) {
							carryFlag = 1;
							zeroFlag = 0;
							regA += 256;
						} else {
							carryFlag = 0;
							zeroFlag = regA == 0 ? 1 : 0;
						}
						subtractFlag = 1;
						cycles++;
						break;
					case -107: // SUB L
						regA -= regL;
						if (regA < 0) {
							carryFlag = 1;
							zeroFlag = 0;
							regA += 256;
						} else {
							carryFlag = 0;
							zeroFlag = regA == 0 ? 1 : 0;
						}
						subtractFlag = 1;
						cycles++;
						break;
					case -106: // SUB (HL)
						{
							int addr = regL + (regH << 8);
							regA -= (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							if (regA < 0) {
								carryFlag = 1;
								zeroFlag = 0;
								regA += 256;
							} else {
								carryFlag = 0;
								zeroFlag = regA == 0 ? 1 : 0;
							}
							subtractFlag = 1;
							cycles += 2;
							break;
						}
					case -105: // SUB A
						// A minus A is always 0 with no borrow.
						regA = 0;
						carryFlag = 0;
						zeroFlag = 1;
						subtractFlag = 1;
						cycles++;
						break;
					case -104: // SBC A,B
						// Carry is subtracted too: A 0x10, B 0x10 and carry 1 give -1, so A
						// becomes 0xFF with carry.
						regA -= regB + (carryFlag != 0 ? 1 : 0);
						if (regA < 0) {
							carryFlag = 1;
							regA += 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -103: // SBC A,C
						regA -= regC + (carryFlag != 0 ? 1 : 0);
						if (regA < 0) {
							carryFlag = 1;
							regA += 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -102: // SBC A,D
						regA -= regD + (carryFlag != 0 ? 1 : 0);
						if (regA < 0) {
							carryFlag = 1;
							regA += 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -101: // SBC A,E
						regA -= regE + (carryFlag != 0 ? 1 : 0);
						if (regA < 0) {
							carryFlag = 1;
							regA += 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -100: // SBC A,H
						regA -= regH + (carryFlag != 0 ? 1 : 0);
						if (regA < 0) {
							carryFlag = 1;
							regA += 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -99: // SBC A,L
						regA -= regL + (carryFlag != 0 ? 1 : 0);
						if (regA < 0) {
							carryFlag = 1;
							regA += 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -98: // SBC A,(HL)
						{
							int addr = regL + (regH << 8);
							regA -= ((addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff)
									+ (carryFlag != 0 ? 1 : 0);
							if (regA < 0) {
								carryFlag = 1;
								regA += 256;
							} else {
								carryFlag = 0;
							}
							zeroFlag = regA == 0 ? 1 : 0;
							subtractFlag = 1;
							cycles += 2;
							break;
						}
					case -97: // SBC A,A
						// A minus A minus carry is 0xFF when carry is set and 0 otherwise.
						if (carryFlag != 0) {
							regA = 255;
							zeroFlag = 0;
						} else {
							regA = 0;
							zeroFlag = 1;
						}
						subtractFlag = 1;
						cycles++;
						break;
					case -96: // AND B
						// Logical results clear carry and subtract and set zero from the result.
						regA &= regB;
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -95: // AND C
						regA &= regC;
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -94: // AND D
						regA &= regD;
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -93: // AND E
						regA &= regE;
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -92: // AND H
						regA &= regH;
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -91: // AND L
						regA &= regL;
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -90: // AND (HL)
						{
							int addr = regL + (regH << 8);
							regA &= (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							zeroFlag = regA == 0 ? 1 : 0;
							carryFlag = 0;
							subtractFlag = 0;
							cycles += 2;
							break;
						}
					case -89: // AND A
						// A is unchanged; only the flags are set.
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -88: // XOR B
						regA ^= regB;
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -87: // XOR C
						regA ^= regC;
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -86: // XOR D
						regA ^= regD;
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -85: // XOR E
						regA ^= regE;
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -84: // XOR H
						regA ^= regH;
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -83: // XOR L
						regA ^= regL;
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -82: // XOR (HL)
						{
							int addr = regL + (regH << 8);
							regA ^= (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							zeroFlag = regA == 0 ? 1 : 0;
							carryFlag = 0;
							subtractFlag = 0;
							cycles += 2;
							break;
						}
					case -81: // XOR A
						// XOR of A with itself is always 0.
						regA = 0;
						zeroFlag = 1;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -80: // OR B
						regA |= regB;
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -79: // OR C
						regA |= regC;
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -78: // OR D
						regA |= regD;
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -77: // OR E
						regA |= regE;
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -76: // OR H
						regA |= regH;
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -75: // OR L
						regA |= regL;
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -74: // OR (HL)
						{
							int addr = regL + (regH << 8);
							regA |= (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							zeroFlag = regA == 0 ? 1 : 0;
							carryFlag = 0;
							subtractFlag = 0;
							cycles += 2;
							break;
						}
					case -73: // OR A
						zeroFlag = regA == 0 ? 1 : 0;
						carryFlag = 0;
						subtractFlag = 0;
						cycles++;
						break;
					case -72: // CP B
						// Compares without changing A: zero when equal, carry when A is smaller,
						// both as unsigned values.
						zeroFlag = regA == regB ? 1 : 0;
						carryFlag = regA < regB ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -71: // CP C
						zeroFlag = regA == regC ? 1 : 0;
						carryFlag = regA < regC ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -70: // CP D
						zeroFlag = regA == regD ? 1 : 0;
						carryFlag = regA < regD ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -69: // CP E
						zeroFlag = regA == regE ? 1 : 0;
						carryFlag = regA < regE ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -68: // CP H
						zeroFlag = regA == regH ? 1 : 0;
						carryFlag = regA < regH ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -67: // CP L
						zeroFlag = regA == regL ? 1 : 0;
						carryFlag = regA < regL ? 1 : 0;
						subtractFlag = 1;
						cycles++;
						break;
					case -66: // CP (HL)
						{
							int addr = regL + (regH << 8);
							int value = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							zeroFlag = regA == value ? 1 : 0;
							carryFlag = regA < value ? 1 : 0;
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
							// The low byte is popped first: Java evaluates the left operand of +
							// before the right, so the two sp++ run in that order. The return
							// address then picks the code array with the current bankOffset.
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
					case -63: // POP BC
						// Pops read from banked rom when sp lies in 0x4000-0x7FFF, like other
						// reads.
						regC = (sp >= 0x4000 && sp < 0x8000 ? rom[bankOffset + sp++] : memory[sp++]) & 0xff;
						regB = (sp >= 0x4000 && sp < 0x8000 ? rom[bankOffset + sp++] : memory[sp++]) & 0xff;
						cycles += 3;
						break;
					case -62: // JP NZ,a16
						if (zeroFlag == 0) {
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
						// Not taken: the two address bytes are skipped.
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
							// The return address is the guest address after the two operand bytes,
							// with rom indexes converted back; sp drops by 2 with a 16-bit wrap
							// and the low byte goes to the lower address.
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
					case -59: // PUSH BC
						sp = sp - 2 & 0xFFFF;
						// C goes to the lower address and B above it, matching the order POP BC
						// reads.
						memory[sp] = (byte) regC;
						memory[sp + 1] = (byte) regB;
						cycles += 4;
						break;
					case -58: // ADD A,d8
						regA += code[pc++] & 0xff;
						if (regA >= 256) {
							carryFlag = 1;
							regA -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
						subtractFlag = 0;
						cycles += 2;
						break;
					case -57: // RST $00
						{
							// Pushes the high byte first with pre-decrement, giving the same
							// layout as CALL: from sp 0xFFFE, high at 0xFFFD and low at 0xFFFC.
							// Restart targets always run from memory.
							int returnPC = code == memory ? pc : pc - bankOffset;
							memory[--sp] = (byte) (returnPC >>> 8);
							memory[--sp] = (byte) (returnPC & 0xff);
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
							// Two-byte opcodes. The second byte selects RES (0x80-0xBF), SET
							// (0xC0-0xFF), rotates and shifts (0x00-0x3F) or BIT (0x40-0x7F); 3
							// cycles are charged first and the (HL) forms add more.
							cycles += 3;
							byte cbOpcode = code[pc++];
							if (cbOpcode < 0) {
								if (cbOpcode < -64) {
									// RES b,r
									int mask = 255 - (1 << (cbOpcode >>> 3) - 16);
									// The low three bits pick the operand in the order B, C, D, E,
									// H, L, (HL), A.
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
										memory[regL + (regH << 8)] &= mask;
										cycles += 2;
										break highOps;
									case 7:
										regA &= mask;
										break highOps;
									default:
										break highOps;
									}
								}
								// SET b,r
								int mask = 1 << (cbOpcode >>> 3 & 7);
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
									regA |= mask;
									break highOps;
								default:
									break highOps;
								}
							}
							// Rotates, shifts and BIT all clear the subtract flag; BIT falls
							// through to here as well.
							subtractFlag = 0;
							if (cbOpcode < 64) { // Rotates, shifts and swaps
								switch (cbOpcode) {
								case 0: // RLC B
									// Same folding as RLCA, but here the zero flag follows the
									// result.
									if (regB < 128) {
										regB += regB;
										carryFlag = 0;
										zeroFlag = regB == 0 ? 1 : 0;
										break highOps;
									}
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
										// On a signed byte, v + (v + 1) for negative v shifts left
										// and brings bit 7 round to bit 0: 0x81 (-127) gives -253,
										// stored as 0x03.
										int addr = regL + (regH << 8);
										byte oldValue = memory[addr];
										byte newValue;
										if (oldValue < 0) {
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
									if (regA < 128) {
										regA += regA;
										carryFlag = 0;
										zeroFlag = regA == 0 ? 1 : 0;
										break highOps;
									}
									regA += regA - 255;
									carryFlag = 1;
									zeroFlag = 0;
									break highOps;
								case 8: // RRC B
									// Bit 0 goes to bit 7 and into carry; zero can only be set
									// when no bit wrapped.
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
										// The shifted value is cast to byte before 128 is added
										// and cast again: 0x01 gives 0 + 128, stored as 0x80.
										int addr = regL + (regH << 8);
										byte oldValue = memory[addr];
										byte newValue;
										if ((oldValue & 1) > 0) {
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
									if ((regA & 1) > 0) {
										regA = (regA >>> 1) + 128;
										carryFlag = 1;
										zeroFlag = 0;
										break highOps;
									}
									regA >>>= 1;
									carryFlag = 0;
									zeroFlag = regA == 0 ? 1 : 0;
									break highOps;
								case 16: // RL B
									// The old carry enters bit 0 and the old bit 7 becomes carry.
									if (regB >= 128) {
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
										// Both branches compute the same byte and differ only in
										// the carry they leave, taken from the old bit 7.
										int addr = regL + (regH << 8);
										byte oldValue = memory[addr];
										byte newValue;
										if (oldValue < 0) {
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
									if (regA >= 128) {
										regA += regA - 256 + (carryFlag != 0 ? 1 : 0);
										carryFlag = 1;
									} else {
										regA += regA + (carryFlag != 0 ? 1 : 0);
										carryFlag = 0;
									}
									zeroFlag = regA == 0 ? 1 : 0;
									break highOps;
								case 24: // RR B
									// The old carry enters bit 7 and the old bit 0 becomes carry.
									if ((regB & 1) > 0) {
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
									if ((regA & 1) > 0) {
										regA = (regA >>> 1) + (carryFlag != 0 ? 128 : 0);
										carryFlag = 1;
									} else {
										regA = (regA >>> 1) + (carryFlag != 0 ? 128 : 0);
										carryFlag = 0;
									}
									zeroFlag = regA == 0 ? 1 : 0;
									break highOps;
								case 32: // SLA B
									// Zero enters bit 0 and bit 7 becomes carry.
									if (regB >= 128) {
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
										// carry is bit 7 of the old byte, read from its sign.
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
									if (regA >= 128) {
										regA += regA - 256;
										carryFlag = 1;
									} else {
										regA += regA;
										carryFlag = 0;
									}
									zeroFlag = regA == 0 ? 1 : 0;
									break highOps;
								case 40: // SRA B
									// Bit 7 is kept: 0x81 becomes 0x80 + 0x40 = 0xC0 with carry 1.
									carryFlag = (regB & 1) > 0 ? 1 : 0;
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
										// The byte is sign-extended before >>> 1, so the bit
										// shifted into bit 7 is a copy of bit 7: 0x81 gives 0xC0.
										int addr = regL + (regH << 8);
										byte oldValue = memory[addr];
										carryFlag = (oldValue & 1) > 0 ? 1 : 0;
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
									carryFlag = (regA & 1) > 0 ? 1 : 0;
									regA = (regA & 0x80) + (regA >>> 1);
									zeroFlag = regA == 0 ? 1 : 0;
									break highOps;
								case 48: // SWAP B
									// Exchanges the two halves: 0x3C becomes 0xC3; carry is
									// cleared.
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
										// The high half is masked before shifting, so a negative
										// byte swaps the same way: 0xF0 becomes 0x0F.
										int addr = regL + (regH << 8);
										byte oldValue = memory[addr];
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
									regA = (regA >>> 4) + ((regA & 0xf) << 4);
									carryFlag = 0;
									zeroFlag = regA == 0 ? 1 : 0;
									break highOps;
								case 56: // SRL B
									// Zero enters bit 7 and bit 0 becomes carry.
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
										// The byte is masked to 0-255 before the shift, so no sign
										// bit enters bit 7.
										int addr = regL + (regH << 8);
										byte oldValue = memory[addr];
										carryFlag = (oldValue & 1) > 0 ? 1 : 0;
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
									carryFlag = (regA & 1) > 0 ? 1 : 0;
									regA >>>= 1;
									zeroFlag = regA == 0 ? 1 : 0;
									break highOps;
								default:
									break highOps;
								}
							}
							// BIT b,r: zeroFlag is set when the bit is clear
							int bitMask = 1 << (cbOpcode >>> 3) - 8;
							int registerIndex = cbOpcode & 7;
							// A small binary search on the operand index; each branch breaks out
							// of the opcode switch, and carry is left as it was.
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
								// The (HL) form reads banked rom like other reads and costs one
								// more cycle.
								zeroFlag = ((addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & bitMask) == 0 ? 1 : 0;
								cycles++;
								break;
							}
							zeroFlag = (regA & bitMask) == 0 ? 1 : 0;
							break;
						}
					case -52: // CALL Z,a16
						if (zeroFlag != 0) {
							// Same push-then-jump steps as CALL NZ, taken when zero is set.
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
							// Unconditional form; always costs 6 cycles.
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
						regA += (code[pc++] & 0xff) + (carryFlag != 0 ? 1 : 0);
						if (regA >= 256) {
							carryFlag = 1;
							regA -= 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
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
						regA -= code[pc++] & 0xff;
						if (regA < 0) {
							carryFlag = 1;
							zeroFlag = 0;
							regA += 256;
						} else {
							carryFlag = 0;
							zeroFlag = regA == 0 ? 1 : 0;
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
							// Returns and re-enables interrupts in one step.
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
						regA -= (code[pc++] & 0xff) + (carryFlag != 0 ? 1 : 0);
						if (regA < 0) {
							carryFlag = 1;
							regA += 256;
						} else {
							carryFlag = 0;
						}
						zeroFlag = regA == 0 ? 1 : 0;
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
							// The address is always 0xFF00-0xFFFF, so only the I/O switch or a
							// plain store applies; 0xFF70 and up, including 0xFFFF, are stored
							// directly.
							int addr = 0xFF00 + (code[pc++] & 0xff);
							if (addr < 0xFF70) {
								switch (addr) {
								case 0xFF00:
									{
										// Input byte
										int select = regA | 0xcf;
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
									if ((regA & 1) > 0) {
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
										int source = regA << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) regA;
									break;
								}
							} else {
								memory[addr] = (byte) regA;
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
							// Same I/O handling as the immediate form, with C as the low address
							// byte.
							int addr = 0xFF00 + regC;
							if (addr < 0xFF70) {
								switch (addr) {
								case 0xFF00:
									{
										int select = regA | 0xcf;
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
									if ((regA & 1) > 0) {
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
										int source = regA << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) regA;
									break;
								}
							} else {
								memory[addr] = (byte) regA;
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
						regA &= code[pc++] & 0xff;
						zeroFlag = regA == 0 ? 1 : 0;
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
						// The signed offset moves sp; a sum above 65536 or below 0 wraps and sets
						// carry, and zero is cleared.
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
							// Jumps to HL with the usual code array choice.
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
							// Costs 4 cycles; the two address bytes are skipped before the store.
							int addr = (code[pc] & 0xff) + ((code[pc + 1] & 0xff) << 8);
							pc += 2;
							if (addr >= 0x9800 && addr < 0xFF00 || addr >= 0xFF70) {
								memory[addr] = (byte) regA;
							} else if (addr >= 0x8000 && addr < 0x9800) {
								if ((memory[addr] & 0xff) != regA) {
									memory[addr] = (byte) regA;
									dirtyTiles[addr - 0x8000 >>> 4] = true;
								}
							} else if (addr >= 0xFF00) {
								switch (addr) {
								case 0xFF00:
									{
										int select = regA | 0xcf;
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
									if ((regA & 1) > 0) {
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
										int source = regA << 8;
										if (source >= 0x4000 && source < 0x8000) {
											System.arraycopy(rom, source + bankOffset, memory, 0xFE00, 160);
											break;
										}
										System.arraycopy(memory, source, memory, 0xFE00, 160);
										break;
									}
								default:
									memory[addr] = (byte) regA;
									break;
								}
							} else if (addr >= 0x2000 && addr < 0x8000) {
								if (addr < 0x4000) {
									// Bank change
									bankIndex = regA & 0x7f;
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								} else if (addr >= 0x6000) {
									ramEnabled = (regA & 1) == 0 ? 1 : 0;
								} else if (ramEnabled != 0) {
									bankIndex = (bankIndex & 0x1f) + ((regA & 3) << 5);
									if (numRomBanks > bankIndex) {
										bankOffset = bankIndex <= 1 ? 0 : (bankIndex - 1) * 0x4000;
									}
								}
							}
							cycles += 4;
							break;
						}
					case -18: // XOR d8
						regA ^= code[pc++] & 0xff;
						zeroFlag = regA == 0 ? 1 : 0;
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
						// Reads memory directly. 0xFF00 holds the key state computed at the last
						// select write, so keys pressed since then show only after the program
						// writes 0xFF00 again.
						regA = memory[0xFF00 + (code[pc++] & 0xff)] & 0xff;
						cycles += 3;
						break;
					case -15: // POP AF
						{
							// Flags come from the lower byte: bit 7 zero, bit 6 subtract, bit 4
							// carry; the other bits are dropped.
							byte flags = memory[sp++];
							zeroFlag = flags < 0 ? 1 : 0;
							subtractFlag = (flags & 0x40) > 0 ? 1 : 0;
							carryFlag = (flags & 0x10) > 0 ? 1 : 0;
							regA = memory[sp++] & 0xff;
							cycles += 3;
							break;
						}
					case -14: // LD A,($FF00+C)
						regA = memory[0xFF00 + regC] & 0xff;
						cycles += 2;
						break;
					case -13: // DI
						// Takes effect at once.
						interruptFlag = 0;
						cycles++;
						break;
					case -11: // PUSH AF
						sp = sp - 2 & 0xFFFF;
						// Only zero, subtract and carry are packed, at 0x80, 0x40 and 0x10.
						memory[sp] = (byte) ((zeroFlag != 0 ? 128 : 0) + (subtractFlag != 0 ? 64 : 0) + (carryFlag != 0 ? 16 : 0));
						memory[sp + 1] = (byte) regA;
						cycles += 4;
						break;
					case -10: // OR d8
						regA |= code[pc++] & 0xff;
						zeroFlag = regA == 0 ? 1 : 0;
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
							// Same wrap and carry rule as ADD SP,e, but the result goes to HL and
							// sp is unchanged.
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
						sp = regL + (regH << 8);
						cycles += 2;
						break;
					case -6: // LD A,(a16)
						{
							int addr = (code[pc] & 0xff) + ((code[pc + 1] & 0xff) << 8);
							pc += 2;
							regA = (addr >= 0x4000 && addr < 0x8000 ? rom[bankOffset + addr] : memory[addr]) & 0xff;
							cycles += 4;
							break;
						}
					case -5: // EI
						// Takes effect at once; the next check at cycle 21 can already enter an
						// interrupt.
						interruptFlag = 1;
						cycles++;
						break;
					case -2: // CP d8
						{
							int value = code[pc++] & 0xff;
							zeroFlag = regA == value ? 1 : 0;
							carryFlag = regA < value ? 1 : 0;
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
					// Opcodes with no case, such as 0xD3 or 0xFC, do nothing and add no cycles.
					default:
						break;
					}
				}

				// Per-line timing runs after each instruction. A line starts at 6 cycles, so its
				// three steps come after 15, 43 and 50 more; overshoot carries into the next step,
				// but the line end resets cycles to 6 whatever the overshoot.
				if (cycles >= nextEvent) {
					// Step 1 at 21: outside vertical blank set mode bits 3 in 0xFF41 and schedule
					// 64; inside it go straight to 114. Interrupts are checked only here, so at
					// most one is entered per line.
					if (nextEvent == 21) {
						if (inVblank == 0) {
							memory[0xFF41] |= 3;
							nextEvent = 64;
						} else {
							nextEvent = 114;
						}
						if (interruptFlag != 0) {
							// pending is IF & IE; the lowest set bit wins, its vector is 0x40 + 8
							// * bit, and that bit is cleared by subtracting it, which is exact
							// because the bit is known to be set.
							int pending = memory[0xFF0F] & memory[0xFFFF];
							if (pending > 0) {
								interruptFlag = 0;
								// A halted CPU has pc on the halt opcode; stepping past it makes
								// the handler return after the halt.
								if (skipNext != 0) {
									pc++;
									skipNext = 0;
								}
								// The return address is pushed as CALL does, low byte at the lower
								// address, and the handler runs from memory.
								int returnPC = code == memory ? pc : pc - bankOffset;
								sp = sp - 2 & 0xFFFF;
								memory[sp] = (byte) (returnPC & 0xff);
								memory[sp + 1] = (byte) (returnPC >>> 8);
								code = memory;
								if ((pending & 1) > 0) {
									pc = 0x40;
									memory[0xFF0F]--;
									// continue skips the rest of the event handling; cycles keeps
									// its value, so step 2 fires against the count already
									// reached.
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
						continue;
					}
					if (nextEvent == 64) {
						// Step 2 at 64: masking with 0x78 clears the mode bits, the match bit 2
						// and bit 7, leaving mode 0; bit 3 requests the status interrupt.
						memory[0xFF41] &= 0x78;
						if ((memory[0xFF41] & 8) > 0) {
							memory[0xFF0F] |= 2;
						}
						// Next event is the line end at 114.
						nextEvent = 114;
						continue;
					}
					// Drawing a new line
					if (++scanline == 144) {
						// Screen has just been drawn
						try {
							// A 1 ms sleep once per frame lets other threads, such as the key
							// handlers, run.
							Thread.sleep(1L);
						} catch (InterruptedException e) {
						}
						// memory[0xFF40] is signed, so below 0 means bit 7 is set. Only then are
						// the vertical-blank interrupt (bit 0) and, with 0xFF41 bit 4, the status
						// interrupt requested.
						if (memory[0xFF40] < 0) {
							if ((memory[0xFF41] & 0x10) > 0) {
								memory[0xFF0F] |= 2;
							}
							memory[0xFF41] |= 1;
							memory[0xFF0F] |= 1;
						}
						// inVblank also makes HALT jump to the line end.
						inVblank = 1;
						// The interpreter loop's only break: a pause takes effect here, once per
						// frame, with every register kept in the locals of run().
						if (!running) {
							break;
						}
					} else if (scanline == 154) {
						// New frame just started
						inVblank = 0;
						scanline = 0;
						// drawCounter reaches 7 every seventh frame; the blit then shows the lines
						// drawn during the frame right after the previous blit, when drawCounter
						// was 0.
						if (++drawCounter >= 7) {
							// Copies a 240 x 216 block from frameBuffer, 240 ints per row, to y = 30.
							// frameBuffer must hold at least 51840 ints.
							graphics.drawRGB(frameBuffer, 0, 240, 0, 30, 240, 216, false);
							canvas.renderTick(graphics);
							canvas.flushGraphics();
							// After the blit the counter restarts, so the next frame's visible
							// lines are rendered.
							drawCounter = 0;
							// Update palette data when it changed
							if (memory[0xFF40] < 0) {
								if (lastSpritePalette0 != memory[0xFF48]) {
									// The byte is sign-extended; >>> 2 brings high bits in, but
									// only the low two bits are used in each of the four steps.
									int paletteBits = memory[0xFF48];
									for (int i = 0; i < 4; i++) {
										spritePalettes[0][i] = grayLevels[paletteBits & 3];
										paletteBits >>>= 2;
									}
									lastSpritePalette0 = memory[0xFF48];
								}
								if (lastSpritePalette1 != memory[0xFF49]) {
									int paletteBits = memory[0xFF49];
									for (int i = 0; i < 4; i++) {
										spritePalettes[1][i] = grayLevels[paletteBits & 3];
										paletteBits >>>= 2;
									}
									lastSpritePalette1 = memory[0xFF49];
								}
								// Dropping the cached rows makes the next drawn frame rebuild both
								// strips, picking up tile and palette changes made since.
								cachedBackgroundRow = -1;
								cachedWindowRow = -1;
							}
						}
					}
					// Step 3 at the start of each visible line: bit 5 of 0xFF41 requests the
					// status interrupt, the mode bits gain 2, and on drawn frames the line is
					// rendered.
					if (inVblank == 0) {
						if ((memory[0xFF41] & 0x20) > 0) {
							memory[0xFF0F] |= 2;
						}
						memory[0xFF41] |= 2;
						// Only frames with drawCounter 0 are rendered; on the other six the frame
						// buffer is left as it is.
						if (drawCounter == 0) {
							drawLayers(scanline);
						}
					}
					// A match against 0xFF45 sets bit 2 and, with bit 6, requests the status
					// interrupt; bit 2 stays set until step 2 of the next line.
					if ((memory[0xFF45] & 0xff) == scanline) {
						memory[0xFF41] |= 4;
						if ((memory[0xFF41] & 0x40) > 0) {
							memory[0xFF0F] |= 2;
						}
					}
					// Written after drawLayers(); drawSpriteCell() matches sprite rows against
					// this byte as it stood during that call.
					memory[0xFF44] = (byte) scanline;
					// Timer and divider
					if (skipNext == 0) {
						byte timerControl = memory[0xFF07];
						if ((timerControl & 4) > 0) {
							// Example, mode 1 (shift 2): remainder 1 and 114 cycles give 115, so
							// 28 ticks and remainder 3. With 0xFF05 at 250 the counter reaches
							// 278, so 0xFF05 becomes 0xFF06 + 22 and interrupt bit 2 is requested.
							int mode = timerControl & 3;
							int total = timerRemainder + cycles;
							int bitshift = shifts[mode];
							int counter = (memory[0xFF05] & 0xff) + (total >>> bitshift);
							timerRemainder = total & (1 << bitshift) - 1;
							if (counter > 255) {
								memory[0xFF05] = (byte) (memory[0xFF06] + counter - 256);
								memory[0xFF0F] |= 4;
							} else {
								memory[0xFF05] = (byte) counter;
							}
						}
						// The divider gains one per 64 cycles: remainder 0 and 114 cycles add 1
						// and keep 50.
						int dividerTotal = cycleRemainder + cycles;
						memory[0xFF04] += dividerTotal >>> 6;
						cycleRemainder = dividerTotal & 0x3f;
					}
					// Every line begins with 6 cycles already counted.
					cycles = 6;
					nextEvent = 21;
				}
			} // Main execution loop
		}

		// Reached only when alive is false at the outer loop check.
		executing = false;
	}

    // Renders one scanline; output is scaled 1.5x into a 240-pixel-wide frame buffer.
    private static void drawLayers(int scanline) {
        int control = memory[0xff40] & 0xff;
        if (control < 0x80) return;
        // Background (bit 0) first, then the window (bit 5), then sprites (bit 1); later layers
        // overwrite earlier ones.
        if ((control & 0x01) > 0) {
            int scrollX = memory[0xff43] & 0xff;
            // The background map is 256 lines high, so the scroll wraps.
            int scrollY = (memory[0xff42] & 0xff) + scanline;
            if (scrollY >= 256) scrollY -= 256;
            // tileRow is the map row; scrollY & 7 picks the line inside the strip.
            int tileRow = scrollY >>> 3;

            // The strip is rebuilt only when the tile row changes, and cachedBackgroundRow stores
            // that row.
            if (tileRow != cachedBackgroundRow) {
                // Bit 3 picks the map at 0x9800 or 0x9C00.
                int mapBase = ((control & 0x08) == 0) ? 0x9800 : 0x9C00;
                cachedBackgroundRow = tileRow;
                // With bit 4 clear, tile numbers 0-127 are raised by 256 to address 0x9000-0x97FF
                // while 128-255 stay at 0x8800-0x8FFF. Example: number 5 becomes tile 261 at
                // 0x9050.
                int signed = ((control & 0x10) == 0) ? 1 : 0;
                int rowStart = tileRow * 32;
                // Starts at the map column holding scrollX; rowStart becomes the end of the row
                // for the wrap test.
                int mapAddr = rowStart + (scrollX >>> 3);
                rowStart += 32;

                // 21 tiles cover 160 pixels plus up to 7 scrolled off the left edge.
                for (int col = 0; col < 21; col++) {
                    int tile = memory[mapBase + (mapAddr++)] & 0xff;
                    if (signed != 0 && tile < 128) tile += 256;
                    // decodeTile() re-decodes only when the tile is flagged or the palette
                    // changed, so most rebuilds just copy.
                    decodeTile(tile);
                    int tileOffset = tile * 96;
                    int dst = col * 12;
                    for (int line = 0; line < 8; line++) {
                        // Each tile's 8 lines of 12 ints go into the strip 252 ints apart.
                        System.arraycopy(decodedTiles, tileOffset + line * 12, backgroundStrip, dst, 12);
                        dst += 252;
                    }
                    // Wraps within the 32-column row: scrollX 248 starts at column 31, and the
                    // second tile is column 0.
                    if (mapAddr == rowStart) mapAddr -= 32;
                }
            }

            // rowIndex is the scaled output row; cropOffset skips the scrolled-off pixels in
            // widened units, so scrollX & 7 = 3 skips 3 + 2 = 5 ints.
            int rowIndex = scanline + ((scanline + 1) >>> 1);
            int cropX = scrollX & 7;
            int cropOffset = cropX + ((cropX + 1) >>> 1);
            // With the crop at most 7 + 4 = 11, the 240 copied ints stay inside the 252-int strip
            // line.
            System.arraycopy(backgroundStrip, cropOffset + (scrollY & 7) * 252, frameBuffer, rowIndex * 240, 240);
            // Even source lines fill two output rows.
            if ((scanline & 1) == 0) {
                System.arraycopy(backgroundStrip, cropOffset + (scrollY & 7) * 252, frameBuffer, (rowIndex + 1) * 240, 240);
            }
        }

        if ((control & 0x20) > 0) {
            // Window X is stored plus 7; windowY is the line inside the window, negative above its
            // top.
            int windowX = (memory[0xff4b] & 0xff) - 7;
            int windowY = scanline - (memory[0xff4a] & 0xff);
            // The window is drawn only on lines at or below its top and when its left edge is on
            // screen.
            if (windowY >= 0 && windowX < 160) {
                int tileRow = windowY >>> 3;
                if (tileRow != cachedWindowRow) {
                    // Bit 6 picks the window map; tile-number signing follows bit 4 as for the
                    // background.
                    int mapBase = ((control & 0x40) == 0) ? 0x9800 : 0x9C00;
                    cachedWindowRow = tileRow;
                    int signed = ((control & 0x10) == 0) ? 1 : 0;
                    int rowStart = tileRow * 32;
                    // The window always starts at map column 0.
                    int mapAddr = rowStart;
                    rowStart += 32;

                    for (int col = 0; col < 21; col++) {
                        int tile = memory[mapBase + (mapAddr++)] & 0xff;
                        if (signed != 0 && tile < 128) tile += 256;
                        decodeTile(tile);
                        int tileOffset = tile * 96;
                        int dst = col * 12;
                        for (int line = 0; line < 8; line++) {
                            System.arraycopy(decodedTiles, tileOffset + line * 12, windowStrip, dst, 12);
                            dst += 252;
                        }
                        if (mapAddr == rowStart) mapAddr -= 32;
                    }
                }

                int rowIndex = scanline + ((scanline + 1) >>> 1);
                if (windowX < 0) {
                    // When windowX is negative, the hidden left columns are skipped in the source
                    // instead of the destination.
                    int hiddenX = -windowX;
                    // Example: stored X 3 gives windowX -4, so 4 + 2 = 6 ints are skipped in the
                    // strip.
                    int hiddenOffset = hiddenX + ((hiddenX + 1) >>> 1);
                    System.arraycopy(windowStrip, (windowY & 7) * 252 + hiddenOffset, frameBuffer, rowIndex * 240, 240);
                    if ((scanline & 1) == 0) {
                        System.arraycopy(windowStrip, (windowY & 7) * 252 + hiddenOffset, frameBuffer, (rowIndex + 1) * 240, 240);
                    }
                } else {
                    // windowX 159 gives a shift of 239, so at least one entry is always copied.
                    int shiftX = windowX + ((windowX + 1) >>> 1);
                    // Example: windowX 10 gives a shift of 15 and copies 225 ints.
                    System.arraycopy(windowStrip, (windowY & 7) * 252, frameBuffer, rowIndex * 240 + shiftX, 240 - shiftX);
                    if ((scanline & 1) == 0) {
                        System.arraycopy(windowStrip, (windowY & 7) * 252, frameBuffer, (rowIndex + 1) * 240 + shiftX, 240 - shiftX);
                    }
                }
            }
        }

        // 40 four-byte entries at 0xFE00: Y, X, tile, attributes. X 0 or 168 and above hides an
        // entry, and later entries overwrite earlier ones.
        if ((control & 0x02) > 0) {
            for (int entry = 0; entry < 40; entry++) {
                int addr = 0xfe00 + entry * 4;
                int spriteY = memory[addr] & 0xff;
                // An entry is considered when this line lies from Y - 15 to Y; drawSpriteCell()
                // then picks the exact row.
                if (spriteY >= scanline && spriteY < scanline + 16) {
                    int spriteX = memory[addr + 1] & 0xff;
                    if (spriteX > 0 && spriteX < 168) {
                        byte attributes = memory[addr + 3];
                        int flipped = (attributes & 0x40) > 0 ? 1 : 0;
                        int spriteIndex = memory[addr + 2] & 0xff;
                        // Tall sprites (bit 2) draw two cells: the even tile on top and the odd
                        // one 8 lines lower, swapped when attribute bit 6 flips vertically.
                        if ((control & 0x04) > 0) {
                            if (flipped != 0) {
                                drawSpriteCell(spriteIndex | 1, spriteX, spriteY, attributes);
                                drawSpriteCell(spriteIndex & 0xfe, spriteX, spriteY + 8, attributes);
                            } else {
                                drawSpriteCell(spriteIndex | 1, spriteX, spriteY + 8, attributes);
                                drawSpriteCell(spriteIndex & 0xfe, spriteX, spriteY, attributes);
                            }
                        } else {
                            drawSpriteCell(spriteIndex, spriteX, spriteY, attributes);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the one row of an 8x8 cell that falls on the line in memory[0xFF44], if any. Positions
     * arrive with the stored +8 and +16 offsets, removed below; tile data always comes from 0x8000
     * + index * 16, two bytes per row.
     */
    private static void drawSpriteCell(int spriteIndex, int x, int y, int attributes) {
        int paletteSelect = (attributes >>> 4) & 1;
        int flipX = (attributes & 0x20) > 0 ? 1 : 0;
        int flipY = (attributes & 0x40) > 0 ? 1 : 0;
        // attributes is a sign-extended byte, so below 0 means bit 7: draw behind the background.
        int background = (attributes < 0) ? 1 : 0;
        int addr = 0x8000 + spriteIndex * 16;
        y -= 16;
        x -= 8;

        for (int part = 0; part < 8; part++) {
            // With vertical flip, the part-th byte pair lands on row y + 7 - part.
            int row = y + ((flipY != 0) ? 7 - part : part);
            // Rows other than the current line skip their two bytes.
            if (row != (memory[0xff44] & 0xff)) {
                addr += 2;
                continue;
            }

            int plane0 = memory[addr];
            int plane1 = memory[addr + 1];
            // Same scaled row as the background: row 3 starts at output row 5.
            int frameRow = (row + ((row + 1) >>> 1)) * 240;

            // Bits are taken from the low end, so the first pass (bit 7) handles the rightmost
            // pixel; with horizontal flip that pixel goes to x instead of x + 7. Planes shift on
            // every pass, skipped or drawn, to stay aligned.
            for (int bit = 7; bit >= 0; bit--) {
                int px = x + ((flipX != 0) ? 7 - bit : bit);
                if (px < 0 || px >= 160) {
                    plane0 >>>= 1;
                    plane1 >>>= 1;
                    continue;
                }

                // Same 1.5 column mapping as the background: pixel 3 lands at index 5.
                int pixelIndex = px + ((px + 1) >>> 1);
                // Sprites behind the background only show over color 0
                if (background != 0 && frameBuffer[frameRow + pixelIndex] != backgroundPalette[0]) {
                    plane0 >>>= 1;
                    plane1 >>>= 1;
                    continue;
                }

                // Colour 0 is transparent.
                if ((plane0 & 1) == 1 || (plane1 & 1) == 1) {
                    int colorValue = spritePalettes[paletteSelect][(plane0 & 1) + ((plane1 & 1) << 1)];
                    frameBuffer[frameRow + pixelIndex] = colorValue;
                    // Even columns and even rows are doubled, exactly as decodeTile() and
                    // drawLayers() widen the background.
                    if ((px & 1) == 0) {
                        frameBuffer[frameRow + pixelIndex + 1] = colorValue;
                    }
                    if ((row & 1) == 0) {
                        frameBuffer[frameRow + 240 + pixelIndex] = colorValue;
                        if ((px & 1) == 0) {
                            frameBuffer[frameRow + 240 + pixelIndex + 1] = colorValue;
                        }
                    }
                }

                plane0 >>>= 1;
                plane1 >>>= 1;
            }
            // At most one row matches the line, so the loop stops after it.
            break;
        }
    }

    /**
     * Widens one tile into decodedTiles when its bytes or the background palette changed since its
     * last decode; otherwise returns with the cached pixels.
     */
    private static void decodeTile(int tile) {
        int bits0 = 0;
        int bits1 = 0;
        // Rebuilds backgroundPalette when 0xFF47 differs from the cached byte. Example: 0xE4 maps
        // colour numbers 0, 1, 2, 3 to grayLevels 0, 1, 2, 3.
        if (lastBackgroundPalette != memory[0xff47]) {
            bits0 = memory[0xff47];
            lastBackgroundPalette = bits0;
            for (int i = 0; i < 4; i++) {
                backgroundPalette[i] = grayLevels[bits0 & 3];
                bits0 >>>= 2;
            }
        }

        // tilePalettes keeps the palette byte each tile was decoded with. A mismatch forces a
        // re-decode so cached colors follow palette changes.
        if (tilePalettes[tile] != lastBackgroundPalette) {
            tilePalettes[tile] = memory[0xff47];
            dirtyTiles[tile] = true;
        }

        // Nothing to do when the tile bytes and palette are unchanged.
        if (!dirtyTiles[tile]) return;

        // Each row reads two bytes; bit 7 of the first gives the low bit of the colour number and
        // bit 7 of the second the high bit, leftmost pixel first. Bytes 0x80 and 0x80 make the
        // first pixel colour 3.
        int addr = 0x8000 + (tile << 4);
        int base = tile * 96;
        int out = 0;
        for (int bit = 0; bit < 64; bit++) {
            if ((bit & 7) == 0) {
                bits0 = memory[addr];
                bits1 = memory[addr + 1];
                addr += 2;
            }

            int color = backgroundPalette[((bits0 & 0x80) >>> 7) + ((bits1 & 0x80) >>> 6)];
            decodedTiles[base + (out++)] = color;
            // Even pixels are written twice, so 8 pixels become 12 ints: 0, 0, 1, 2, 2, 3, 4, 4,
            // 5, 6, 6, 7.
            if ((bit & 1) == 0) {
                decodedTiles[base + (out++)] = color;
            }

            bits0 <<= 1;
            bits1 <<= 1;
        }

        dirtyTiles[tile] = false;
    }

    /**
     * Called only from releaseBuffers().
     */
    private void releaseRenderBuffers() {
          backgroundPalette = null;
          spritePalettes = null;
          grayLevels = null;
          decodedTiles = null;
          frameBuffer = null;
          backgroundStrip = null;
          windowStrip = null;
          dirtyTiles = null;
          tilePalettes = null;
    }
    

    /**
     * Sizes follow the 1.5 layout: 384 tiles of 96 ints, a 240 x 216 frame, and 8 lines of 252
     * ints per strip.
     */
    private void allocateBuffers() {
        backgroundPalette = new int[4];
        // All-zero colours are what palette byte 0xFF gives, so lastBackgroundPalette and
        // tilePalettes start at it.
        lastBackgroundPalette = -1;
        spritePalettes = new int[2][4];
        grayLevels = new int[4];
        for (int i = 0; i < 4; i++)
            grayLevels[i] = (3 - i) * 85 * 65793;
        decodedTiles = new int[36864];
        frameBuffer = new int[51840];
	backgroundStrip = new int[2016];
        windowStrip = new int[2016];
        dirtyTiles = new boolean[384];
        tilePalettes = new byte[384];
        // No tile starts flagged; the first decodeTile() call for each still decodes it, because
        // tilePalettes -1 differs from any 0xFF47 byte but 0xFF, such as the starting 0xFC (-4).
        for (int i = 0; i < 384; i++) {
            dirtyTiles[i] = false;
            tilePalettes[i] = -1;
        }

    }

    /**
     * Draws the fixed frame around the game area and sets the clip to y 30-319, where the blit and
     * the menus draw.
     */
    private void drawGameScreen() {
        storePrefix = "";    
        // Takes one char per byte up to the first zero byte, at most 16.
        for (int idx = 308; idx <= 323 && memory[idx] != 0; idx++) {
            storePrefix = new StringBuffer().append(storePrefix).append((char)memory[idx]).toString();
        }

        graphics.setColor(0x323232);    
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);    
        graphics.drawString(storePrefix, 10, 2, Graphics.TOP|Graphics.LEFT);
        graphics.setColor(0x666666);    
        // Gradient of 70 lines from y 250, each darker; the colour changes after each line, so the
        // first two share 0x666666.
        for (int i = 0; i < 70; i++) {  
            graphics.drawLine(0, 250 + i, 240, 250 + i);
            graphics.setColor(0x666666 - i * 0x010101);    
        }        
        graphics.drawImage(iconLeft, 0, 300, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(iconRight, 200, 300, Graphics.TOP|Graphics.LEFT);
        
        graphics.setColor(0x7F7F7F);    
        String url = "www.maker.example";
        graphics.drawString(url, (240 - graphics.getFont().stringWidth(url)) / 2, 295, Graphics.TOP|Graphics.LEFT);
        canvas.flushGraphics();        
        // Later drawing is clipped to y 30 and below.
        graphics.setClip(0 , 30, 240, 290);
        
        canvas.flushGraphics();             
     }

    /**
     * Loads the three images first; drawGameScreen() and drawMenuBackground() use them later. A
     * failed load is ignored here.
     */
    private void drawLoadingScreen() {        
        try {
            frameImage = Image.createImage("/b");            
            iconLeft = Image.createImage("/m1");            
            iconRight = Image.createImage("/m2");      
        } catch (IOException e){}    
                
        // Shares baseY 160 with drawLoadingBar(), which draws its caption and bar at that height.
        int baseY = 160;
        graphics.setColor(0x323232);    // 绘制背景
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.fillRoundRect( 10, 5,  220, 310, 20, 20); 
        graphics.setColor(0xcccccc);
        graphics.fillRect(20, 30, 200, baseY + 10);
        graphics.drawArc(20, baseY + 50, 70, 70, 0, 360);
        graphics.fillRect(23, baseY + 73, 64, 22);
        graphics.fillRect(44, baseY + 54, 22, 64);            
            
        graphics.fillArc(185, baseY + 65, 25, 25, 0, 360);
        graphics.fillArc(150, baseY + 65, 25, 25, 0, 360);
        graphics.fillArc(95, 290, 15, 15, 0, 360);        
        graphics.fillArc(138, 290, 15, 15, 0, 360);        
        graphics.drawImage(frameImage, (240 - frameImage.getWidth()) / 2, 50, Graphics.TOP|Graphics.LEFT);
        canvas.flushGraphics();
    }

    /**
     * Redraws the caption and bar frame on each call; the fill is progress * 185 / romSize wide,
     * so 5 of 10 chunks give 92 px.
     */
    private void drawLoadingBar(int progress) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,  Font.SIZE_SMALL));
        int baseY = 160;
        graphics.drawString("正在加载游戏...", 22, baseY - 18, Graphics.TOP|Graphics.LEFT);        
        // 绘制进度条边框
        graphics.drawRect(25, baseY, 190, 15);
        if (progress > 0) {
            // 绘制渐变色进度条
            for (int i = 0; i < 5; i++) {
                // abs(i - 2) * 0x666666 gives 0xCCCCCC, 0x666666, 0, 0x666666, 0xCCCCCC for five 2
                // px stripes, darkest in the middle.
                graphics.setColor(Math.abs(i - 2) * 0x666666);    
                graphics.fillRect(27, baseY + 3 + i * 2, progress * 185 / romSize, 2);
            }
        }
        canvas.flushGraphics();
        
        
    }
  /**
   * While running, maps keys to bits in directionKeys and buttonKeys or opens a menu; otherwise
   * moves through the menu held in menuState. The bits reach the program only when it next writes
   * 0xFF00.
   */
  public void keyPressed(int keyCode) {
    if (!initialized) {
      return;
    }
    // While running is true, keys feed the bitmasks. Otherwise they drive the menu.
    if (running) {
      switch (keyCode) {
      case -4:
      case Canvas.KEY_NUM5:
      case Canvas.KEY_NUM6:
        directionKeys |= 1;
        // Every press or release that changes a mask also sets bit 0x10 of memory[0xFF0F].
        memory[0xFF0F] |= 0x10;
        break;
      case -3:
      case Canvas.KEY_NUM4:
        directionKeys |= 2;
        memory[0xFF0F] |= 0x10;
        break;
      case -1:
      case Canvas.KEY_NUM1:
      case Canvas.KEY_NUM2:
        directionKeys |= 4;
        memory[0xFF0F] |= 0x10;
        break;
      case -2:
      case Canvas.KEY_NUM8:
        directionKeys |= 8;
        memory[0xFF0F] |= 0x10;
        break;
      case Canvas.KEY_POUND:
        buttonKeys |= 1;
        memory[0xFF0F] |= 0x10;
        break;
      case Canvas.KEY_NUM9:
        buttonKeys |= 2;
        memory[0xFF0F] |= 0x10;
        break;
      case Canvas.KEY_NUM7:
        buttonKeys |= 4;
        memory[0xFF0F] |= 0x10;
        break;
      case -5:
      case Canvas.KEY_STAR:
        buttonKeys |= 8;
        memory[0xFF0F] |= 0x10;
        break;
      // Opens the tabbed menu on the first tab. Clearing saveSlots makes drawSaveSlots() read play
      // times again.
      case -6:
        pause();
        menuState = 16;
        saveSlots[0] = saveSlots[1] = saveSlots[2] = "";
        drawMenuBackground();
        drawTabBar();
        canvas.flushGraphics();
        // clockMillis freezes the play time at the pause; saveToSlot() adds it to savedSeconds.
        clockMillis = System.currentTimeMillis() - lastTimeMillis;
        break;
      // Opens the exit prompt with the right choice (menuState 1) lit.
      case -7:
        pause();
        menuState = 1;
        drawMenuBackground();
        drawConfirmExit();
        canvas.flushGraphics();
        break;
      }
    } else {
      switch (keyCode) {
      // Either of these keys leaves the menu; running becomes true and run() waits for all keys to
      // be released.
      case -6:
      case -7:
        resume();
        break;
      case -5:
        // The exit prompt with its left choice lit hands over to canvas.checkLoaded(); with the
        // right choice lit it resumes.
        if (menuState == 0) {
          canvas.checkLoaded();
        } else if (menuState == 1) {
          resume();
          break;
        } else {
          int tab = (menuState & 0x00F0) >>> 4;
          if (tab == 1) {
            // First press enters the slot list with slot 1 lit; the next press saves into the lit
            // slot and shows its new time.
            int slot = (menuState & 0x0F00) >>> 8;
            if (slot == 0) {
              menuState |= 0x0100;
              drawSaveSlots(0);
            } else {
              // The cursor is one-based; the cache array and record names use slot - 1.
              saveSlots[slot - 1] = saveToSlot(slot - 1);
              drawSaveSlots(slot - 1);
            }
          } else if (tab == 2) {
            // Same steps for loading, except that a load resumes play at once without redrawing.
            int slot = (menuState & 0xF000) >>> 12;
            if (slot == 0) {
              menuState |= 0x1000;
              drawSaveSlots(0);
            } else {
              loadFromSlot(slot - 1, false);
              resume();
              break;
            }
          } else if (tab == 3) {
            drawKeypad();
          } else if (tab == 4) {
            drawAbout();
          }
          // Every tab action ends with one flush.
          canvas.flushGraphics();
        }
        break;
      case -3:
        // Left: in the exit prompt lights the left choice; elsewhere moves one tab left and clears
        // both slot cursors, so 0x0220 becomes 0x0010.
        if (menuState == 1) {
          menuState = 0;
          drawConfirmExit();
          canvas.flushGraphics();
        } else if ((menuState & 0x00F0) > 0x0010) {
          menuState &= 0x00FF;
          menuState -= 0x0010;
          drawMenuBackground();
          drawTabBar();
          canvas.flushGraphics();
        }
        break;
      case -4:
        // Right: mirror of left, up to tab 4; menuState 1 is excluded because its tab bits read 0.
        if (menuState == 0) {
          menuState = 1;
          drawConfirmExit();
          canvas.flushGraphics();
        } else if (menuState != 1 && (menuState & 0x00F0) < 0x0040) {
          menuState &= 0x00FF;
          menuState += 0x0010;
          drawMenuBackground();
          drawTabBar();
          canvas.flushGraphics();
        }
        break;
      case -1:
        // Up moves whichever slot cursor is active. drawSaveSlots() takes a zero-based index, so
        // cursor 3 redraws with index 1 lit and becomes 2.
        int slot = (menuState & 0x0F00) >>> 8;
        if (slot > 1) {
          drawSaveSlots(slot - 2);
          menuState -= 0x0100;
          canvas.flushGraphics();
        } else {
          slot = (menuState & 0xF000) >>> 12;
          if (slot > 1) {
            drawSaveSlots(slot - 2);
            menuState -= 0x1000;
            canvas.flushGraphics();
          }
        }
        break;
      case -2:
        // slot is the variable declared in the previous case, whose scope is the whole switch
        // block. Down: cursor 1 redraws with index 1 lit and becomes 2; cursor 3 stays.
        slot = (menuState & 0x0F00) >>> 8;
        if (slot > 0 && slot < 3) {
          drawSaveSlots(slot);
          menuState += 0x0100;
          canvas.flushGraphics();
        } else {
          slot = (menuState & 0xF000) >>> 12;
          if (slot > 0 && slot < 3) {
            drawSaveSlots(slot);
            menuState += 0x1000;
            canvas.flushGraphics();
          }
        }
      }
    }
  }

  /**
   * Releases are tracked whenever executing is set, regardless of running, so a key let go while
   * the menu is open is still cleared from the mask.
   */
  public void keyReleased(int keyCode) {
    if (!executing) {
      return;
    }
    // Each release clears one bit: 0x0E drops bit 0, 0x0D bit 1, 0x0B bit 2 and 0x07 bit 3.
    switch (keyCode) {
    case -4:
    case Canvas.KEY_NUM5:
    case Canvas.KEY_NUM6:
      directionKeys &= 0x0E;
      memory[0xFF0F] |= 0x10;
      break;
    case -3:
    case Canvas.KEY_NUM4:
      directionKeys &= 0x0D;
      memory[0xFF0F] |= 0x10;
      break;
    case -1:
    case Canvas.KEY_NUM1:
    case Canvas.KEY_NUM2:
      directionKeys &= 0x0B;
      memory[0xFF0F] |= 0x10;
      break;
    case -2:
    case Canvas.KEY_NUM8:
      directionKeys &= 0x07;
      memory[0xFF0F] |= 0x10;
      break;
    case Canvas.KEY_POUND:
      buttonKeys &= 0x0E;
      memory[0xFF0F] |= 0x10;
      break;
    case Canvas.KEY_NUM9:
      buttonKeys &= 0x0D;
      memory[0xFF0F] |= 0x10;
      break;
    case Canvas.KEY_NUM7:
      buttonKeys &= 0x0B;
      memory[0xFF0F] |= 0x10;
      break;
    case -5:
    case Canvas.KEY_STAR:
      buttonKeys &= 0x07;
      memory[0xFF0F] |= 0x10;
      break;
    }
  }

  /**
   * Clears the game area y 30-245 to white, draws the frame image and a centred hint line, then a
   * black bar at y 216-245 for drawTabBar() and drawConfirmExit() to write on.
   */
  private void drawMenuBackground() {
    Font font = graphics.getFont();

    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 30, 240, 216);
    graphics.drawImage(frameImage, (240 - frameImage.getWidth()) / 2, 50,
        Graphics.TOP | Graphics.LEFT);

    graphics.setColor(0x999999);
    graphics.drawString("请用方向和确定键操作", (240 - font
        .stringWidth("请用方向和确定键操作")) / 2, 140, Graphics.TOP
        | Graphics.LEFT);

    graphics.setColor(0x000000);
    graphics.fillRect(0, 216, 240, 30);
  }

  /**
   * Four labels at x 5, 50, 95 and 140; the tab in menuState bits 4-7 is white and the rest gray.
   */
  private void drawTabBar() {
    int tab = (menuState & 0x00F0) >>> 4;

    if (tab == 1) {
      graphics.setColor(0xFFFFFF);
    } else {
      graphics.setColor(0x7F7F7F);
    }
    graphics.drawString("存档", 5, 218, Graphics.TOP | Graphics.LEFT);
    if (tab == 2) {
      graphics.setColor(0xFFFFFF);
    } else {
      graphics.setColor(0x7F7F7F);
    }
    graphics.drawString("读档", 50, 218, Graphics.TOP | Graphics.LEFT);
    if (tab == 3) {
      graphics.setColor(0xFFFFFF);
    } else {
      graphics.setColor(0x7F7F7F);
    }
    graphics.drawString("键盘", 95, 218, Graphics.TOP | Graphics.LEFT);
    if (tab == 4) {
      graphics.setColor(0xFFFFFF);
    } else {
      graphics.setColor(0x7F7F7F);
    }
    graphics.drawString("关于", 140, 218, Graphics.TOP | Graphics.LEFT);
  }

  private void drawConfirmExit() {
    Font font = graphics.getFont();

    // menuState 0 lights the left option and 1 lights the right one.
    if (menuState == 0) {
      graphics.setColor(0xFFFFFF);
    } else {
      graphics.setColor(0x7F7F7F);
    }
    // Three strings on the bar at y 218: the left choice at x 10, the question centred, and the
    // right choice 10 px from the right edge.
    graphics.drawString("是", 10, 218, Graphics.TOP | Graphics.LEFT);

    graphics.setColor(0x7F7F7F);
    graphics.drawString("退出游戏？", (240 - font.stringWidth("退出游戏?")) / 2, 218,
        Graphics.TOP | Graphics.LEFT);

    if (menuState == 1) {
      graphics.setColor(0xFFFFFF);
    } else {
      graphics.setColor(0x7F7F7F);
    }
    graphics.drawString("否", 240 - font.stringWidth("否") - 10, 218,
        Graphics.TOP | Graphics.LEFT);
  }

  private void drawAbout() {
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 30, 240, 186);
    graphics.setColor(0x000000);
    graphics.drawString("MGB", 5, 35, Graphics.TOP | Graphics.LEFT);
    // The version is the first four entries of FrameSteps.VERSION_DIGITS joined with dots.
    graphics.drawString("版本："
        + FrameSteps.VERSION_DIGITS[0] + "." + FrameSteps.VERSION_DIGITS[1] + "."
        + FrameSteps.VERSION_DIGITS[2] + "." + FrameSteps.VERSION_DIGITS[3], 5, 60,
        Graphics.TOP | Graphics.LEFT);
    graphics.drawString("更多游戏下载请到", 5, 85, Graphics.TOP | Graphics.LEFT);
    graphics.drawString("www.gamesite.example", 5, 115, Graphics.TOP | Graphics.LEFT);
    graphics.drawString("MGB 让你在JAVA手机上", 5, 145, Graphics.TOP
        | Graphics.LEFT);
    graphics.drawString("享受专业级的GB游戏！", 5, 170, Graphics.TOP
        | Graphics.LEFT);
  }

  /**
   * Draws a 3 x 4 grid of 30 x 20 cells from x 75, y 78, with 1-9 in the first three rows and *
   * and # in the last, plus leader lines to labels around it.
   */
  private void drawKeypad() {
    int originX = 75;
    int originY = 58;

    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 30, 240, 186);
    graphics.setColor(0x7F7F7F);
    for (int i = 0; i < 12; i++) {
      // Cell i sits at column i % 3 and row i / 3, so cell 4 is at x 105, y 98.
      graphics.drawRect(0 + originX + (i % 3) * 30, 20 + originY + (i / 3) * 20, 30,
          20);
    }
    graphics.setColor(0x000000);
    for (int i = 1; i < 10; i++) {
      graphics.drawString(i + "", originX + 10 + ((i - 1) % 3) * 30, 20 + originY
          + ((i - 1) / 3) * 20, Graphics.TOP | Graphics.LEFT);
    }
    graphics.drawString("*", originX + 10, originY + 80, Graphics.TOP
        | Graphics.LEFT);
    graphics.drawString("#", originX + 70, originY + 80, Graphics.TOP
        | Graphics.LEFT);

    graphics.drawLine(originX + 45, originY + 23, originX + 45, originY + 14);
    graphics.drawString("上", originX + 35, originY - 5, Graphics.TOP
        | Graphics.LEFT);

    graphics.drawLine(originX + 45, originY + 80 - 3, originX + 45, originY + 106);
    graphics.drawString("下", originX + 35, originY + 104, Graphics.TOP
        | Graphics.LEFT);

    graphics.drawLine(originX + 3, originY + 50, originX - 6, originY + 50);
    graphics.drawString("左", originX - 35, originY + 35, Graphics.TOP
        | Graphics.LEFT);

    graphics.drawLine(originX + 45, originY + 40, originX + 45, originY + 43);
    graphics.drawLine(originX + 75, originY + 40, originX + 75, originY + 43);
    graphics.drawLine(originX + 45, originY + 40, originX + 96, originY + 40);
    graphics.drawString("右", originX + 98, originY + 33, Graphics.TOP
        | Graphics.LEFT);

    graphics.drawLine(originX + 3, originY + 70, originX - 6, originY + 70);
    graphics.drawString("选择", originX - 55, originY + 55,
        Graphics.TOP | Graphics.LEFT);

    graphics.drawLine(originX + 3, originY + 90, originX - 6, originY + 90);
    graphics.drawString("开始", originX - 55, originY + 80,
        Graphics.TOP | Graphics.LEFT);

    graphics.drawLine(originX + 87, originY + 70, originX + 96, originY + 70);
    graphics.drawString("A", originX + 98, originY + 60, Graphics.TOP
        | Graphics.LEFT);

    graphics.drawLine(originX + 87, originY + 90, originX + 96, originY + 90);
    graphics.drawString("B", originX + 98, originY + 80, Graphics.TOP
        | Graphics.LEFT);
  }

  /**
   * Redraws the three-slot list with the zero-based slot lit by a black bar at y 35 + 30 * slot.
   */
  private void drawSaveSlots(int slot) {
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 25, 240, 186);
    graphics.setColor(0x000000);
    graphics.fillRect(5, 35 + slot * 30, 230, 20);
    for (int i = 0; i < 3; i++) {
      if (i == slot) {
        graphics.setColor(0xFFFFFF);
      } else {
        graphics.setColor(0x999999);
      }
      // Entries still holding the value set when the menu opened are filled from the slot's
      // play-time record alone; a slot without that record keeps it and shows the numbered
      // placeholder line.
      if (saveSlots[i] == "") {
        saveSlots[i] = loadFromSlot(i, true);
      }
      if (saveSlots[i] == "") {
        graphics.drawString("纪 录 " + (i + 1) + " (无)", 10, 34 + i * 30,
            Graphics.TOP | Graphics.LEFT);
      } else {
        graphics.drawString(saveSlots[i], 10, 34 + i * 30, Graphics.TOP
            | Graphics.LEFT);
      }
    }
  }
}
