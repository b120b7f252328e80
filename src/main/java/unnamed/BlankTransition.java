package unnamed;

/**
 * A "transition" that finishes at once, avoiding boilerplate no-ops.
 * 
 */
public class BlankTransition extends Transition {
    public BlankTransition() {
        // A null canvas skips all setup in Transition; only finished is used.
        super(null, null, 0);
    }

    public void update() {
        finished = true;
    }
}
