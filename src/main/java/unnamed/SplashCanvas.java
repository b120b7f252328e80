/*
 * Full-screen canvas shown at startup: the constructor reads slides, background colors, transition
 * codes and a scroll text from /a.dat, stores them in a RenderContext and gives a SlideShow to a
 * FrameTimer. When the scene completes, the MIDlet's onAdvOver calls releaseResources, which drops
 * the slide data and starts the game. Key events are passed on to the MIDlet. renderTick draws a
 * scrolling text bar on the Graphics a caller passes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import mgb.emulator.j2me.free.n6131.v0.MGBMIDlet;

public class SplashCanvas extends GameCanvas {
    private boolean fullScreen;
    private RenderContext context;
    private Image[] slides;
    private int[] transitionCodes;
    private int[] backgroundColors;
    private MGBMIDlet midlet;
    private FrameTimer timer;
    private int state;
    private Image logo;
    private int frameCounter;
    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    private int loopCount;
    private int textIndex;
    private String[] scrollTexts;
    private int[] textWidths;
    private int textOffset;
    private int slideCount;
    private static int barOffsetFromBottom = 60;
    private static int barColor = 6710886;
    private static int textColor = 16777215;
    private boolean scrollDone;

    public SplashCanvas(MGBMIDlet midlet) {
        super(false);
        setFullScreenMode(true);
        state = 1;
        frameCounter = 0;
        fullScreen = true;
        barWidth = getWidth();
        barHeight = getHeight();
        // fullScreen was set true just above, so the second branch runs. On a 240x320 screen the
        // bar spans x 0 to 240 at y 260 and is 30 pixels tall.
        if (fullScreen == false) {
            barX = 8;
            barY = barHeight - barOffsetFromBottom;
            barHeight = 18;
        } else {
            barX = 0;
            barY = barHeight - barOffsetFromBottom;
            barHeight = 30;
        }
        barWidth = barWidth - (barX * 2);
        this.midlet = midlet;
        loadSlides();
        // The timer starts ticking here, but its run does nothing until setScene supplies a scene,
        // so the context can be built afterwards.
        timer = new FrameTimer();
        createRenderContext();
        timer.setScene(new SlideShow(context));
    }

    private void createRenderContext() {
        context = new RenderContext();
        context.graphics = getGraphics();
        context.palette = backgroundColors;
        context.images = slides;
        context.canvas = this;
        context.transitionCodes = transitionCodes;
        context.listener = midlet;
    }

    /**
     * Reads /a.dat as a slide count byte, a transition byte, one skipped byte, an unsigned char
     * count and that many two-byte chars. Then, for each slide, it reads a short length, an int
     * background color and the image bytes. Any failure, such as a missing resource or a truncated
     * stream, ends the MIDlet.
     */
    private void loadSlides() {
        DataInputStream archive = new DataInputStream(this.getClass().getResourceAsStream("/a.dat"));
        try {
            slideCount = archive.readByte();
            byte transitionByte = archive.readByte();
            transitionCodes = new int[2];
            // The low nibble picks the first transition and the high nibble the second: byte 0x31
            // gives codes 1 and 3.
            transitionCodes[0] = transitionByte & 0xf;
            transitionCodes[1] = (transitionByte & 0xf0) >>> 4;
            archive.readByte();
            int scrollTextSize = archive.readByte() & 0xff;
            scrollTexts = readScrollTexts(archive, scrollTextSize);
            slides = new Image[slideCount];
            backgroundColors = new int[slideCount];
            for (int c = 0; c < slideCount; c++) {
                short size = archive.readShort();
                backgroundColors[c] = archive.readInt();
                byte[] data = new byte[size];
                archive.readFully(data);
                slides[c] = Image.createImage(data, 0, size);
                data = null;
            }
            System.gc();
        } catch (Exception ex) {
            midlet.notifyDestroyed();
        } finally {
            try {
                archive.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Runs from Scene.complete after the timer is cancelled. Clearing the arrays and the context
     * lets the images be collected before the emulator starts.
     */
    public void releaseResources() {
        switch (state) {
            case 1: {
                transitionCodes = null;
                for (int c = 0; c < slideCount; c++) {
                    slides[c] = null;
                }
                slides = null;
                backgroundColors = null;
                context.reset();
                System.gc();
                midlet.startGame();
                break;
            }
        }
    }

    /**
     * Fills only entry 0 of the three-slot array, and textWidths has one entry, so drawScrollText
     * cycles through that single text. A failed char read leaves the text built so far.
     */
    private String[] readScrollTexts(DataInputStream input, int count) {
        String[] texts = new String[3];
        textWidths = new int[1];
        texts[0] = "";
        for (int c = 0; c < count; c++) {
            try {
                texts[0] = texts[0] + input.readChar();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        textWidths[0] = getGraphics().getFont().stringWidth(texts[0]);
        return texts;
    }

    public void keyPressed(int key) {
        midlet.keyDown(key);
    }

    public void keyReleased(int key) {
        midlet.keyUp(key);
    }

    public Graphics getCanvasGraphics() {
        return getGraphics();
    }

    public void checkLoaded() {
        if (logo == null) {
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws on even ticks only, so the text moves 3 pixels per two ticks. Once scrollDone is set,
     * ticks just count until they pass 1000, when the counter resets and scrollDone is cleared.
     */
    public void renderTick(Graphics g) {
        frameCounter++;
        if (frameCounter > 1000) {
            frameCounter = 0;
            scrollDone = false;
        } else if (scrollDone) return;
        else {
            if (frameCounter == 0) {
                textIndex = 0;
                textOffset = 0;
                loopCount = 0;
            }
            if ((frameCounter & 1) == 0) drawScrollText(g);
        }
    }

    private void drawScrollText(Graphics g) {
        g.setColor(barColor);
        g.fillRect(barX, barY, barWidth, barHeight);
        textOffset += 3;
        g.setColor(textColor);
        g.drawString(scrollTexts[textIndex], barX + barWidth - textOffset, barY, Graphics.TOP | Graphics.LEFT);
        // The text has left the bar once the offset passes its width plus the bar width: a
        // 120-pixel text in a 240-pixel bar needs 121 draws, reaching 363. Two full passes set
        // scrollDone.
        if (textOffset > textWidths[textIndex] + barWidth) {
            textIndex++;
            textOffset = 0;
            if (textIndex >= textWidths.length) {
                loopCount++;
                textIndex = 0;
                if (loopCount >= 2) {
                    loopCount = 0;
                    scrollDone = true;
                }
            }
        }
    }
}
