/*
 * Starts the application: the constructor checks the JAR manifest, reads two little-endian ints
 * from the resource /r into static fields, and shows a SplashCanvas. When the splash scene
 * completes, onAdvOver has the canvas free its slide data and call startGame, which runs an
 * EmulatorThread on a maximum-priority thread. Lifecycle and key callbacks reach that thread only
 * while gameLoop is non-null. The static instance lets quit end the MIDlet from anywhere.
 */
package mgb.emulator.j2me.free.n6131.v0;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AdListener;
import unnamed.EmulatorThread;
import unnamed.SplashCanvas;

/* MGBMIDlet.java - MIDlet application entry point and top-level controller
 */
public class MGBMIDlet extends MIDlet implements AdListener {
	public EmulatorThread gameLoop;
	public SplashCanvas canvas;

	static public int chunkSize;
	static public int headerSecond;
	
	private boolean started;
	private static MGBMIDlet instance;

	public MGBMIDlet() {
		instance = this;
		started = false;
		verifyManifest();
		loadHeader();
		canvas = new SplashCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}
	public void loadHeader() {
		DataInputStream header = new DataInputStream(this.getClass().getResourceAsStream("/r"));
		chunkSize = readPackedInt(header);
		headerSecond = readPackedInt(header);
		try {
			header.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void startGame() {
		if (!started) {
			gameLoop = new EmulatorThread(canvas);
			Thread gameThread = new Thread(gameLoop);
			gameThread.setPriority(Thread.MAX_PRIORITY);
			gameThread.start();
		}
	}
	public void keyDown(int key) {
		if (gameLoop != null) {
			gameLoop.keyPressed(key);
		}
	}
	public void keyUp(int key) {
		if (gameLoop != null) {
			gameLoop.keyReleased(key);
		}
	}
	public void destroyApp(boolean unconditional)
	    throws MIDletStateChangeException {
		if (gameLoop != null) {
			gameLoop.stop();
			gameLoop.releaseBuffers();
			gameLoop = null;
		}
	}
	/**
	 * On the first start gameLoop is still null, so nothing happens here; the emulator is created
	 * only later, by startGame.
	 */
	public void startApp() throws MIDletStateChangeException {
		if (gameLoop != null) {
			gameLoop.resume();
		}
	}
	public void pauseApp() {
		if (gameLoop != null) {
			gameLoop.pause();
		}
	}
	public static void quit() {
		instance.notifyDestroyed();
	}
	/**
	 * Assembles four unsigned bytes, least significant first: bytes 0x10 0x02 0x00 0x00 give 16 +
	 * 2 * 256 = 528. A fourth byte of 128 or more wraps the int negative.
	 */
	public static int readPackedInt(DataInputStream source) {
		int value = 0;
		try {
			value = source.readUnsignedByte();
			value += source.readUnsignedByte() * 0x100;
			value += source.readUnsignedByte() * 0x10000;
			value += source.readUnsignedByte() * 0x1000000;
		} catch (IOException ex) {
			// A short read yields zero.
			value = 0;
		}
		return value;
	}
	private void verifyManifest() {
		String[] lines = new String[12];
		DataInputStream manifest =
		    new DataInputStream(this.getClass().getResourceAsStream("/META-INF/MANIFEST.MF"));
		try {
			int size = manifest.available();
			int line = 0;
			char data;
			lines[0] = "";
			// Splits the manifest into at most twelve lines on carriage returns. The byte right
			// after each carriage return is read but not stored, and c is bumped so the count
			// taken from available stays in step.
			for (int c = 0; c < size; c++) {
				data = (char) manifest.readByte();
				if (data == '\r') {
					line++;
					if (line < 12) {
						lines[line] = "";
					}
					else {
						notifyDestroyed();
					}
					data = (char) manifest.readByte();
					c++;
				}
				else {
					lines[line] += data;
				}
			}
			// Blanks entries from the current line onward so the lookups below never meet a null
			// element.
			for (int c = line; c < 12; c++) {
				lines[c] = "";
			}
			if (!findManifestValue("MIDlet-Vendor", lines).equals("SAMPLEVENDOR")) {
				notifyDestroyed();
			}
			if (!findManifestValue("MIDlet-1", lines).
			    endsWith(",mgb.emulator.j2me.free.n6131.v0.MGBMIDlet")) {
				notifyDestroyed();
			}
			if (countMidlets(lines) > 1) {
				notifyDestroyed();
			}
			for (int c = 0; c < 12; c++) {
				lines[c] = null;
			}
			manifest = null;
		} catch (IOException ex) {
			notifyDestroyed();
		}
		System.gc();
	}
	private int countMidlets(String[] lines) {
		int count = 0;
		for (int c = 0; c < lines.length; c++) {
			int pos = lines[c].indexOf("MIDlet-");
			if (pos >= 0) {
				char asc = lines[c].charAt(pos + 7);
				if (asc >= '0' && asc <= '9') {
					count++;
				}
			}
		}
		return count;
	}
	/**
	 * Returns the trimmed text after the first line containing name plus a colon, wherever it sits
	 * in that line, or an empty string if no line has it.
	 */
	private String findManifestValue(String name, String[] lines) {
		String value = "";
		name = name + ":";
		for (int c = 0; c < lines.length; c++) {
			int pos = lines[c].indexOf(name);
			if (pos >= 0) {
				value = lines[c].substring(pos + name.length()).trim();
				break;
			}
		}
		return value;
	}
	public void onAdvOver() {
		canvas.releaseResources();
	}
}
