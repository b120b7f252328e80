/*
 * Checks the slideshow and its transitions away from the real screen. RecordingCanvas turns each
 * flushGraphics into a probe of the centre pixel, so a whole slideshow run becomes a short list of
 * the colours shown there in turn. The second test steps each transition by hand, counting the
 * updates it takes and checking that it draws in its current colour.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class SlideShowTest {
    /** Notes the colour at the centre of the screen each time the scene flushes it. */
    static class RecordingCanvas extends GameCanvas {
        final List<Integer> centre = new ArrayList<Integer>();

        RecordingCanvas() {
            super(false);
        }

        Graphics graphics() {
            return getGraphics();
        }

        /**
         * Paints the canvas into a new image and keeps the centre colour, masked to 0xRRGGBB, only
         * when it differs from the last one, so repeated frames of one slide count once.
         */
        public void flushGraphics() {
            Image shown = Image.createImage(getWidth(), getHeight());
            paint(shown.getGraphics());
            int[] rgb = new int[1];
            shown.getRGB(rgb, 0, 1, getWidth() / 2, getHeight() / 2, 1, 1);
            int colour = rgb[0] & 0xffffff;
            if (centre.isEmpty() || centre.get(centre.size() - 1) != colour) {
                centre.add(colour);
            }
        }
    }

    @BeforeClass
    public static void startHost() {
        Phone.start();
    }

    @Test
    public void showsThreeSlidesWithTwoTransitionsThenReportsItsEndOnce() {
        RecordingCanvas canvas = new RecordingCanvas();
        RenderContext context = new RenderContext();
        context.canvas = canvas;
        context.graphics = canvas.graphics();
        context.palette = new int[] { 0x101010, 0x202020, 0x303030 };
        context.images = new Image[] { solid(0xff0000), solid(0x00ff00), solid(0x0000ff) };
        // Two transitions, for the two gaps between three slides.
        context.transitionCodes = new int[] { 1, 4 };
        final int[] ends = { 0 };
        context.listener = () -> ends[0]++;
        // The FrameTimer drives the scene by itself; the test only waits for the listener.
        new FrameTimer().setScene(new SlideShow(context));

        Phone.await("the slideshow ends", () -> ends[0] > 0);
        // Waits 300 ms more so that a second end report would be counted.
        Phone.sleep(300);
        assertEquals(1, ends[0]);
        List<Integer> shown = canvas.centre;
        int first = shown.indexOf(0xff0000), second = shown.indexOf(0x00ff00), third = shown.indexOf(0x0000ff);
        // Each later slide must come at least two entries after the one before, leaving room for a
        // transition's colour between them.
        assertTrue(shown.toString(), first >= 0 && second > first + 1 && third > second + 1);
        // The last slide stays on screen at the end.
        assertEquals(third, shown.size() - 1);
        // Between the slides only the transitions paint.
        for (int i = first + 1; i < third; i++) {
            assertFalse(shown.toString(), i != second && (shown.get(i) == 0xff0000 || shown.get(i) == 0x00ff00));
        }
    }

    @Test
    public void eachTransitionFinishesAfterItsStepsAndPaintsWithItsCurrentColour() {
        GameCanvas canvas = new RecordingCanvas();
        Image[] images = new Image[5];
        for (int i = 0; i < 5; i++) {
            images[i] = Image.createImage(canvas.getWidth(), canvas.getHeight());
        }
        // images[0] is never drawn into because BlankTransition takes no graphics; each wipe draws
        // into its own image.
        Transition[] transitions = { new BlankTransition(),
            new BarWipe(images[1].getGraphics(), canvas, 0xc08040),
            new SquareWipe(images[2].getGraphics(), canvas, 0xc08040),
            new MosaicWipe(images[3].getGraphics(), canvas, 0xc08040),
            new ZigzagWipe(images[4].getGraphics(), canvas, 0xc08040) };
        // The number of updates each transition needs before isFinished turns true, in the order
        // of the array.
        int[] updates = { 1, 5, 5, 5, 9 };
        for (int t = 0; t < transitions.length; t++) {
            Transition transition = transitions[t];
            for (int step = 1; step <= updates[t]; step++) {
                assertFalse(transition.isFinished());
                transition.update();
                // After its first update each wipe must have drawn its currentColor into its
                // image.
                if (step == 1 && t > 0) {
                    assertTrue(transition.getClass().toString(), contains(images[t], transition.currentColor()));
                }
            }
            assertTrue(transition.getClass().toString(), transition.isFinished());
        }
    }

    static Image solid(int colour) {
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 40, 40);
        return image;
    }

    static boolean contains(Image image, int colour) {
        // Reads every pixel and compares them without the alpha byte.
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == colour) {
                return true;
            }
        }
        return false;
    }
}
