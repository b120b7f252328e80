package unnamed;

/**
 * Interface to notify the calling application of the completion of an 
 * advertisement or splash screen.
 * 
 */
public interface AdListener {
    /**
     * Scene.complete calls this on the FrameTimer thread after the timer is cancelled.
     */
    void onAdvOver();
}
