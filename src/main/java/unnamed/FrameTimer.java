package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Run a timer that advances a Scene and notifies of its completion.
 * 
 */
public class FrameTimer extends TimerTask {
    private Timer timer;
    private Scene scene;

    public FrameTimer() {
        timer = new Timer();
        // Ticks every 100 ms from construction, doing nothing until setScene.
        timer.schedule(this, 100, 100);
        scene = null;
    }

    public void run() {
        if (scene != null) {
            if (!scene.isFinished()) {
                scene.advanceFrame();
            } else {
                // The timer stops before complete so onAdvOver runs once, on this thread; complete
                // still needs the listener that reset keeps.
                scene.clearContext();
                stopTimer();
                scene.complete();
            }
        }
    }

    /**
     * Cancel the timer tasks controlled by this timer.
     */
    public void stopTimer() {
        cancel();
        timer.cancel();
    }

    /**
     * Set the scene this timer drives.
     * 
     * @param scene the scene to advance
     */
    public void setScene(Scene scene) {
        this.scene = scene;
    }
}
