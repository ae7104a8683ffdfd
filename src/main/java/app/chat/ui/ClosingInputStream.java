package app.chat.ui;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Ties the handle's lifetime to the stream, so closing the stream also releases source.
 */
public final class ClosingInputStream extends FilterInputStream implements AutoCloseable {
    public final Closeable source;

    public ClosingInputStream(Closeable source, InputStream inputStream) {
        super(inputStream);
        this.source = source;
    }

    // Closes the wrapped stream, then always releases the source it came from
    @Override // java.io.FilterInputStream, java.io.InputStream, java.io.Closeable, java.lang.AutoCloseable
    public final void close() throws IOException {
        try {
            super.close();
        } finally {
            // Because this is in finally, source is released even when closing the stream throws.
            // An exception from here would replace that one.
            this.source.close();
        }
    }
}
