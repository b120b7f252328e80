package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Fills the screen with a background color, then shrinks 8-pixel
 * horizontal strips alternately toward opposite sides over eight frames.
 */
public class ZigzagWipe extends Transition {
    private int stepSize;
    private int color;

    public ZigzagWipe(Graphics g, GameCanvas c, int initialColor) {
        super(g, c, initialColor);
        steps = 8;
        color = initialColor;
        // Strip shrink per frame; width 128 gives 16, so at frame 3 each strip is 80 px wide.
        stepSize = width / 8;
    }

    public void update() {
        frame++;
        if (frame > 8) {
            finished = true;
        } else {
            g.setColor(color);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            g.setColor(currentColor());
            for (int i = 0; i < height; i += 8) {
                // Even strips keep their left edge and odd strips their right edge.
                if ((i / 8 & 1) == 0) g.fillRect(0, i, width - (stepSize * frame), 8);
                else g.fillRect(stepSize * frame, i, width - (stepSize * frame), 8);
            }
        }
    }
}
