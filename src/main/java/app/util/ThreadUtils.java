/*
 * Returns the id of whichever thread calls it, through Thread.currentThread().
 */
package app.util;

public abstract class ThreadUtils {
    public static final long currentThreadId() {
        return Thread.currentThread().getId();
    }
}
