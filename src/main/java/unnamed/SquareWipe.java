/*
 * Transition that grows a square from the centre of each 8-pixel cell without clearing earlier
 * frames; the fifth update only sets finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class SquareWipe extends Transition {
    public SquareWipe(Graphics g, GameCanvas c, int initialColor) {
        super(g, c, initialColor);
        steps = 4;
    }

    public void update() {
        frame++;
        if (frame > 4) {
            finished = true;
        } else {
            g.setColor(currentColor());
            for (int i = 0; i < height; i += 8) {
                for (int j = 0; j < width; j += 8) {
                    // Frame 1 draws a 2x2 square at (j + 3, i + 3); frame 4 draws an 8x8 square at
                    // (j, i), covering the cell.
                    g.fillRect((j + 4) - frame, (i + 4) - frame, frame << 1, frame << 1);
                }
            }
        }
    }
}
