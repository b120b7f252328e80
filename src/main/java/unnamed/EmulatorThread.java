package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mgb.emulator.j2me.free.n6131.v0.MGBMIDlet;

public class EmulatorThread implements Runnable
{
	private Image iconRight;
    private Image bufferImage;
    private Image frameImage;
	private int frameCount;
    private String[] saveSlots;
    private static String storePrefix;

    private static byte[] memory;
    private static byte[] rom;
    private static byte[] saveHeader;
    private static boolean running;
    private static int romSize;
	private long lastTimeMillis;
	private long clockMillis;
	private long savedSeconds;
     private static int[] frameBuffer;
    private static int[][] tilePixels;
    private static int[] high4;
    private static int[] high2;
    private static int[] spriteEndLine;
    private static int[] spritePalette;
    private static int[] XCoordBuffer;
    private static int spriteCount;
    private static int XCoordV;
    private static int lineCount;
    private static boolean[] dirtyTiles;
    private static byte[] tileBytes;
    private static boolean executing;
    private static boolean alive;
    private static boolean initialized;
    private static boolean saveDone;
    private static boolean loadDone;
    private static int scanline;
    private static int cycleCount;
    
    private static SplashCanvas canvas;
	private Graphics graphics;

	    
	    public EmulatorThread(SplashCanvas sc)
	    {
	        canvas = sc;
	        loadDone = true;
	        saveDone = true;
	        initialized = false;
	        saveHeader = new byte[32];
	        graphics = sc.getCanvasGraphics();
	    }

	    public void releaseBuffers()
	    {
	    	memory = rom = saveHeader = null;
	        releaseDisplayBuffers();
	    }
	 
	    public void resume() 
	    {
	    	running = true;
	    }
	    
	    public void pause()
	    {
	    	running = false;
	       	executing = false;
	    }
	    
	    public void stop()
	    {
	    	running = false;
	       	alive = false;
	       	       	
	       	while (executing);
	    }
	    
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
		if (sz<MGBMIDlet.chunkSize-10 || sz>MGBMIDlet.chunkSize+10) 
		{
	    	MGBMIDlet.quit();
		}
	}
	
	/**
	 * Reads four bytes little-endian. For example, 01 02 00 00 gives 513.
	 */
	private int readInt(int offset)
	{
		return 	(((int)(rom[offset]&0xFF)) + 
				(((int)((rom[offset+1])&0xFF))*256) +
				(((int)((rom[offset+2])&0xFF))*65536) +
				(((int)((rom[offset+3])&0xFF))*16777216));
	}

	private void readIntoBuffer(DataInputStream dis, int offset, int size)
	{
		int pos=0;
		while(pos<size)
		{
			try
			{
				pos += dis.read(rom,offset+pos,size-pos);
			}
			catch(IOException nfe){}
		}
	}

	private void loadRom()
	{
		byte[] buffer = new byte[19];
		int gapCount=0;
		int romLength=0;
		int romRead=0;
		int romoffset=0;

		try
		{
			for (int i=0;i<10;i++)
			{
				int filesize = new DataInputStream(getClass().getResourceAsStream("/"+String.valueOf(i))).available();
				verifyLength(filesize);

				romRead=romRead+filesize;
			}

			for (int i=0;i<10;i++)
			{
				if (i==0)
				{
					DataInputStream dis2 = new DataInputStream(getClass().getResourceAsStream("/"+String.valueOf(i)));
					int filesize=dis2.available();
					
					dis2.read(buffer,0,19);
				        			
					int headerWord = dis2.readUnsignedByte() + dis2.readUnsignedByte()*256;
					                    
			        gapCount = MGBMIDlet.readPackedInt(dis2);
			        romLength = MGBMIDlet.readPackedInt(dis2);
					romSize = MGBMIDlet.readPackedInt(dis2);
					romSize = MGBMIDlet.readPackedInt(dis2);
					
			        romSize = romLength;

			        dis2.readByte();
					rom = new byte[romSize];
                    // romSize is reused as a progress step, so the final drawLoadingBar call draws
                    // step 10.
                    romSize = 10;
			        // The compressed data is placed at the tail of rom, so it ends exactly at
			        // romLength. For example, with romLength 1000 and 600 bytes across all chunks,
			        // the data fills indexes 438 to 999, after the 38 header bytes of chunk 0.
			        int start = romLength-romRead + 38;
			        filesize = filesize - 38;
			        readIntoBuffer(dis2,start,filesize);
			        romoffset = start+filesize;

					dis2.close();
				}
				else
				{
					DataInputStream dis2 = new DataInputStream(getClass().getResourceAsStream("/"+String.valueOf(i)));
					int filesize = dis2.available();
					readIntoBuffer(dis2,romoffset,filesize);
					
					romoffset = romoffset+filesize;
					dis2.close();
				}
				drawLoadingBar(i);					
			}
			drawLoadingBar(romSize);					

			// The gap table starts right after the compressed ROM data.
			int pos = romLength-romRead + 38;

			int[] gapAddress = new int[gapCount]; // address of each gap
			int[] gapSize = new int[gapCount]; // size of each gap
			byte[] gapFill = new byte[gapCount]; // byte each gap is filled with

			for (int i=0;i<gapCount;i++) {
				gapAddress[i] = readInt(pos);
				pos+=4;

				gapSize[i] = readInt(pos);
				// A zero-sized gap stops the program rather than continuing to decode.
				if( gapSize[i] == 0)
				{
					MGBMIDlet.quit();
					return;
				}
				pos+=4;

				gapFill[i] = rom[pos++];
			}

			// Expanding in place from the front works because the read position never falls behind
			// the write position. Each gap is skipped here and filled only later.
			int dest=0;
			for(int i=0;i<gapCount;i++)
			{
				int j;
				for (j=dest;j<gapAddress[i];j++)	
				{
					rom[j] = rom[pos++];
				}
				dest = j+gapSize[i];
			}
				
			for(int i=dest;i<romLength;i++)
			{
				rom[i] = rom[pos++];
			}

			// Gaps are filled last, since before the copy finishes their ranges may still hold
			// compressed bytes not yet read.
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
				MGBMIDlet.quit();
				return;
			}
	
			memory = new byte[65536];
		    // rom must hold at least 32768 bytes. Only the lower half of the 64 KB memory comes
		    // from it.
		    System.arraycopy(rom, 0, memory, 0, 32768);

	}
	
   	private String saveToSlot(int slotNum)
	{

		String date = "";
		byte[] tempSave = new byte[3];

		// Play time is stored as seconds, minutes and hours. For example, 3725 s becomes 5, 2, 1,
		// and hours are read back unsigned.
		long saveWriteTime = savedSeconds + (clockMillis/1000);
		tempSave[0] = (byte)(saveWriteTime % 60);	
		tempSave[1]= (byte)((saveWriteTime / 60) % 60);
		tempSave[2] = (byte)(saveWriteTime / 3600);
			
		SaveStore.writeRecord(storePrefix+slotNum, 1, tempSave, 0, 3);
			
		saveDone = false;
		// Polls every 20 ms until saveDone is set true again, and only then writes the upper 32 KB
		// of memory.
		while (!saveDone)
		{
			try{Thread.sleep(20);}catch(InterruptedException ie){}
		}

		SaveStore.writeRecord(storePrefix+slotNum, 2, memory, 0x8000, 0x8000);
		SaveStore.writeRecord(storePrefix+slotNum, 3, saveHeader, 0, 32);
			
		date = String.valueOf((int)(tempSave[2]&0xff))+ " : "+String.valueOf(tempSave[1])+ " : "+String.valueOf(tempSave[0]);
		return date;
	}
	
	/**
	 * Returns "" if slot record 1 is missing, the time text when dateOnly is set, and null after a
	 * full load.
	 */
	private String loadFromSlot(int slotNum, boolean dateOnly)
	{			
		String date = "";
		byte[] tempRecord = new byte[3];
		
		if (SaveStore.readRecord(storePrefix+slotNum, 1, tempRecord, 0)==false)
		{
			date = "";
			tempRecord = null;
		}
		else
		{
			if (dateOnly)
			{
				date = String.valueOf((int)(tempRecord[2]&0xff)) + " : "+ String.valueOf(tempRecord[1]) + " : "+String.valueOf(tempRecord[0]);
			}
			else
			{	   
				SaveStore.readRecord(storePrefix+slotNum, 3, saveHeader, 0);
				
				loadDone = false;
				while (!loadDone)
				{
					try{Thread.sleep(20);}catch(InterruptedException ie){}
				}
			
				SaveStore.readRecord(storePrefix+slotNum, 2, memory, 0x8000);
										
				// All 384 tiles are marked dirty so their pixels are rebuilt from the loaded
				// memory.
				for (int i=0;i<384;i++)
				{
					dirtyTiles[i]=true;
				}
		    
				long t = ((int)(tempRecord[2]&0xff))*3600 + ((tempRecord[1])*60) + (tempRecord[0]);
				savedSeconds=t;
				date = null;
				// Restarting the timing base keeps time before the load from being counted.
				lastTimeMillis = System.currentTimeMillis();
			}
		}
		
		return date;
	}	
	    
	private void initialize()
	{
	    drawStartScreen();

	    // loadRom creates memory, so it has to run before initMemoryRegisters.
	    loadRom();
	   
		allocateBuffers();
		initMemoryRegisters();  
		drawSplashScreen();
		   
		initialized=true;
		executing = true;
		alive = true;
		running=true;
		lastTimeMillis = System.currentTimeMillis();
		
		saveSlots = new String[3];
	}

}
