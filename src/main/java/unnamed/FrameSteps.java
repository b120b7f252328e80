/*
 * Holds one static four-int table; final fixes only the reference, so the elements stay writable.
 */
package unnamed;

public class FrameSteps {
    public static final int[] VERSION_DIGITS = { 1, 2, 1, 1 };
}
