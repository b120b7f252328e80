/*
 * Scene advanced once per timer tick that shows up to three slides, each centered on its palette
 * color. Frames 1, 11 and 22 show slides 0, 1 and 2, frames 10 and 21 replay a transition until it
 * finishes, and frame 23 ends the scene. Missing later images reuse earlier ones, and a missing
 * first image ends the scene at once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Intro advertisement slideshow scene
 * 
 */
public class SlideShow extends Scene {
    /**
     * Next slide to show; it also selects the palette color and the transition code.
     */
    private int index;
    private Transition transition;

    /**
     * 
     * @param context the RenderContext to use
     */
    public SlideShow(RenderContext context) {
        super(context);
        index = 0;
    }

    public void advanceFrame() {
        frame++;
        if (frame == 1) {
            // Clearing running ends the scene; see Scene.isFinished.
            if (context.images[0] == null) {
                running = false;
                return;
            }
            // Entries 0 to 2 of images and palette are read, so both need at least three slots. A
            // null slide 1 makes slides 1 and 2 repeat slide 0, and a null slide 2 alone repeats
            // slide 1.
            if (context.images[1] == null) {
                context.images[1] = context.images[0];
                if (context.images[2] == null) {
                    context.images[2] = context.images[0];
                }
            } else if (context.images[2] == null) {
                context.images[2] = context.images[1];
            }
            showSlide();
        } else if (frame == 10) {
            stepTransition();
        } else if (frame == 11) {
            showSlide();
        } else if (frame == 21) {
            stepTransition();
        } else if (frame == 22) {
            showSlide();
        } else if (frame >= 23) {
            running = false;
            frame = 0;
        }
        context.canvas.flushGraphics();
    }

    private void stepTransition() {
        transition.update();
        if (!transition.isFinished()) {
            // Stepping frame back makes the next tick land on the same transition frame. A
            // four-step wipe therefore holds it for five ticks, the last of which only marks it
            // finished.
            frame--;
        }
    }

    private void createTransition() {
        // Codes outside 0 to 4 match no case and leave the field unchanged.
        switch (context.transitionCodes[index]) {
            case 0: {
                transition = new BlankTransition();
                break;
            }
            case 1: {
                transition = new BarWipe(context.graphics, context.canvas, context.palette[index]);
                break;
            }
            case 2: {
                transition = new SquareWipe(context.graphics, context.canvas, context.palette[index]);
                break;
            }
            case 3: {
                transition = new MosaicWipe(context.graphics, context.canvas, context.palette[index]);
                break;
            }
            case 4: {
                transition = new ZigzagWipe(context.graphics, context.canvas, context.palette[index]);
                break;
            }
        }
    }

    private void showSlide() {
        fillWithPaletteColor(index);
        context.graphics.drawImage(context.images[index], (context.canvas.getWidth() / 2) - (context.images[index].getWidth() / 2), (context.canvas.getHeight() / 2) - (context.images[index].getHeight() / 2), Graphics.TOP | Graphics.LEFT);
        // Only two transitions exist, after slides 0 and 1, chosen by transitionCodes[0] and
        // transitionCodes[1].
        if (index < 2) {
            createTransition();
        }
        index++;
    }
}
