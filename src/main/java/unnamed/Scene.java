package unnamed;

/**
 * A Scene is a sequence of frames, usually revolving around a single purpose
 * or resource.
 */
public class Scene implements Updatable {
    
    /**
     * Resources needed to render frames in this Scene.
     */
    public RenderContext context;
    
    /**
     * Counter of the frames advanced so far.
     */
    public int frame;
    
    /**
     * `true` while this Scene is still running; `false` once it is finished.
     */
    protected boolean running;

    public Scene(RenderContext context) {
        // Subclasses end a scene by setting running false.
        this.running = true;
        this.context = context;
        this.frame = 0;
    }

    /**
     * Advance the Scene to the next frame.
     */
    public void advanceFrame() {
        frame++;
    }

    /**
     * Determine whether this Scene is finished.
     * 
     * @return true once the Scene is finished
     */
    public boolean isFinished() {
        return !running;
    }

    /**
     * Clear the RenderContext.
     */
    public void clearContext() {
        context.reset();
    }

    /**
     * Notify the listener and drop the context.
     */
    public void complete() {
        context.listener.onAdvOver();
        // After this any method using context throws NullPointerException, so a Scene cannot be
        // reused.
        context = null;
    }
    
    /**
     * Fill the canvas with the given palette color.
     * 
     * @param index the index to palette
     */
    public void fillWithPaletteColor(int index) {
        // index must lie within the palette array.
        context.graphics.setColor(context.palette[index]);
        context.graphics.fillRect(0, 0, context.canvas.getWidth(), context.canvas.getHeight());
    }
}
