// Stand-in for androidx.camera.lifecycle.ProcessCameraProvider (CameraX, androidx.camera:* is not
// served here). There is no camera device on the JVM: hasCamera answers false; binding succeeds
// and is kept until unbound or until the lifecycle owner is destroyed, but no frames arrive.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;

    private final Map<LifecycleOwner, List<UseCase>> bound = new LinkedHashMap<>();

    private ProcessCameraProvider() {
    }

    /** The process-wide provider; the future is already complete. */
    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null) instance = new ProcessCameraProvider();
        return Futures.immediateFuture(instance);
    }

    /**
     * The selector is never read in this stub, unlike CameraX, which throws when no camera matches
     * it.
     */
    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        Lifecycle lifecycle = lifecycleOwner.getLifecycle();
        // A destroyed owner gets nothing bound but still receives a Camera, unlike CameraX, which
        // throws.
        if (lifecycle.getCurrentState() != Lifecycle.State.DESTROYED) {
            boolean first;
            synchronized (this) {
                List<UseCase> owned = bound.get(lifecycleOwner);
                first = owned == null;
                if (first) {
                    owned = new ArrayList<>();
                    bound.put(lifecycleOwner, owned);
                }
                for (UseCase useCase : useCases) {
                    // A use case already bound to another owner is added again here, unlike
                    // CameraX, which throws.
                    if (!owned.contains(useCase)) owned.add(useCase);
                }
            }
            if (first) {
                lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        synchronized (this) {
                            bound.remove(source);
                        }
                    }
                });
            }
        }
        return new Camera() {
        };
    }

    public synchronized boolean isBound(UseCase useCase) {
        for (List<UseCase> owned : bound.values()) {
            if (owned.contains(useCase)) return true;
        }
        return false;
    }

    public synchronized void unbind(UseCase... useCases) {
        for (List<UseCase> owned : bound.values()) owned.removeAll(Arrays.asList(useCases));
    }

    public synchronized void unbindAll() {
        for (List<UseCase> owned : bound.values()) owned.clear();
    }

    /** There is no camera device here. */
    public boolean hasCamera(CameraSelector cameraSelector) {
        return false;
    }
}
