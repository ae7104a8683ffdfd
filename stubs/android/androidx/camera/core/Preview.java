// Stand-in for androidx.camera.core.Preview (CameraX, androidx.camera:* is not served here).
// There is no camera device on the JVM: a bound preview never asks its provider for a surface.
package androidx.camera.core;

public final class Preview extends UseCase {
    /** Gives the preview a surface when the camera asks for one. */
    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }

    private SurfaceProvider surfaceProvider;

    Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }
}
