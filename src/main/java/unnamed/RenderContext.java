package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Holds the rendering resources a Scene and its transitions need.
 * This class exists strictly to ferry these instances around.
 * 
 */
public class RenderContext {
    public Graphics graphics;
    public int[] palette;
    public Image[] images;
    public GameCanvas canvas;
    public int[] transitionCodes;
    public AdListener listener;

    /**
     * Destroy the retained graphics, palette, image and transition code references.
     * 
     */
    public void reset() {
        // Canvas and listener are kept: FrameTimer calls Scene.complete, which needs listener,
        // right after clearContext.
        this.graphics = null;
        this.palette = null;
        this.images = null;
        this.transitionCodes = null;
    }
}
