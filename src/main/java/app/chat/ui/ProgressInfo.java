/*
 * Immutable value holding a download's status, reason code and byte counts. Equality, hashing and
 * text are all built from the four fields.
 */
package app.chat.ui;

public final class ProgressInfo {
    public final long downloaded;
    public final int reason;
    public final int status;
    public final long total;

    public ProgressInfo(int status, int reason, long downloaded, long total) {
        this.status = status;
        this.downloaded = downloaded;
        this.total = total;
        this.reason = reason;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProgressInfo)) {
            return false;
        }
        ProgressInfo progressInfo = (ProgressInfo) obj;
        // Two instances are equal only when status, reason, downloaded and total all match, which
        // keeps equals consistent with hashCode.
        return this.status == progressInfo.status && this.downloaded == progressInfo.downloaded && this.total == progressInfo.total && this.reason == progressInfo.reason;
    }

    public final int hashCode() {
        // Folds the fields in the order status, downloaded, total, reason, multiplying by 31
        // between each, so swapping downloaded and total changes the hash.
        int hash = ((Integer.hashCode(this.status) * 31 + Long.hashCode(this.downloaded)) * 31 + Long.hashCode(this.total)) * 31;
        return Integer.hashCode(this.reason) + hash;
    }

    public final String toString() {
        return new StringBuilder("Progress(status=").append(this.status).append(", downloaded=").append(this.downloaded).append(", total=").append(this.total).append(", reason=").append(this.reason).append(")").toString();
    }
}
