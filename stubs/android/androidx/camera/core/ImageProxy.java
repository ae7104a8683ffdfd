// Stand-in for androidx.camera.core.ImageProxy (CameraX, androidx.camera:* is not served here).
// There is no camera device on the JVM, so the stand-in never produces one.
package androidx.camera.core;

import android.media.Image;

import java.nio.ByteBuffer;

/** One camera frame handed to an analyzer; close() gives it back. */
public interface ImageProxy extends AutoCloseable {
    /** One plane of the frame (the first is luminance for YUV frames). */
    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();

        int getPixelStride();
    }

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    Image getImage();

    @Override
    void close();
}
