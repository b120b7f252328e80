package unnamed;

public class FrameSteps {
    /**
     * final fixes only the reference; callers can still change the elements.
     */
    public static final int[] FRAME_STEPS = { 1, 2, 1, 1 };
}
