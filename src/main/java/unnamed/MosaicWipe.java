/*
 * Transition that repaints the whole canvas in the raw initial color, then draws a grid of
 * shrinking squares in the fading color; the fifth update only sets finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MosaicWipe extends Transition {
    private int color;

    public MosaicWipe(Graphics g, GameCanvas c, int initialColor) {
        super(g, c, initialColor);
        steps = 4;
        color = initialColor;
    }

    public void update() {
        frame++;
        if (frame > 4) {
            finished = true;
        } else {
            g.setColor(color);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            g.setColor(currentColor());
            for (int i = 0; i < height; i += 8) {
                for (int j = 0; j < width; j += 8) {
                    // Each square is inset by frame on every side: frame 1 gives 6x6, and frame 4
                    // gives 0x0.
                    g.fillRect(j + frame, i + frame, 8 - (frame << 1), 8 - (frame << 1));
                }
            }
        }
    }
}
