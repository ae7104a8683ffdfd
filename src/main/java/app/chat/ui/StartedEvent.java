/*
 * DownloadEvent that carries the id of a started download, compared and hashed by that id alone.
 */
package app.chat.ui;

public final class StartedEvent implements DownloadEvent {
    public final long id;

    public StartedEvent(long id) {
        this.id = id;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StartedEvent)) {
            return false;
        }
        return this.id == ((StartedEvent) obj).id;
    }

    public final int hashCode() {
        long value = this.id;
        // Folds the high 32 bits into the low ones, which gives the same result as
        // Long.hashCode(id).
        return (int) (value ^ (value >>> 32));
    }

    public final String toString() {
        return "Started(id=" + this.id + ")";
    }
}
