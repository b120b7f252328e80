/*
 * Transition that fills each 8-pixel band with a bar growing from the band's middle, in a fading
 * color.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class BarWipe extends Transition {
    public BarWipe(Graphics g, GameCanvas c, int initialColor) {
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
                // Frame 1 draws 2 pixels at y = i + 3; frame 4 draws 8 pixels at y = i, filling
                // the band.
                g.fillRect(0, (i + 4) - frame, width, frame << 1);
            }
        }
    }
}
