// Stand-in for androidx.camera.core.Camera (CameraX, androidx.camera:* is not served here).
// There is no camera device on the JVM; this is what a binding returns.
package androidx.camera.core;

/** The camera use cases were bound to. */
public interface Camera {
}
