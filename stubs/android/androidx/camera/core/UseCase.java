// Stand-in for androidx.camera.core.UseCase (CameraX, androidx.camera:* is not served here).
// There is no camera device on the JVM: use cases bind, but no frames arrive.
package androidx.camera.core;

/** What a camera is bound for (preview, analysis...). */
public abstract class UseCase {
    UseCase() {
    }
}
