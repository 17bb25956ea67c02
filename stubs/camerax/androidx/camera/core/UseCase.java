// Stand-in for androidx.camera.core.UseCase (CameraX). Base class of the use cases that
// ProcessCameraProvider binds; onStateAttached/onStateDetached are the real (library-internal)
// hooks the provider calls when a use case is bound and unbound. Not the real CameraX library.
package androidx.camera.core;

public abstract class UseCase {
    UseCase() {}

    public void onStateAttached() {}

    public void onStateDetached() {}
}
