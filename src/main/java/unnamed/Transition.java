/*
 * Base for the slide transitions: the constructor records the canvas size and cuts each channel of
 * the initial color by a quarter. Subclasses advance frame and set finished, and currentColor maps
 * frame to a color. A null canvas leaves every field at its default.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class Transition implements Updatable {
    public GameCanvas canvas;
    public Graphics g;
    public int width;
    public int height;
    public int steps;
    public int frame;
    public boolean finished;
    private int red;
    private int green;
    private int blue;

    public Transition(Graphics g, GameCanvas c, int initialColor) {
        if (c != null) {
            canvas = c;
            this.g = g;
            width = c.getWidth();
            height = c.getHeight();
            frame = 0;
            finished = false;
            red = initialColor >>> 16 & 255;
            // Channel 200 becomes 200 - 50 = 150.
            red -= red >> 2;
            green = initialColor >>> 8 & 255;
            green -= green >> 2;
            blue = initialColor & 255;
            blue -= blue >> 2;
            steps = 8;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public abstract void update();

    public int currentColor() {
        // With red 150 and steps 4, the red channel is 235 - 37 = 198 at frame 1 and 235 - 148 =
        // 87 at frame 4.
        return (((red + 85) - ((red / steps) * frame)) << 16) + (((green + 85) - ((green / steps) * frame)) << 8) + ((blue + 85) - ((blue / steps) * frame));
    }
}
