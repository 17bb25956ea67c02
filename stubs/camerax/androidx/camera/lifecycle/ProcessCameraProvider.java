// Stand-in for androidx.camera.lifecycle.ProcessCameraProvider (CameraX). One process-wide
// provider with one back camera. Binding attaches the use cases (an ImageAnalysis then starts
// receiving frames, see ImageAnalysis); unbindAll, or ON_DESTROY of the lifecycle owner they were
// bound to, detaches them. The camera's CameraControl only records the torch state.
// Not the real CameraX library.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final Map<LifecycleOwner, List<UseCase>> bound = new LinkedHashMap<>();
    private volatile boolean torch;
    private final CameraControl cameraControl = enabled -> {
        torch = enabled;
        ResolvableFuture<Void> done = ResolvableFuture.create();
        done.set(null);
        return done;
    };
    private final Camera camera = () -> cameraControl;

    private ProcessCameraProvider() {}

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(INSTANCE);
        return future;
    }

    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector,
                                  UseCase... useCases) {
        Lifecycle lifecycle = lifecycleOwner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) return camera;
        List<UseCase> attached;
        synchronized (this) {
            attached = bound.get(lifecycleOwner);
            if (attached == null) {
                attached = new ArrayList<>();
                bound.put(lifecycleOwner, attached);
                lifecycle.addObserver((LifecycleEventObserver) (owner, event) -> {
                    if (event == Lifecycle.Event.ON_DESTROY) unbind(owner);
                });
            }
        }
        for (UseCase useCase : Arrays.asList(useCases)) {
            synchronized (this) {
                // Only this owner's list is checked, so a use case already bound to another owner
                // is attached again, whereas CameraX throws IllegalStateException for that.
                if (attached.contains(useCase)) continue;
                attached.add(useCase);
            }
            // Use cases are attached at once whatever the owner's state, whereas CameraX runs them
            // only while the owner is at least started.
            useCase.onStateAttached();
        }
        return camera;
    }

    public void unbindAll() {
        List<UseCase> detached = new ArrayList<>();
        synchronized (this) {
            for (List<UseCase> useCases : bound.values()) detached.addAll(useCases);
            for (List<UseCase> useCases : bound.values()) useCases.clear();
        }
        for (UseCase useCase : detached) useCase.onStateDetached();
    }

    private void unbind(LifecycleOwner owner) {
        List<UseCase> detached;
        synchronized (this) {
            detached = bound.remove(owner);
        }
        if (detached != null) for (UseCase useCase : detached) useCase.onStateDetached();
    }
}
