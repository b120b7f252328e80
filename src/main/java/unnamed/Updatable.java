/*
 * Marks something stepped once per frame that reports when it has finished.
 */
package unnamed;

/**
 * Something stepped frame by frame until it reports that it is done.
 */
public interface Updatable {
    boolean isFinished();
}
