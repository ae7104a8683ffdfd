// Stand-in for androidx.camera.core.SurfaceRequest (CameraX, androidx.camera:* is not served here).
// There is no camera device on the JVM, so no surface is ever requested.
package androidx.camera.core;

import android.util.Size;

/** A camera's request for a surface of the given size to draw its preview on. */
public final class SurfaceRequest {
    private final Size resolution;

    SurfaceRequest(Size resolution) {
        this.resolution = resolution;
    }

    public Size getResolution() {
        return resolution;
    }
}
